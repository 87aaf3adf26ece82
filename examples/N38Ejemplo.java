/*
 * Ejemplo: construye N38API con la sesion de un fichero XML y pregunta por ella al servidor
 * de seguridad (el README dice como arrancar su sustituto y ejecutar este ejemplo).
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import n38c.exe.N38API;
import n38i.exe.N38DocumentPrinter;

public class N38Ejemplo {

    public static void main(String[] args) throws Exception {
        // args[0] is the path of a session XML file. trim drops surrounding whitespace, such as a
        // trailing newline, before the text is used as the session.
        String sesion = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8").trim();
        N38API api = new N38API(sesion);
        // n38ItemSesion returns every value of one attribute; index 0 is the first.
        System.out.println("cn: " + api.n38ItemSesion("cn")[0]);
        System.out.println("Autorizacion AUT1: "
                           + N38DocumentPrinter.print(api.n38ItemObtenerAutorizacion("AUT1")));
        System.out.println("Recursos R1: " + N38DocumentPrinter.print(api.n38ItemRecursos("R1")));
    }
}
