/*
 * Serializes a DOM document to text with an identity JAXP Transformer, by default without the XML
 * declaration; the tests compare the result with compact session XML.
 */
package n38i.exe;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Escribe un Document como texto XML compacto, sin espacios añadidos.
 */
public class N38DocumentPrinter {

    public static String print(Document doc) {
        return print(doc, false);
    }

    // Con cabecera se incluye la declaracion <?xml ...?>
    public static String print(Document doc, boolean cabecera) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The property is the inverse of cabecera: true sets "no", so the <?xml ...?> line is
            // written.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, cabecera ? "no" : "yes");
            StringWriter texto = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(texto));
            return texto.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
