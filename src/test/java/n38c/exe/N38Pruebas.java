package n38c.exe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import n38s.N38ServidorSeguridad;

import org.junit.After;
import org.junit.BeforeClass;
import org.w3c.dom.Document;

/**
 * Base y ayudas de los tests: el sustituto del servidor de seguridad, arrancado una vez en este
 * proceso, las sesiones de sus datos y carpetas de ajustes, que se dejan al acabar cada test.
 */
public class N38Pruebas {

    private static HttpServer servidor;

    @BeforeClass
    public static synchronized void arrancarServidor() throws Exception {
        if (servidor == null) {
            servidor = N38ServidorSeguridad.iniciar("stubs/n38s/n38datos.xml");
        }
    }

    /**
     * Only the folder is reset; values already loaded into N38ConstantesWLToolkit stay until the
     * next load.
     */
    @After
    public void restaurarAjustes() {
        N38ConstantesWLToolkit.n38PathN38c = null;
    }

    public static String codigo(Document doc) {
        return doc.getDocumentElement().getAttribute("codigo");
    }

    // XML compacto de la sesion i (0: S1, 1: S2) de los datos del sustituto
    public static String sesion(int i) throws Exception {
        // Whitespace between tags is removed so the session text equals what N38DocumentPrinter
        // prints. An i past the last element makes m.group throw IllegalStateException.
        String datos = new String(Files.readAllBytes(Paths.get("stubs/n38s/n38datos.xml")), "UTF-8");
        Matcher m = Pattern.compile("<elemento>.*?</elemento>")
                .matcher(datos.replaceAll(">\\s+<", "><"));
        for (int k = 0; k <= i; k++) {
            m.find();
        }
        return "<elementos>" + m.group() + "</elementos>";
    }

    // Carpeta con los ajustes de la libreria mas los cambios ("clave=valor"); se usa desde ahora
    public static File ajustes(String... cambios) throws Exception {
        Properties propiedades = new Properties();
        propiedades.load(N38ConstantesWLToolkit.class.getResourceAsStream("n38c.properties"));
        for (String cambio : cambios) {
            // Splitting with a limit of 2 keeps any later "=" in the value, as in URLs with a
            // query.
            propiedades.setProperty(cambio.split("=", 2)[0], cambio.split("=", 2)[1]);
        }
        File carpeta = Files.createTempDirectory("n38c").toFile();
        try (OutputStream out = new FileOutputStream(new File(carpeta, "n38c.properties"))) {
            propiedades.store(out, null);
        }
        N38ConstantesWLToolkit.n38PathN38c = carpeta.getPath();
        return carpeta;
    }

    // Direccion de este equipo en la que nadie escucha
    public static String sinServidor() throws Exception {
        // Port 0 takes a free port. The socket is closed before returning, so connections to it
        // are refused unless another process takes the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort() + "/n38i";
        }
    }
}
