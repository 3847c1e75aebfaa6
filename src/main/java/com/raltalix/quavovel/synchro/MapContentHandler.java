package com.raltalix.quavovel.synchro;

import com.raltalix.quavovel.Quavovel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads an Export.ashx document into one ordered map per record. Each field is stored under its
 * element name, and its display options under "name@@option": "@@type" always, the flags
 * (preview, group, invisible, titolo, ordineLista, zoom, fullWidth, isTemplate) as Boolean.TRUE
 * only when set to true, since readers test them by presence, and label, allineamento,
 * tipoOrdinamento and sortOrder as text when given.
 */
public class MapContentHandler extends BaseContentHandler {
	/**
	 * One map per record, in document order.
	 */
	private List<Map<String, Object>> map;

	public MapContentHandler(Quavovel ctx) {
		super(ctx);
	}

	/**
	 * The records read, or null when the document had no root element.
	 */
	public List<Map<String, Object>> getMap() {
		return map;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Passes the resolved element name, so a parser that is not namespace aware still yields
		// field names.
		super.startElement(uri, ObjectContentHandler.elementName(localName, qName), qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, ObjectContentHandler.elementName(localName, qName), qName);
	}

	@Override
	protected void createResultList() {
		map = new ArrayList<Map<String, Object>>();
		// Reset so a reused handler never writes into a record of the previous read.
		current = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void addResultObject(Object o) {
		map.add((Map<String, Object>) o);
	}

	@Override
	protected Object createNewObject() {
		// A fresh map per record, so records never share keys.
		return new PositionPreserveMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setProperty(Object current, String localName, Object parsedValue, String currentType, String preview, String group, String invisible,
			String titolo, String ordineLista, String label, String zoom, String fullWidth, String allineamento, String tipoOrdinamento, String sortOrder, String isTemplate) {
		Map<String, Object> record = (Map<String, Object>) current;
		// A repeated element in one record overwrites the earlier value.
		record.put(localName, parsedValue);
		// Stored even when null, so every field has an @@type key.
		record.put(localName + "@@type", currentType);
		putFlag(record, localName + "@@preview", preview);
		putFlag(record, localName + "@@group", group);
		putFlag(record, localName + "@@invisible", invisible);
		putFlag(record, localName + "@@titolo", titolo);
		putFlag(record, localName + "@@ordineLista", ordineLista);
		putFlag(record, localName + "@@zoom", zoom);
		putFlag(record, localName + "@@fullWidth", fullWidth);
		putFlag(record, localName + "@@isTemplate", isTemplate);
		putText(record, localName + "@@label", label);
		putText(record, localName + "@@allineamento", allineamento);
		putText(record, localName + "@@tipoOrdinamento", tipoOrdinamento);
		putText(record, localName + "@@sortOrder", sortOrder);
	}

	private static void putFlag(Map<String, Object> record, String key, String value) {
		// parseBoolean is false for null and for any text but "true" (case ignored), so such flags
		// add no key.
		if (Boolean.parseBoolean(value))
			record.put(key, Boolean.TRUE);
	}

	private static void putText(Map<String, Object> record, String key, String value) {
		// Null or empty text adds no key, so readers can test for presence.
		if (value != null && value.length() > 0)
			record.put(key, value);
	}
}
