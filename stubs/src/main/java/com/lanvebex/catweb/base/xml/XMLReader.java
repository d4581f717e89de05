// Stand-in for the host web/dialog server: com.lanvebex.catweb.base.xml.XMLReader, with only the members the plug-in calls.
package com.lanvebex.catweb.base.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/** Parses XML into a DOM document with the JDK's parser. */
public class XMLReader {
    private org.w3c.dom.Document document;

    public XMLReader() {
    }

    /** Unparsable input throws IllegalArgumentException. */
    public void parse(InputSource source) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
        } catch (Exception e) {
            throw new IllegalArgumentException("not XML: " + e.getMessage(), e);
        }
    }

    public org.w3c.dom.Document getDocument() {
        return document;
    }

    public org.w3c.dom.Document parseDocument(InputStream in) throws IOException {
        try {
            parse(new InputSource(in));
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        return document;
    }
}
