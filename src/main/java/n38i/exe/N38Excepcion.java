package n38i.exe;

/**
 * Excepcion con el codigo del error, aviso o informacion (E115, W009, ...). La informacion
 * adicional se añade al mensaje.
 */
public class N38Excepcion extends Exception {

    private String codigo;
    private String info;

    public N38Excepcion(String codigo) {
        // Until setInfo is called, the message is just the code.
        super(codigo);
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * info is joined with no separator, so it has to begin with its own space, as the settings
     * loader's text does.
     */
    public String getMessage() {
        return (info == null) ? codigo : codigo + info;
    }
}
