/*
 * Checks that settings load from a folder, with the server list split on commas and trimmed, and
 * that a folder without the file gives E115. After each test the classpath settings are loaded
 * again, because the fields and the server table are static and shared with the other test
 * classes.
 */
package n38c.exe;

import static org.junit.Assert.*;

import n38i.exe.N38Constantes;
import n38i.exe.N38Excepcion;

import org.junit.After;
import org.junit.Test;

public class N38ConstantesWLToolkitTest {

    @After
    public void restaurar() throws Exception {
        N38ConstantesWLToolkit.n38PathN38c = null;
        new N38ConstantesWLToolkit(null);
    }

    @Test
    public void cargaLosAjustesDeLaCarpeta() throws Exception {
        // The spaces around the comma are removed by the split, so two bare URLs are expected.
        String carpeta = N38Pruebas.ajustes("n38TipoServicio=XX", "n38Log=true",
                "XX=http://localhost:38038/uno , http://localhost:38038/dos",
                "n38FuncionamientoDistribuido=true").getPath();
        new N38ConstantesWLToolkit(carpeta);
        assertEquals("XX", N38ConstantesWLToolkit.n38TipoServicio);
        assertEquals("true", N38ConstantesWLToolkit.n38Log);
        assertEquals("true", N38Constantes.n38FuncionamientoDistribuido);
        assertArrayEquals(new String[] { "http://localhost:38038/uno", "http://localhost:38038/dos" },
                          N38ConstantesWLToolkit.getItemHashServidores("XX"));
    }

    @Test
    public void ajustesQueNoSePuedenLeer() {
        try {
            // That folder has no n38c.properties, so opening it fails and the constructor throws
            // E115.
            new N38ConstantesWLToolkit("/no/existe");
            fail();
        } catch (N38Excepcion e) {
            assertEquals("E115", e.getCodigo());
        }
    }
}
