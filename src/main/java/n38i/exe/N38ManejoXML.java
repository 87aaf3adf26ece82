package n38i.exe;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lectura de documentos <elementos><elemento><parametro nombre="..."><valor>...
 */
public class N38ManejoXML {

    // Valores del primer <parametro> con ese nombre; lista vacia si no lo hay
    public ArrayList obtenerAtributoDeXMLSimple(Document doc, String nombre) {
        ArrayList valores = new ArrayList();
        // The search covers the whole document in order, so the first matching <parametro> in any
        // <elemento> wins.
        NodeList parametros = doc.getElementsByTagName("parametro");
        for (int i = 0; i < parametros.getLength(); i++) {
            Element parametro = (Element) parametros.item(i);
            if (parametro.getAttribute("nombre").equals(nombre)) {
                // <valor> nodes nested at any depth inside the parameter are collected, in
                // document order.
                NodeList nodosValor = parametro.getElementsByTagName("valor");
                for (int j = 0; j < nodosValor.getLength(); j++) {
                    valores.add(nodosValor.item(j).getTextContent()); // <valor/> da ""
                }
                return valores;
            }
        }
        return valores;
    }
}
