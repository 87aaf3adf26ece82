/*
 * Parses XML text into a DOM Document with a default JAXP builder, validating only when asked; the
 * parser's exception for malformed text goes to the caller.
 */
package n38i.exe;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Convierte un texto XML en Document, tal como viene.
 */
public class N38StringToDocument {

    public static Document toDocument(String xml, boolean validar) throws Exception {
        DocumentBuilderFactory factoria = DocumentBuilderFactory.newInstance();
        factoria.setValidating(validar);
        return factoria.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
