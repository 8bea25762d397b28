// Host stand-in: android.util.Xml.parse(String, ContentHandler) needs Android's native Expat,
// which Robolectric lacks. This shadow parses with the JDK's namespace-aware SAX parser instead.
package com.obtatec.ringtone.host;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    public static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException e) {
            throw e;
        } catch (Exception e) {
            // Here an IOException surfaces as a SAXException, while Android's Xml.parse throws it
            // wrapped in an AssertionError instead.
            throw new SAXException(e);
        }
    }
}
