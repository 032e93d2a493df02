/*
 * Serializes a DOM element to text through a JAXP identity transform.
 */
package com.ca.wsdm.util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * XML text of DOM elements.
 */
public class EnvelopeUtil {

    /**
     * The element and its content, without an XML declaration.
     */
    public static String convertToString(Element element) throws TransformerException {
        // A transformer made without a stylesheet copies the tree unchanged; a new factory and
        // transformer are built on every call.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        // Only the given element and its subtree are written, not the rest of its document.
        transformer.transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }
}
