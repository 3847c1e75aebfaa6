package com.raltalix.quavovel.fabi.synchro;

import com.raltalix.quavovel.Quavovel;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Reader for the FABI news feeds (News, News2). Unlike Export.ashx these feeds carry no type
 * attributes and may have any root name: each element directly under the root is one item, and
 * the text of each element inside it goes to the item's field of the same name. Dates are read
 * as "yyyy-MM-dd'T'HH:mm:ss" or in the RSS form "EEE, dd MMM yyyy HH:mm:ss Z".
 */
public class ObjectContentHandler extends com.raltalix.quavovel.synchro.ObjectContentHandler {
	private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss", "EEE, dd MMM yyyy HH:mm:ss Z"};

	private int depth;

	public ObjectContentHandler(Quavovel ctx, Class<?> type) {
		super(ctx, type);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Depth 1 is the root, 2 an item, 3 and deeper the item's fields.
		depth++;
		if (depth == 1) {
			// The root starts a new list, so a reused handler drops the earlier result.
			createResultList();
		} else if (depth == 2) {
			current = createNewObject();
			addResultObject(current);
		}
		// Cleared so a field takes only the text read after its own start tag.
		elementValue = null;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName == null || localName.length() == 0 ? qName : localName;
		// Leaving an item stops any later field from going to it.
		if (depth == 2) {
			current = null;
		} else if (depth > 2 && current != null && elementValue != null && elementValue.trim().length() > 0) {
			// These feeds carry no type or display attributes, so all option arguments are null.
			setProperty(current, name, elementValue.trim(), null, null, null, null, null, null, null, null, null, null, null, null, null);
		}
		depth--;
		elementValue = null;
	}

	@Override
	public void startDocument() {
		// The handler can be reused for a second read after a failed one.
		depth = 0;
	}

	@Override
	protected void setProperty(Object current, String localName, Object parsedValue, String currentType, String preview, String group, String invisible,
			String titolo, String ordineLista, String label, String zoom, String fullWidth, String allineamento, String tipoOrdinamento, String sortOrder, String isTemplate) {
		Field field = findField(current.getClass(), localName);
		// Dates arrive as text, and convert would not turn a String into a Date, so they are
		// parsed here.
		if (field != null && field.getType() == Date.class)
			parsedValue = parseDate(parsedValue.toString());
		super.setProperty(current, localName, parsedValue, currentType, preview, group, invisible, titolo, ordineLista, label, zoom,
				fullWidth, allineamento, tipoOrdinamento, sortOrder, isTemplate);
	}

	private static Date parseDate(String value) {
		for (String format : DATE_FORMATS) {
			try {
				// A new formatter each call because SimpleDateFormat is not thread-safe;
				// Locale.ENGLISH lets RSS day and month names parse on any device locale.
				return new SimpleDateFormat(format, Locale.ENGLISH).parse(value);
			} catch (ParseException ignored) {
			}
		}
		// A date in neither format sets the field to null.
		return null;
	}
}
