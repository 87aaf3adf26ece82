package n38i.exe;

/**
 * Parametro ausente o no valido.
 */
public class N38ParameterException extends N38Excepcion {

    /**
     * Uses the same codes as N38Excepcion, so a catch of N38Excepcion also catches this.
     */
    public N38ParameterException(String codigo) {
        super(codigo);
    }
}
