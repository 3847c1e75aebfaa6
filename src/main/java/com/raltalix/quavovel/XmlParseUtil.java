/*
 * Fills Java objects from XML by reflection. parseList needs a "root" element and builds one
 * object per direct child whose tag matches the target class's simple name, skipping all other
 * children. parseXml writes an element's attributes into a companion object, then walks its
 * content through NodeParser: nested tags recurse into the same target object under the child's
 * name, and text goes either to the field named after the current element or to setValue.
 * DataConverter turns each string into the declared field type. parseList replaces both helpers,
 * which are kept in static fields, at the start of every call.
 */
package com.raltalix.quavovel;

import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.utils.ClassUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParseUtil {
    /**
     * A null namespace makes require match on the tag name alone.
     */
    private static final String ns = null;

    /**
     * Returns the first parsed element. It returns null when nothing matched, when parseList
     * returned null, or when anything thrown during parsing is caught here.
     */
    public static <T> T parse(Class<T> classType, InputStream itemXmlFile) throws Exception {
        try {
            List<T> list = parseList(classType, itemXmlFile);

            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static synchronized <T> List<T> parseList(Class<T> classType, InputStream itemXmlFile) {
        // Converter and node parser are recreated per call and kept in static fields that parseXml
        // reads, so parses are serialised on the class.
        dataConverter = new DataConverter();
        nodeParser = new NodeParser();

        try {
            List<T> list = new ArrayList<T>();

            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the raw tag including any prefix, and
            // that is the name compared against class and field names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(itemXmlFile, null);
            parser.nextTag();
            // A document whose first element is not "root" throws here; the catch below turns that
            // into a null result, not an empty list.
            parser.require(XmlPullParser.START_TAG, ns, "root");

            // Each matching or skipped child is consumed through its own end tag, so the first
            // END_TAG seen at this level is </root>.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                // The match ignores case, so a class named Evento picks up <evento> as well as
                // <EVENTO>.
                if (!classType.getSimpleName().equalsIgnoreCase(parser.getName())) {
                    skip(parser);
                    continue;
                }

                // Needs an accessible no-arg constructor; otherwise the exception is caught below
                // and the whole call returns null, not a partial list.
                T element = classType.newInstance();
                // A class that doesn't implement XmlParseableObject fails this cast with a
                // ClassCastException, which propagates to the caller because none of the catch
                // clauses below handle it.
                XmlParseableObject xmlParseableObject = (XmlParseableObject) element;
                if (xmlParseableObject == null) {
                    throw new IllegalAccessException(classType.getSimpleName() + ": missing XmlParseableObject implementation");
                }

                // Records the element's depth so that, if filling it throws (for example,
                // unconvertible text), the parser is moved to the matching end tag. That element
                // is dropped and its later siblings are still parsed.
                int depth = parser.getDepth();
                try {
                    XmlParseUtil.parseXml(xmlParseableObject, parser, parser.getName());
                    list.add(element);
                } catch (Exception ex) {
                    while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                        parser.next();
                    }
                }
            }

            return list;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Called with the parser on a START_TAG and returns on the matching END_TAG. For
        // <a><b/></a>: b opens (2), b closes (1), a closes (0).
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private static void parseXml(XmlParseableObject xmlParseableObject, XmlPullParser parser, String overrideName) throws Exception {
        parser.require(XmlPullParser.START_TAG, ns, overrideName);

        //parse attributes
        if (parser.getAttributeCount() > 0) {
            // Attributes go to a separate object that the target provides for this element name;
            // if it returns null, the attributes are ignored. An attribute without a matching
            // field, or whose value fails to convert, is silently skipped.
            XmlParseableObject attributeXmlParseableObject = xmlParseableObject.createAttributeObject(overrideName);
            if (attributeXmlParseableObject != null) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    Field field = ClassUtils.getField(attributeXmlParseableObject.getClass(), parser.getAttributeName(i));
                    if (field != null) {
                        // Accessibility is forced only for the write and then restored to its
                        // earlier state.
                        boolean wasAccessible = field.isAccessible();
                        field.setAccessible(true);

                        try {
                            field.set(attributeXmlParseableObject, dataConverter.convert(field, field.getType(), parser.getAttributeValue(i)));
                        } catch (Exception ex) {
                        }

                        field.setAccessible(wasAccessible);
                    }
                }
            }
        }

        //parse content
        while (parser.next() != XmlPullParser.END_TAG) {
            if (nodeParser.parse(xmlParseableObject, parser, overrideName)) {
                break;
            }
        }
    }

    private static class DataConverter {
        /**
         * Lookup uses the exact declared field type, so a field of type List or Integer has no
         * converter; get returns null, and convert then fails with a NullPointerException.
         */
        private Map<Class<?>, Converter> converters = new HashMap<Class<?>, Converter>();
        /**
         * The pattern has no zone, so times are read in the default time zone unless setTimeZone
         * changes it.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        DataConverter() {
            converters.put(long.class, new Converter() {
                public Object convert(Field field, String value) {
                    return Long.parseLong(value);
                }
            });

            converters.put(int.class, new Converter() {
                public Object convert(Field field, String value) {
                    return Integer.parseInt(value);
                }
            });

            converters.put(String.class, new Converter() {
                public Object convert(Field field, String value) {
                    return value;
                }
            });

            converters.put(boolean.class, new Converter() {
                public Object convert(Field field, String value) {
                    return Boolean.parseBoolean(value);
                }
            });

            converters.put(Date.class, new Converter() {
                public Object convert(Field field, String value) {
                    try {
                        return dateFormat.parse(value);
                    } catch (ParseException e) {
                        // An unreadable date stores null in the field instead of failing the
                        // element.
                        return null;
                    }
                }
            });

            // Reads the value as a JSON array and builds each element with Gson, using the field's
            // generic argument as the element type. For ArrayList<String> and ["a","b"], the
            // result is a two-element list. Any failure yields null.
            converters.put(ArrayList.class, new Converter() {

                public Object convert(Field field, String value) {
                    ParameterizedType type = (ParameterizedType) field.getGenericType();
                    if (type == null) return null;
                    if (type.getActualTypeArguments().length == 0) return null;

                    try {
                        Class<?> elementsType = (Class<?>) type.getActualTypeArguments()[0];
                        // Instantiates the declared field type, which is always ArrayList because
                        // that is the key this converter is stored under.
                        List list = (List) field.getType().newInstance();
                        Gson gson = new Gson();
                        JsonParser parser = new JsonParser();
                        JsonArray mJson = parser.parse(value).getAsJsonArray();

                        for (int i = 0; i < mJson.size(); i++) {
                            Object element = gson.fromJson(mJson.get(i), elementsType);
                            list.add(element);
                        }

                        return list;
                    } catch (Exception ex) {
                    }
                    return null;
                }

            });

            converters.put(CacheControl.Sezione.class, new Converter() {

                public Object convert(Field field, String value) {
                    // valueOf throws IllegalArgumentException for a name that is not a constant of
                    // the enum.
                    return CacheControl.Sezione.valueOf(CacheControl.Sezione.class, value);
                }

            });
        }

        Object convert(Field field, Class<?> classType, String value) {
            return converters.get(classType).convert(field, value);
        }

        /**
         * parseList creates a new converter before parsing, so a zone set here beforehand is not
         * applied to the next parse.
         */
        public void setTimeZone(TimeZone timeZone) {
            dateFormat.setTimeZone(timeZone);
        }
    }

    public static DataConverter dataConverter;

    static interface Converter {
        Object convert(Field field, String value);
    }

    private static class NodeParser {
        private Map<Integer, Parser> parsers = new HashMap<Integer, Parser>();

        NodeParser() {
            parsers.put(XmlPullParser.START_TAG, new Parser() {
                // Parses a child element into the same target object under the child's tag name,
                // so <Item><nome>x</nome></Item> sets the field nome on the Item object.
                public boolean parse(XmlParseableObject xmlParseableObject, XmlPullParser parser, String overrideName) throws Exception {
                    int event;
                    do {
                        XmlParseUtil.parseXml(xmlParseableObject, parser, parser.getName());
                        // After a nested element, the next event is read here; a directly following
                        // sibling is parsed in turn, and true tells the caller that the enclosing
                        // element has just ended.
                        event = parser.next();
                    } while (event == XmlPullParser.START_TAG);
                    return event == XmlPullParser.END_TAG;
                }
            });

            parsers.put(XmlPullParser.TEXT, new Parser() {
                public boolean parse(XmlParseableObject xmlParseableObject, XmlPullParser parser, String overrideName) throws Exception {
                    // Looks for a field named after the enclosing element and converts the text
                    // according to that field's declared type.
                    Field field = ClassUtils.getField(xmlParseableObject.getClass(), overrideName);
                    if (field != null) {
                        boolean wasAccessible = field.isAccessible();
                        field.setAccessible(true);

                        try {
                            field.set(xmlParseableObject, dataConverter.convert(field, field.getType(), parser.getText()));
                        } catch (Exception ex) {
                            field.set(xmlParseableObject, dataConverter.convert(field, field.getType(), parser.getText()));
                        }

                        field.setAccessible(wasAccessible);
                    } else {
                        // With no matching field, the raw text, including whitespace, goes to the
                        // object's setValue.
                        xmlParseableObject.setValue(overrideName, parser.getText());
                    }

                    // Text never ends an element, so the parseXml loop continues.
                    return false;
                }
            });
        }

        boolean parse(XmlParseableObject xmlParseableObject, XmlPullParser parser, String overrideName) throws Exception {
            // Only START_TAG and TEXT have handlers; any other event type finds no handler here.
            return parsers.get(parser.getEventType()).parse(xmlParseableObject, parser, overrideName);
        }
    }

    public static NodeParser nodeParser;

    static interface Parser {
        boolean parse(XmlParseableObject xmlParseableObject, XmlPullParser parser, String overrideName) throws Exception;
    }

    /**
     * Implemented by every class passed to parseList: setValue receives text that has no matching
     * field, and createAttributeObject supplies the object that receives an element's attributes.
     */
    public static interface XmlParseableObject {
        void setValue(String name, String value);
        XmlParseableObject createAttributeObject(String attributeName);
    }
}
