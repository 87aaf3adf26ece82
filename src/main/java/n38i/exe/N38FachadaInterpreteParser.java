package n38i.exe;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import n38c.exe.N38ConstantesWLToolkit;

import org.w3c.dom.Document;

/**
 * Envia una peticion al servidor de seguridad y devuelve su respuesta como Document.
 */
public class N38FachadaInterpreteParser {

    /**
     * POST con funcion=<nombre> y un parametro=<valor> por parametro, en orden (null va vacio).
     * Se prueban en orden los servidores de la key (ultimo parametro), o los de
     * n38TipoServicio si la key no tiene; si ninguno responde, E115.
     */
    public Document n38Peticion(N38ParametrosInterprete peticion) throws Exception {
        ArrayList parametros = peticion.getParametros();
        // The last parameter is both the server key and a value that is sent. The list must be
        // non-empty, or get(-1) throws.
        String[] servidores = N38ConstantesWLToolkit.getItemHashServidores(
                (String) parametros.get(parametros.size() - 1));
        if (servidores == null) {
            servidores = N38ConstantesWLToolkit.getItemHashServidores(
                    N38ConstantesWLToolkit.n38TipoServicio);
        }
        // The body is built once and reused for every server that is tried.
        StringBuffer cuerpo = new StringBuffer("funcion=");
        cuerpo.append(URLEncoder.encode(peticion.getFuncion(), "UTF-8"));
        for (int i = 0; i < parametros.size(); i++) {
            String valor = (String) parametros.get(i);
            // null is sent as an empty "parametro=", so the positions of the later parameters do
            // not shift.
            cuerpo.append("&parametro=").append(valor == null ? "" : URLEncoder.encode(valor, "UTF-8"));
        }
        // servidores is null when neither the key nor n38TipoServicio has a list; the loop is then
        // skipped and E115 is thrown.
        for (int i = 0; servidores != null && i < servidores.length; i++) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(servidores[i]).openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(cuerpo.toString().getBytes("UTF-8"));
                }
                // A 4xx or 5xx status makes getInputStream throw IOException, so that server is
                // skipped too. A reply that does not parse throws SAXException, which stops the
                // loop.
                String respuesta = new String(con.getInputStream().readAllBytes(), "UTF-8");
                return N38StringToDocument.toDocument(respuesta, false);
            } catch (IOException e) {
                // Este servidor no responde: se prueba el siguiente
            }
        }
        throw new N38Excepcion("E115");
    }
}
