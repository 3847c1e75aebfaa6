package com.raltalix.quavovel.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers over the instance fields of a class and of its superclasses.
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * Instance fields declared by the class and its superclasses, the class's own first; static
     * and compiler-generated fields are left out.
     */
    public static List<Field> getFields(Class<?> type) {
        List<Field> result = new ArrayList<>();
        // The walk stops before Object, so its fields never appear; a null type skips the loop and
        // gives an empty list.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    /**
     * The instance field with that name; an exact match wins, otherwise the name is matched
     * ignoring case (XML names such as "fullwidth" or "Groups" reach fields fullWidth and groups).
     * Returns null when there is none.
     */
    public static Field getField(Class<?> type, String name) {
        if (name == null) {
            return null;
        }
        List<Field> fields = getFields(type);
        for (Field f : fields) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        // This pass runs only when no name matched exactly; among names that differ only in case,
        // the subclass's field wins because its fields were listed first.
        for (Field f : fields) {
            if (f.getName().equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }
}
