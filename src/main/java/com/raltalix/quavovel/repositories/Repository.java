/*
 * Holds an in-memory list of one model type and stores it through SerializationUtil under a name
 * built from the type's simple name, which subclasses extend to keep separate stores. The list is
 * created on first access; load replaces it with the stored list or an empty one, save writes it,
 * and clear deletes the stored copy and empties the list.
 */
package com.raltalix.quavovel.repositories;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.SerializationUtil;
import com.raltalix.quavovel.utils.ClassUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Repository<T> {

    private Quavovel quavovel;
    private Class<T> type;
    /**
     * Null until first access or load; after setData(null) the next getData() starts a fresh empty
     * list.
     */
    private List<T> data;

    public Repository(Quavovel quavovel, Class<T> type) {
        this.quavovel = quavovel;
        this.type = type;
    }

    public List<T> getData() {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        return this.data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public T getFirstOrDefault() {
        if (!getData().isEmpty()) {
            return getData().get(0);
        }
        return null;
    }

    public void addItem(T item) {
        getData().add(item);
    }

    public void removeItem(T item) {
        getData().remove(item);
    }

    /**
     * An entry matches only when every readable field is equal to the one in the example.
     */
    public List<T> find(T example) {
        List<T> result = new ArrayList<>();
        Map<Field, Object> totest = new HashMap<>();
        // Fields come from the example's runtime class, and null fields are compared too rather
        // than treated as wildcards: an example field left null matches only entries where that
        // field is also null.
        List<Field> fields = ClassUtils.getFields(example.getClass());
        for (T entry : getData()) {
            boolean match = true;
            for (Field f : fields) {
                boolean access = f.isAccessible();
                try {
                    f.setAccessible(true);
                    match = match && Objects.equals(f.get(example), f.get(entry));
                    if (!match) {
                        break;
                    }
                } catch (Exception e) {
                    // unreadable fields are skipped
                } finally {
                    // Puts the accessibility flag back whether the read worked or not.
                    f.setAccessible(access);
                }
            }
            if (match) {
                result.add(entry);
            }
        }
        return result;
    }

    public T findItem(Object item) {
        return null;
    }

    public boolean isEmpty() {
        return getData().isEmpty();
    }

    public int getSize() {
        return getData().size();
    }

    public void clear() {
        // Deletes the stored copy first, then empties the list in memory.
        SerializationUtil.instance(quavovel).delete(this.quavovel, this.getName());
        this.getData().clear();
    }

    public List<T> load() {
        // A missing stored list and any failure while reading both leave an empty list in place.
        try {
            Object itemsRead = SerializationUtil.instance(this.quavovel).load(this.quavovel, this.getName());
            if (itemsRead != null) {
                this.data = (List<T>)itemsRead;
            } else {
                this.data = new ArrayList<T>();
            }
        } catch (Exception e) {
            this.data = new ArrayList<T>();
        }
        return this.data;
    }

    public void save() {
        // An empty list is never written, so a copy stored earlier survives; clear() is what
        // removes it.
        if (this.getData().isEmpty()) {
            return;
        }
        SerializationUtil.instance(this.quavovel).save(this.quavovel, this.getName(), this.getData());
    }

    protected String getName() {
        return this.type.getSimpleName();
    }
}
