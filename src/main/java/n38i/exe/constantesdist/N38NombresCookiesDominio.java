package n38i.exe.constantesdist;

/**
 * Nombres de las cookies de dominio de la sesion. N38API la implementa; hoy no usa ninguno de sus miembros.
 */
public interface N38NombresCookiesDominio {
}
