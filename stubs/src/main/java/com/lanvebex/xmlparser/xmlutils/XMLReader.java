// Stand-in for the host web/dialog server: com.lanvebex.xmlparser.xmlutils.XMLReader, with only the members the plug-in calls.
package com.lanvebex.xmlparser.xmlutils;

import java.io.IOException;
import java.io.InputStream;

public class XMLReader {
    public XMLReader() {
    }

    public org.w3c.dom.Document parseDocument(InputStream in) throws IOException {
        return null;
    }
}
