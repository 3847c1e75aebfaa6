/*
 * Builds domain objects from an XML feed using SAX, with subclasses supplying the result list, the
 * object type and how each field is stored. The root element starts a new result list. Any other
 * element that opens while no object is open creates a new object, and its name is kept in
 * openName. Elements nested inside it are fields: startElement records their attributes,
 * characters gathers their text, and endElement decodes and types that text before passing it to
 * setProperty. The object, its element name and the attribute fields are shared between these
 * callbacks, so they depend on the SAX start/characters/end call order.
 */
package com.raltalix.quavovel.synchro;

import android.content.Context;
import android.text.Html;

import com.raltalix.quavovel.QuavovelDateUtils;
import com.raltalix.quavovel.domain.models.Appuntamento;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseContentHandler extends DefaultHandler {
	protected String elementValue;
	protected Object current = null;
	protected String openName;
	private String currentType;
	private String rootName = "root";
	private Context ctx;
	private String preview;
	private String group;
	private String invisible;
	private String titolo;
	private String ordineLista;
	private String label;
	private String zoom;
	private String fullWidth;
	private String allineamento;
	private String tipoOrdinamento;
	private String sortOrder;
	private String isTemplate;
	
	

	public BaseContentHandler(Context ctx) {
		this.ctx = ctx;
	}

	
	public void setRootName(String n) {
		rootName = n;
	}
	

	/**
	 * Turns field text into a Java value based on the type attribute; a type containing "@" counts
	 * as numeric. For example "12" becomes Long 12 and "1.5" becomes Double 1.5. Unknown types
	 * return null. type must not be null, which endElement ensures.
	 */
	protected Object parseWithType(String value, String type) {
		if ("Int64".equalsIgnoreCase(type) || "NUMERICO".equalsIgnoreCase(type) || type.contains("@")) {
			try {
				Long l = Long.valueOf(value);
				return l;
			} catch (NumberFormatException e) {
				// not an integer, try as a decimal
			}
			try {
				Double d = Double.valueOf(value);
				return d;
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Error parsing element: received type " + type + " and value "
						+ value);
			}
		} else if ("Int32".equalsIgnoreCase(type)) {
			// A NumberFormatException here is not caught, so it propagates to the caller.
			Integer i = Integer.valueOf(value);
			return i;
		} else if ("String".equalsIgnoreCase(type) || "IMMAGINE".equalsIgnoreCase(type)
				|| "TESTO".equalsIgnoreCase(type) ||  "MULTILINE".equalsIgnoreCase(type)
				|| "TEMPLATE".equalsIgnoreCase(type) || "DOCUMENTO".equalsIgnoreCase(type)
				|| "URL".equalsIgnoreCase(type)
				|| "VIDEO".equalsIgnoreCase(type)
				|| "MAPPA".equalsIgnoreCase(type)){
			return value;
		} else if ("boolean".equalsIgnoreCase(type)) {
			Boolean b = Boolean.valueOf(value);
			return b;
		} else if ("DateTime".equalsIgnoreCase(type) || "DATA".equalsIgnoreCase(type) ) {
			try {
				// The date format depends on which object element is open: CheckInSessione is read
				// as UTC, and the others use parseDateString without a zone.
				if (openName.equalsIgnoreCase("CheckInSessione"))
					return QuavovelDateUtils.parseDateString(ctx, value,"yyyy-MM-dd'T'HH:mm:ss", "UTC");
				if (openName.equalsIgnoreCase("MyAgendaView"))
					return QuavovelDateUtils.parseDateString(ctx, value,"yyyy-MM-dd'T'HH:mm:ss");
				// Incontro values are parsed in the device's default zone. An empty value becomes
				// 1970-01-01T00:00:00, and unparseable text yields null instead of an exception.
				if (openName.equalsIgnoreCase("Incontro")) {
					try {
						Calendar cal = Calendar.getInstance();
						SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						cal.setTime(dt.parse(value != null && !value.isEmpty() ? value : "1970-01-01T00:00:00"));
						return cal;
					} catch (ParseException e) {
						return null;
					}
				}
				return QuavovelDateUtils.parseDateString(ctx, value,"yyyy-MM-dd'T'HH:mm:ss");
			} catch (Exception e1) {
				throw new IllegalArgumentException("Error parsing element: received type " + type + " and value "
						+ value);
			}
			
		}

		return null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// rootName must match the feed's root element, or the root itself would be treated as an
		// object.
		if (rootName.equals(localName)) {
			createResultList();
		} else if (current == null) {
			
			// Clears attributes left over from the previous object so they cannot leak into the
			// new one.
			currentType = null;
			preview = null;
			group = null;
			invisible =	null;
			titolo = null;
			ordineLista = null;
			tipoOrdinamento = null;
			label = null;
			zoom= null;
			fullWidth= null;
			allineamento= null;
			sortOrder = null;
			isTemplate = null;
			// The object is added to the results before its fields are filled, so setProperty
			// fills the instance already in the list.
			current = createNewObject();
			addResultObject(current);
			openName = localName;
		} else {
			// Attributes that are missing come back as null and are passed through to setProperty
			// unchanged.
			currentType = attributes.getValue("type");
			preview= attributes.getValue("preview");
			group= attributes.getValue("group");
			invisible= attributes.getValue("invisible");
			titolo= attributes.getValue("titolo");
			ordineLista= attributes.getValue("ordineLista");
			tipoOrdinamento= attributes.getValue("ordineListaTipoOrdinamento");
			label= attributes.getValue("label");
			zoom= attributes.getValue("zoom");
			fullWidth= attributes.getValue("fullwidth");
			allineamento= attributes.getValue("allineamento");
			sortOrder= attributes.getValue("sortOrder");
			isTemplate = attributes.getValue("isTemplate");
		}
		// Resetting here means characters collects only text inside this element, not whitespace
		// that came before it.
		elementValue = null;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// Closing the object element clears current, so the next sibling element creates a new
		// object.
		if (localName.equals(openName)) {
			current = null;
		} else if (currentType != null && elementValue != null && elementValue.trim().length() > 0) {
			// Multiline and template text, plus an Appuntamento's Dettaglio or Testo, keep their
			// markup without HTML decoding.
			if (!"MULTILINE".equalsIgnoreCase(currentType) && !"TEMPLATE".equalsIgnoreCase(currentType) &&
					!((current instanceof Appuntamento) && (localName.equalsIgnoreCase("Dettaglio") || localName.equalsIgnoreCase("Testo")))){
				// Html.fromHtml drops newlines, so they are swapped for {pic} and restored
				// afterwards. For example "a\nb&amp;c" becomes "a\nb&c".
				elementValue = elementValue.replaceAll("\n", "{pic}");
				elementValue = Html.fromHtml(elementValue).toString();
				elementValue = elementValue.replaceAll("\\{pic\\}", "\n");
			}
			Object parsedValue = parseWithType(elementValue, currentType);

			// If no type matched, the raw string is stored.
			if (parsedValue == null)
				parsedValue = elementValue;

			setProperty(current, localName, parsedValue, currentType, preview, group, invisible, titolo,
					ordineLista, label, zoom, fullWidth, allineamento, tipoOrdinamento, sortOrder, isTemplate);
		}
		currentType = null;
		elementValue = null;
		preview= null;
		group= null;
		invisible= null;
		titolo= null;
		ordineLista= null;
		label= null;
		zoom= null;
		fullWidth= null;
		allineamento= null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX can split one text node across several calls, so the pieces are joined.
		if (elementValue == null) {
			elementValue = new String(ch, start, length);
		} else {
			elementValue += new String(ch, start, length);
		}
	}

	/**
	 * Called when the root element starts.
	 */
	protected abstract void createResultList();

	protected abstract void addResultObject(Object o);

	protected abstract Object createNewObject();

	/**
	 * Receives the field's element name, its typed value and every captured attribute, each of
	 * which may be null.
	 */
	protected abstract void setProperty(Object current, String localName, Object parsedValue, String currentType, String preview, String group, String invisible,
			String titolo, String ordineLista, String label, String zoom, String fullWidth, String allineamento, String tipoOrdinamento, String sortOrder, String isTemplate);
	
}
