/*
 * Loads the library settings from n38c.properties into static fields that other classes read, and
 * keeps one shared table that maps a key to its security-server URLs. The constructor reads from
 * the given folder, or from the copy on the classpath next to this class when the path is null.
 * Each call overwrites every setting field and registers, under the n38TipoServicio value, the
 * comma-separated servers of the property with that name; for example "a , b" gives {"a", "b"}.
 * The table is empty until the constructor or setItemHashServidores fills it.
 */
package n38c.exe;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import n38i.exe.N38Constantes;
import n38i.exe.N38Excepcion;

/**
 * Ajustes de N38API, leidos de n38c.properties, y tabla key -> servidores de seguridad.
 */
public class N38ConstantesWLToolkit {

    public static final String n38NombreFicheroPropiedades = "n38c.properties";
    // Carpeta de los ajustes; sin ella se usan los que van con la libreria
    public static String n38PathN38c = System.getProperty("n38PathN38c");
    public static String n38TipoServicio;
    public static String n38TipoSesion;
    public static String n38Log = "false";
    public static String n38FicheroLog;
    public static String n38PathLogin;
    public static String n38ClaveEncriptado;

    /**
     * Static, so every instance and caller shares it; each single put or get on a Hashtable is
     * synchronized. Entries stay across constructor calls until a key is overwritten.
     */
    private static Hashtable hashServidores = new Hashtable();

    public N38ConstantesWLToolkit(String path) throws N38Excepcion {
        Properties propiedades = new Properties();
        // Any failure to open or load the file is rethrown as E115 with the cause appended to the
        // message. That includes a missing folder file and a null stream from a missing classpath
        // resource.
        try (InputStream in = (path == null)
                ? N38ConstantesWLToolkit.class.getResourceAsStream(n38NombreFicheroPropiedades)
                : new FileInputStream(new File(path, n38NombreFicheroPropiedades))) {
            propiedades.load(in);
        } catch (Exception e) {
            N38Excepcion nEx = new N38Excepcion("E115");
            nEx.setInfo(" No se pueden leer los ajustes: " + e);
            throw nEx;
        }
        // Settings absent from the file become null, except n38Log and
        // n38FuncionamientoDistribuido, which fall back to "false"; values from an earlier call
        // are replaced, not merged.
        n38TipoServicio = propiedades.getProperty("n38TipoServicio");
        n38TipoSesion = propiedades.getProperty("n38TipoSesion");
        n38Log = propiedades.getProperty("n38Log", "false");
        n38FicheroLog = propiedades.getProperty("n38FicheroLog");
        n38PathLogin = propiedades.getProperty("n38PathLogin");
        n38ClaveEncriptado = propiedades.getProperty("n38ClaveEncriptado");
        N38Constantes.n38FuncionamientoDistribuido =
                propiedades.getProperty("n38FuncionamientoDistribuido", "false");
        // Los servidores del tipo de servicio, separados por comas
        setItemHashServidores(n38TipoServicio,
                              propiedades.getProperty(n38TipoServicio).trim().split("\\s*,\\s*"));
    }

    /**
     * True only for keys that the constructor or setItemHashServidores has put.
     */
    public static boolean contieneKEY(String key) {
        return hashServidores.containsKey(key);
    }

    public static void setItemHashServidores(String key, String[] servidores) {
        hashServidores.put(key, servidores);
    }

    /**
     * Null for an unknown key; the array returned is the one stored, so changing its elements
     * changes the table.
     */
    public static String[] getItemHashServidores(String key) {
        return (String[]) hashServidores.get(key);
    }
}
