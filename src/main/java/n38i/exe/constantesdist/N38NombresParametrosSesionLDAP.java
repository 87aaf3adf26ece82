package n38i.exe.constantesdist;

/**
 * Nombres de los parametros de sesion del directorio. N38API la implementa; hoy no usa ninguno de sus miembros.
 */
public interface N38NombresParametrosSesionLDAP {
}
