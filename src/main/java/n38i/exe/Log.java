package n38i.exe;

import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Log de depuracion sobre log4j 1.2: escribe en el fichero dado, con el NDC (%x) en cada linea.
 */
public class Log {

    // nivel 0 debug, 1 info, 2 warn, 3 error
    private static final Level[] NIVELES = { Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR };

    private Logger cat;

    /**
     * Forcing DEBUG means every level passed to getCat is written, whatever the inherited
     * configuration is.
     */
    public Log(String clase, String fichero) throws IOException {
        cat = Logger.getLogger(clase);
        cat.setLevel(Level.DEBUG);
        // Un solo appender por fichero aunque se creen varias instancias
        if (cat.getAppender(fichero) == null) {
            FileAppender appender = new FileAppender(
                    new PatternLayout("%d %-5p [%x] %c - %m%n"), fichero, true);
            appender.setName(fichero);
            cat.addAppender(appender);
        }
    }

    /**
     * nivel must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
     */
    public void getCat(int nivel, String texto) {
        cat.log(NIVELES[nivel], texto);
    }
}
