package com.raltalix.quavovel.domain.models;

import com.raltalix.quavovel.XmlParseUtil;

import java.io.Serializable;

/**
 * Base of the models read by XmlParseUtil and kept in the local database or in serialized
 * repositories. XmlParseUtil fills the fields named like the XML elements (and like the attributes
 * of the object returned by createAttributeObject) by itself; subclasses override the two hooks
 * only when the XML does not map onto plain fields (see Oggetto).
 */
public class DomainModel implements XmlParseUtil.XmlParseableObject, Serializable {

    /**
     * Called for element text that has no field of the same name; plain models ignore it.
     */
    @Override
    public void setValue(String name, String value) {
    }

    /**
     * Attributes of an element are written onto this same object.
     */
    @Override
    public XmlParseUtil.XmlParseableObject createAttributeObject(String attributeName) {
        // Attributes and elements then share this object's fields, so an attribute and an element
        // with the same name overwrite each other.
        return this;
    }
}
