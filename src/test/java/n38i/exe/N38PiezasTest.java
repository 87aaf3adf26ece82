/*
 * Tests the n38i.exe helpers that N38API relies on: reading the values of a named parameter,
 * building error, warning and information documents from a code, and sending a request that tries
 * servers in order.
 */
package n38i.exe;

import static org.junit.Assert.*;

import java.util.List;

import n38c.exe.N38ConstantesWLToolkit;
import n38c.exe.N38Pruebas;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reglas de las piezas de n38i.exe en que se apoya N38API.
 */
public class N38PiezasTest {

    @Test
    public void valoresDeUnParametro() throws Exception {
        Document doc = N38StringToDocument.toDocument("<elementos><elemento>"
                + "<parametro nombre=\"a\"><valor>1</valor><valor/><valor>3</valor></parametro>"
                + "<parametro nombre=\"b\"><valor>x</valor></parametro></elemento></elementos>", false);
        N38ManejoXML manejoXML = new N38ManejoXML();
        // An empty <valor/> yields "" and keeps its place; a name that is not present yields an
        // empty list.
        assertEquals(List.of("1", "", "3"), manejoXML.obtenerAtributoDeXMLSimple(doc, "a"));
        assertEquals(List.of("x"), manejoXML.obtenerAtributoDeXMLSimple(doc, "b"));
        assertTrue(manejoXML.obtenerAtributoDeXMLSimple(doc, "c").isEmpty());
    }

    @Test
    public void documentoDeErrorSegunElCodigo() {
        // The texts come from n38c.properties next to N38ConstantesWLToolkit, which holds those
        // for W009 and E115.
        N38GeneradorXMLError generador = new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0);
        Element aviso = generador.n38getXMLError("W009").getDocumentElement();
        assertEquals("warning", aviso.getNodeName());
        assertEquals("No hay cookies de sesion.", aviso.getTextContent());
        assertEquals("informacion", generador.n38getXMLError("I001").getDocumentElement().getNodeName());
        // The exception message is added after the code's text, separated by one space.
        Element error = generador.n38getXMLError("E115", new Exception("detalle")).getDocumentElement();
        assertEquals("error", error.getNodeName());
        assertEquals("E115", error.getAttribute("codigo"));
        assertEquals("Error al procesar la peticion. detalle", error.getTextContent());
    }

    @Test
    public void peticionPruebaLosServidoresEnOrden() throws Exception {
        // Starting the server and loading the classpath settings gives GS its server list.
        N38Pruebas.arrancarServidor();
        new N38ConstantesWLToolkit(null);
        String servidor = N38ConstantesWLToolkit.getItemHashServidores("GS")[0];
        // The unreachable address comes first, so the request only succeeds if its IOException
        // makes the facade try the working server.
        N38ConstantesWLToolkit.setItemHashServidores("GSPRUEBA",
                new String[] { N38Pruebas.sinServidor(), servidor });
        // El tipo de sesion va nulo: se envia vacio
        for (String key : new String[] { "GSPRUEBA", "GSSINSERVIDORES" }) {
            // The last parameter is the key. GSPRUEBA uses the two-server list, and
            // GSSINSERVIDORES is not in the table, so its request falls back to the servers of
            // n38TipoServicio.
            N38ParametrosInterprete peticion = new N38ParametrosInterprete("n38APISesionValida");
            for (String parametro : new String[] { "S2", "127.0.0.2", null, "D2", key }) {
                peticion.addParametro(parametro);
            }
            Document respuesta = new N38FachadaInterpreteParser().n38Peticion(peticion);
            assertEquals("elementos", respuesta.getDocumentElement().getNodeName());
        }
    }
}
