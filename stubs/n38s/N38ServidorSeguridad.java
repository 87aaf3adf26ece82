/*
 * Sustituto (stand-in) del servidor de seguridad, que aqui no se puede tener. Servidor HTTP
 * del JDK que escucha en la direccion de los ajustes que van con N38API (n38c.properties) y
 * responde a las peticiones de N38FachadaInterpreteParser con las sesiones y el directorio de
 * n38datos.xml, que esta a su lado. Sus fallos son avisos con codigos y textos propios (W1xx, E190).
 */
package n38s;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import n38c.exe.N38ConstantesWLToolkit;
import n38i.exe.N38DocumentPrinter;
import n38i.exe.N38ManejoXML;
import n38i.exe.N38StringToDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class N38ServidorSeguridad implements HttpHandler {

    private final ArrayList<Document> sesiones = new ArrayList<>();
    private final NodeList consultas;
    private final String clave;

    public static void main(String[] args) throws Exception {
        iniciar(args.length > 0 ? args[0] : "stubs/n38s/n38datos.xml");
    }

    // Arranca el servidor en la primera direccion de n38TipoServicio de los ajustes de la libreria
    public static HttpServer iniciar(String fichero) throws Exception {
        new N38ConstantesWLToolkit(null);
        URL url = new URL(N38ConstantesWLToolkit.getItemHashServidores(
                N38ConstantesWLToolkit.n38TipoServicio)[0]);
        HttpServer servidor = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        servidor.createContext(url.getPath(), new N38ServidorSeguridad(fichero));
        servidor.start();
        System.out.println("Servidor de seguridad (sustituto) en " + url);
        return servidor;
    }

    private N38ServidorSeguridad(String fichero) throws Exception {
        String texto = new String(Files.readAllBytes(Paths.get(fichero)), StandardCharsets.UTF_8);
        // Los documentos van sin espacios entre elementos
        Document datos = N38StringToDocument.toDocument(texto.replaceAll(">\\s+<", "><"), false);
        NodeList nodos = ((Element) datos.getElementsByTagName("sesiones").item(0)).getElementsByTagName("elemento");
        for (int i = 0; i < nodos.getLength(); i++) {
            sesiones.add(elementos(List.of(nodos.item(i))));
        }
        consultas = datos.getElementsByTagName("consulta");
        clave = N38ConstantesWLToolkit.n38ClaveEncriptado;
    }

    public void handle(HttpExchange intercambio) {
        String funcion = "";
        ArrayList<String> parametros = new ArrayList<>();
        String respuesta;
        try (intercambio) {
            String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String par : cuerpo.split("&")) {
                String[] nombreValor = par.split("=", 2);
                String valor = URLDecoder.decode(nombreValor.length > 1 ? nombreValor[1] : "", StandardCharsets.UTF_8);
                if (nombreValor[0].equals("funcion")) {
                    funcion = valor;
                } else {
                    parametros.add(valor);
                }
            }
            try {
                respuesta = responder(funcion, parametros);
            } catch (Exception e) {
                respuesta = aviso("E190", "Peticion no valida");
            }
            byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
            intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            intercambio.sendResponseHeaders(200, bytes.length);
            intercambio.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Parametros: (uid, ip, [firma], tipoSesion, argumentos..., dominio, key); la firma va cuando
     * hay un parametro mas. La validacion global: (uidGlobal, cadena, ip, tipoSesion, dominio, key).
     */
    private String responder(String funcion, List<String> p) throws Exception {
        int n = p.size();
        String dominio = p.get(n - 2);
        if (funcion.equals("n38APISesionValidaGlobal")) {
            Document sesion = buscarSesion("n38uidsesionglobal", p.get(0));
            if (sesion != null && !String.join("#", valores(sesion, "n38cadenaconfianza")).equals(p.get(1))) {
                return aviso("W102", "Cadena de confianza no valida");
            }
            String fallo = comprobarSesion(sesion, p.get(2), dominio, null);
            return (fallo != null) ? fallo : N38DocumentPrinter.print(sesion);
        }
        int argumentos = funcion.equals("n38APISesionValida") ? 0
                         : funcion.equals("n38ItemOrganizacion") ? 2 : 1;
        String firma = (n > 5 + argumentos) ? p.get(2) : null;
        Document sesion = buscarSesion("n38uidsesion", p.get(0));
        String fallo = comprobarSesion(sesion, p.get(1), dominio, firma);
        if (fallo != null) {
            return fallo;
        }
        if (argumentos == 0) {
            return N38DocumentPrinter.print(sesion);
        }
        // Las entradas de la funcion para el argumento (tipo,uid en n38ItemOrganizacion)
        String argumento = String.join(",", p.subList(n - 2 - argumentos, n - 2));
        ArrayList<Node> entradas = new ArrayList<>();
        for (int i = 0; i < consultas.getLength(); i++) {
            Element consulta = (Element) consultas.item(i);
            if (consulta.getAttribute("funcion").equals(funcion) && consulta.getAttribute("argumento").equals(argumento)) {
                NodeList hijos = consulta.getChildNodes();
                for (int j = 0; j < hijos.getLength(); j++) {
                    entradas.add(hijos.item(j));
                }
            }
        }
        if (entradas.isEmpty()) {
            return aviso("W106", "No hay datos para la consulta");
        }
        Document respuesta = elementos(entradas);
        if (funcion.equals("n38ItemObtenerAutorizacion")) {
            ArrayList<String> perfiles = valores(respuesta, "n38perfiles");
            perfiles.retainAll(valores(sesion, "n38perfiles"));
            if (perfiles.isEmpty()) {
                return aviso("W107", "Ningun perfil de la sesion tiene la autorizacion");
            }
        }
        String texto = N38DocumentPrinter.print(respuesta);
        if (funcion.equals("n38ItemSeguridad")) {
            Cipher cifrador = Cipher.getInstance("AES");
            cifrador.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(clave.getBytes(StandardCharsets.UTF_8), "AES"));
            texto = "<encriptado>" + Base64.getEncoder().encodeToString(
                    cifrador.doFinal(texto.getBytes(StandardCharsets.UTF_8))) + "</encriptado>";
        }
        return texto;
    }

    private Document buscarSesion(String nombre, String valor) {
        for (Document sesion : sesiones) {
            if (valores(sesion, nombre).contains(valor)) {
                return sesion;
            }
        }
        return null;
    }

    // null si la sesion vale para esa IP, dominio y, si se envia, firma; si no, el aviso
    private String comprobarSesion(Document sesion, String ip, String dominio, String firma) {
        if (sesion == null) {
            return aviso("W101", "Sesion no encontrada");
        }
        if (!valores(sesion, "iphostnumber").contains(ip)) {
            return aviso("W103", "La sesion no es de esa IP");
        }
        if (!valores(sesion, "n38dominiouid").contains(dominio)) {
            return aviso("W104", "La sesion no es de ese dominio");
        }
        if (firma != null && !valores(sesion, "n38valorhash").contains(firma)) {
            return aviso("W105", "Firma no valida");
        }
        return null;
    }

    private static ArrayList<String> valores(Document doc, String nombre) {
        return new N38ManejoXML().obtenerAtributoDeXMLSimple(doc, nombre);
    }

    private static Document elementos(List<Node> nodos) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element raiz = doc.createElement("elementos");
        doc.appendChild(raiz);
        for (Node nodo : nodos) {
            raiz.appendChild(doc.importNode(nodo, true));
        }
        return doc;
    }

    private static String aviso(String codigo, String texto) {
        String nombre = codigo.startsWith("W") ? "warning" : "error";
        return "<" + nombre + " codigo=\"" + codigo + "\">" + texto + "</" + nombre + ">";
    }
}
