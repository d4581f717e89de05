// Stand-in for the host web/dialog server: com.lanvebex.xmlparser.xmlutils.XMLReader, with only the members the plug-in calls.
package com.lanvebex.xmlparser.xmlutils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/** Parses XML into a DOM document with the JDK's parser. */
public class XMLReader {
    public XMLReader() {
    }

    public org.w3c.dom.Document parseDocument(InputStream in) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("not XML: " + e.getMessage(), e);
        }
    }
}
