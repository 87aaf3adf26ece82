package n38i.exe;

import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Genera el documento de error, aviso o informacion de un codigo, por ejemplo
 * <error codigo="E115">texto</error>. El texto de cada codigo se lee del fichero de propiedades
 * que esta junto a la clase indicada.
 */
public class N38GeneradorXMLError {

    private Properties textos = new Properties();

    // idioma: 0, los textos del fichero tal cual
    public N38GeneradorXMLError(String clase, String fichero, int idioma) {
        // The resource is resolved relative to the class's package, for example n38c.properties
        // next to N38ConstantesWLToolkit.
        try (InputStream in = Class.forName(clase).getResourceAsStream(fichero)) {
            textos.load(in);
        } catch (Exception e) {
            // Sin fichero de textos el documento lleva solo el codigo
        }
    }

    public Document n38getXMLError(String codigo) {
        return n38getXMLError(codigo, null);
    }

    // W da <warning>, I <informacion> y cualquier otro <error>; se añade el mensaje de e
    public Document n38getXMLError(String codigo, Exception e) {
        // The prefix test is case-sensitive, so "w009" gives <error>.
        String nombre = codigo.startsWith("W") ? "warning"
                        : codigo.startsWith("I") ? "informacion" : "error";
        // An unknown code gives empty text. With an exception, its message follows after a space,
        // so E115 plus "detalle" gives "<text of E115> detalle".
        String texto = textos.getProperty(codigo, "");
        if (e != null && e.getMessage() != null) {
            texto = texto + " " + e.getMessage();
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element elemento = doc.createElement(nombre);
            elemento.setAttribute("codigo", codigo);
            elemento.setTextContent(texto);
            doc.appendChild(elemento);
            return doc;
        } catch (Exception ex) {
            // Failures in the builder setup are rethrown unchecked.
            throw new IllegalStateException(ex);
        }
    }
}
