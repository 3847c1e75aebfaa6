package com.raltalix.quavovel.synchro;

import android.util.Log;

import com.raltalix.quavovel.Quavovel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads an Export.ashx document into a list of objects of one class: each child of the root
 * element becomes a new instance, and each of its typed fields is written into the field of the
 * same name (case ignored), converted to the field's type. Fields the class lacks are skipped.
 */
public class ObjectContentHandler extends BaseContentHandler {
	private static final String TAG = "ObjectContentHandler";

	private final Class<?> type;
	private List<Object> result;

	public ObjectContentHandler(Quavovel ctx, Class<?> type) {
		super(ctx);
		this.type = type;
	}

	/**
	 * The list read, or null when the document had no root element.
	 */
	public Object getObject() {
		return result;
	}

	// A parser that is not namespace aware (the JVM default) reports the element name only in
	// qName and leaves localName empty.
	static String elementName(String localName, String qName) {
		return localName == null || localName.length() == 0 ? qName : localName;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, elementName(localName, qName), qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, elementName(localName, qName), qName);
	}

	@Override
	protected void createResultList() {
		// A handler can be reused for a second read, so nothing of the first one is kept.
		result = new ArrayList<Object>();
		current = null;
	}

	@Override
	protected void addResultObject(Object o) {
		result.add(o);
	}

	@Override
	protected Object createNewObject() {
		try {
			// setAccessible lets classes with a private no-argument constructor be read too.
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			// A class without a no-argument constructor fails the whole read.
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
	}

	@Override
	protected void setProperty(Object current, String localName, Object parsedValue, String currentType, String preview, String group, String invisible,
			String titolo, String ordineLista, String label, String zoom, String fullWidth, String allineamento, String tipoOrdinamento, String sortOrder, String isTemplate) {
		Field field = findField(current.getClass(), localName);
		if (field == null)
			return;
		try {
			field.setAccessible(true);
			// convert can throw on bad text, such as "abc" for a long; it is caught below so one
			// bad field does not stop the record.
			field.set(current, convert(field.getType(), parsedValue));
		} catch (Exception e) {
			Log.w(TAG, type.getSimpleName() + "." + localName + ": value " + parsedValue + " not set", e);
		}
	}

	/**
	 * The instance field named name, searched up the class hierarchy; an exact match wins over one
	 * that differs only in case.
	 */
	protected static Field findField(Class<?> c, String name) {
		Field caseInsensitive = null;
		// Walks from the class up to, but not including, Object; an exact match in a superclass
		// still beats a case-insensitive match in a subclass.
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// Static fields, such as constants, are never written.
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				if (f.getName().equals(name))
					return f;
				// Only the first case-insensitive match met is kept; getDeclaredFields gives no
				// guaranteed order, so two fields differing only in case are ambiguous.
				if (caseInsensitive == null && f.getName().equalsIgnoreCase(name))
					caseInsensitive = f;
			}
		}
		return caseInsensitive;
	}

	/**
	 * Converts a parsed value (Long, Double, Integer, Boolean, String, Date or Calendar) to the
	 * field type; text is parsed when the field is numeric or boolean ("true" or "S" are true).
	 */
	protected static Object convert(Class<?> t, Object v) {
		// null passes through; for a primitive field, field.set then throws and setProperty logs
		// it.
		if (v == null || t.isInstance(v))
			return v;
		// Trimmed for parsing only; the String branch below keeps the untrimmed text.
		String s = v.toString().trim();
		boolean number = v instanceof Number;
		// Any value becomes its toString, so a Double 5 is stored as "5.0".
		if (t == String.class)
			return v.toString();
		if (t == long.class || t == Long.class)
			return number ? ((Number) v).longValue() : Long.parseLong(s);
		if (t == int.class || t == Integer.class)
			return number ? ((Number) v).intValue() : Integer.parseInt(s);
		if (t == double.class || t == Double.class)
			return number ? ((Number) v).doubleValue() : Double.parseDouble(s);
		if (t == float.class || t == Float.class)
			return number ? ((Number) v).floatValue() : Float.parseFloat(s);
		if (t == boolean.class || t == Boolean.class)
			return number ? ((Number) v).longValue() != 0 : (Boolean.parseBoolean(s) || "S".equalsIgnoreCase(s));
		if (t == Calendar.class && v instanceof Date) {
			// The Calendar takes the device's default time zone.
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) v);
			return cal;
		}
		if (t == Date.class && v instanceof Calendar)
			return ((Calendar) v).getTime();
		// Other pairs return v unchanged, and field.set fails if the types do not fit.
		return v;
	}
}
