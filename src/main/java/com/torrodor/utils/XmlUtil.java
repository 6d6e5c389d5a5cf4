/*
 * Converts between XML text and W3C DOM documents with the JDK's default parser and an identity
 * transformer. Parse and serialize failures are printed through log2 and turned into a null
 * document or an empty string rather than an exception, so callers have to check the result. Only
 * urlToDom lets an IOException through, and only from opening the request. Factory settings are
 * left at their defaults.
 */
package com.torrodor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil {

    private static void log2( String msg ) {
        System.out.println( "XmlUtil: " + msg );
    }

    /**
     * Returns null, with a logged line, for text that isn't XML.
     */
    public static Document stringToDom( String xml ) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new InputSource( new StringReader( xml ) ) );
        }
        catch( Exception e ) {
            log2( "stringToDom Exception > " + e.toString() );
            return null;
        }
    }

    public static String domToString( Document doc ) {
        try {
            StringWriter sw = new StringWriter();
            // An identity transformer copies the document to text unchanged.
            TransformerFactory.newInstance().newTransformer().transform( new DOMSource( doc ), new StreamResult( sw ) );
            return sw.toString();
        }
        catch( Exception e ) {
            log2( "domToString Exception > " + e.toString() );
            return "";
        }
    }

    /**
     * An HTTP GET of the url, parsed. A body that isn't XML gives null; an IOException from the
     * request itself is thrown.
     */
    public static Document urlToDom( URL url ) throws IOException {
        // The stream is opened before the try, so a refused connection throws straight to the
        // caller with nothing to close.
        InputStream in = url.openStream();
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in );
        }
        catch( SAXException | ParserConfigurationException e ) {
            log2( "urlToDom Exception > " + e.toString() );
            return null;
        }
        finally {
            // Runs after success, after a logged parse error, and after any other exception, so
            // the stream is always closed.
            in.close();
        }
    }
}
