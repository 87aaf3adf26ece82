package n38i.exe.constantesdist;

/**
 * Nombres de las funciones del servidor de seguridad. N38API la implementa; hoy no usa ninguno de sus miembros.
 */
public interface N38NombresFunciones {
}
