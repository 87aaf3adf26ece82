/*
 * Checks the N38API query methods against the security server that N38Pruebas starts, using
 * sessions S1 and S2 from its data file. Each query is asked with two arguments, and the helper
 * checks that each answer holds its own text and not the other's. That catches a method that
 * ignores its argument. Other tests cover invalid arguments, a session that fails validation, a
 * missing profile and the debug log.
 */
package n38c.exe;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import n38i.exe.N38DocumentPrinter;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Las consultas de una sesion al servidor de seguridad y el log de depuracion.
 */
public class N38APIConsultasTest extends N38Pruebas {

    // Respuestas de una consulta a dos argumentos: las entradas de los datos de cada uno
    private static void comprueba(Document a, String enA, Document b, String enB) {
        // Printed without declaration, so startsWith can check that the root is
        // <elementos><elemento>, that is, at least one entry and not a warning or error document.
        String textoA = N38DocumentPrinter.print(a);
        String textoB = N38DocumentPrinter.print(b);
        assertTrue(textoA, textoA.startsWith("<elementos><elemento>") && textoA.contains(enA));
        assertTrue(textoB, textoB.startsWith("<elementos><elemento>") && textoB.contains(enB));
        // The cross-check: if both answers were the same, each would contain the other's text and
        // this assertion would fail.
        assertFalse(textoA.contains(enB) || textoB.contains(enA));
    }

    @Test
    public void consultasDeLaSesion() throws Exception {
        N38API api = new N38API(sesion(0));
        // AUT2 is asked with session S2, because with S1 the answer is W107, as
        // autorizacionSinPerfilDeLaSesion shows.
        comprueba(api.n38ItemObtenerAutorizacion("AUT1"), "AUT1",
                  new N38API(sesion(1)).n38ItemObtenerAutorizacion("AUT2"), "AUT2");
        comprueba(api.n38ItemRecursos("R1"), "/app/informes", api.n38ItemRecursos("R2"), "/app/nominas");
        comprueba(api.n38ItemSeguridad("SEG1"), "alto", api.n38ItemSeguridad("SEG2"), "bajo");
        comprueba(api.n38ItemOrganizacion(new N38Estructura("UO", "OU1")), "Informatica",
                  api.n38ItemOrganizacion(new N38Estructura("UO", "OU2")), "Personal");
        comprueba(api.n38ItemGrupoPuestos("GP1"), "PU2", api.n38ItemGrupoPuestos("GP2"), "PU3");
        comprueba(api.n38ItemPuestoGrupos("PU1"), "GP1", api.n38ItemPuestoGrupos("PU3"), "GP2");
        comprueba(api.n38ItemConfiguracion("D1"), "3600", api.n38ItemConfiguracion("D2"), "1800");
        comprueba(api.n38ItemDiccionario("idioma"), "Hizkuntza", api.n38ItemDiccionario("puesto"), "Lanpostua");
        comprueba(api.n38ItemObtenerPersonas("OU1"), "PE2", api.n38ItemObtenerPersonas("OU2"), "PE3");
        comprueba(api.n38ItemObtenerPuestos("OU1"), "PU2", api.n38ItemObtenerPuestos("OU2"), "PU3");
        comprueba(api.n38ItemObtenerEdificios("OU1"), "Sede central",
                  api.n38ItemObtenerEdificios("OU2"), "Almacen");
        // Sin entradas: el aviso del servidor, que no va cifrado, se devuelve tal cual
        assertEquals("W106", codigo(api.n38ItemSeguridad("SEG9")));
    }

    @Test
    public void argumentoNoValido() throws Exception {
        N38API api = new N38API(sesion(1));
        // For "*", the authorization query expects E115; every other query expects E003 for "*",
        // "" or null.
        assertEquals("E115", codigo(api.n38ItemObtenerAutorizacion("*")));
        assertEquals("E003", codigo(api.n38ItemRecursos("")));
        assertEquals("E003", codigo(api.n38ItemSeguridad("*")));
        assertEquals("E003", codigo(api.n38ItemOrganizacion(null)));
        assertEquals("E003", codigo(api.n38ItemGrupoPuestos("*")));
        assertEquals("E003", codigo(api.n38ItemPuestoGrupos(null)));
        assertEquals("E003", codigo(api.n38ItemConfiguracion("")));
        assertEquals("E003", codigo(api.n38ItemDiccionario("*")));
        assertEquals("E003", codigo(api.n38ItemObtenerPersonas("*")));
        assertEquals("E003", codigo(api.n38ItemObtenerPuestos("")));
        assertEquals("E003", codigo(api.n38ItemObtenerEdificios(null)));
    }

    @Test
    public void sesionFallidaDevuelveSuFallo() throws Exception {
        // The changed IP makes server validation fail with W103. The test expects each later query
        // to return that same Document instance.
        N38API api = new N38API(sesion(0).replace("127.0.0.1", "127.0.0.9"));
        Document fallo = api.n38ItemSesion();
        assertEquals("W103", codigo(fallo));
        assertSame(fallo, api.n38ItemRecursos("R1"));
        assertSame(fallo, api.n38ItemSeguridad("SEG1"));
        assertSame(fallo, api.n38ItemObtenerAutorizacion("AUT1"));
    }

    @Test
    public void autorizacionSinPerfilDeLaSesion() throws Exception {
        // S1 holds profiles P1 and P2; going by the test name, AUT2 needs a profile outside them,
        // so the answer is the warning W107.
        assertEquals("W107", codigo(new N38API(sesion(0)).n38ItemObtenerAutorizacion("AUT2")));
    }

    @Test
    public void logDeDepuracion() throws Exception {
        File fichero = new File(Files.createTempDirectory("n38log").toFile(), "n38c.log");
        // ajustes writes a folder with logging on and points n38PathN38c at it, and the test
        // expects N38API to pick it up when constructed.
        ajustes("n38Log=true", "n38FicheroLog=" + fichero.getPath());
        new N38API(sesion(0)).n38ItemRecursos("R1");
        String log = new String(Files.readAllBytes(fichero.toPath()), "UTF-8");
        // Matches the Log layout "%d %-5p [%x] %c - %m%n": level DEBUG, the NDC in brackets as an
        // optional minus and digits, then the logger name.
        assertTrue(log, log.matches("(?s).*DEBUG \\[-?\\d+\\] n38c\\.exe\\.N38API - Constructor de N38API con Documento.*"));
        assertTrue(log, log.contains("Documento devuelto en n38ItemRecursos -> <elementos>"));
    }
}
