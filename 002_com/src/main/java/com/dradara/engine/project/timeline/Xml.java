/*
 * Small static helpers that create a DOM document, append elements with attributes or text, and
 * serialize the document as indented UTF-8. Configuration and transform errors surface as
 * IOException, so exporters handle one exception type.
 */
package com.dradara.engine.project.timeline;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** DOM helpers shared by the XML timeline exporters. */
final class Xml {

    private Xml() {
    }

    static Document newDocument() throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    /** Appends an element with the given attribute name/value pairs (null values are left out). */
    static Element add(Document doc, Node parent, String name, String... attrs) {
        Element e = doc.createElement(name);
        // Attributes are read as name/value pairs; with an odd count the last name has no value
        // and is skipped, since the loop needs i + 1 in range.
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            if (attrs[i + 1] != null) e.setAttribute(attrs[i], attrs[i + 1]);
        }
        parent.appendChild(e);
        return e;
    }

    /** Appends an element holding text. */
    static Element text(Document doc, Node parent, String name, Object value) {
        Element e = add(doc, parent, name);
        // String.valueOf turns numbers, paths and URIs into text; a null value is written as the
        // text null.
        e.setTextContent(String.valueOf(value));
        return e;
    }

    static void write(Document doc, File out) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // A StreamResult on a File writes the serialized document to that file.
            t.transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
