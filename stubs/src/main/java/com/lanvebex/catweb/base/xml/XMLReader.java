// Stand-in for the host web/dialog server: com.lanvebex.catweb.base.xml.XMLReader, with only the members the plug-in calls.
package com.lanvebex.catweb.base.xml;

import java.io.IOException;
import java.io.InputStream;

public class XMLReader {
    public XMLReader() {
    }

    public void parse(org.xml.sax.InputSource source) {
    }

    public org.w3c.dom.Document getDocument() {
        return null;
    }

    public org.w3c.dom.Document parseDocument(InputStream in) throws IOException {
        return null;
    }
}
