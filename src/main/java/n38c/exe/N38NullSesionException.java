package n38c.exe;

/**
 * Sesion con algun atributo obligatorio vacio.
 */
public class N38NullSesionException extends Exception {
}
