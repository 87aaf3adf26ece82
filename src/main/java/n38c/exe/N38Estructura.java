package n38c.exe;

/**
 * Entrada de la estructura organizativa por la que se pregunta: su tipo y su uid.
 */
public class N38Estructura {

    private String tipoEntrada;
    private String uidEntrada;

    /**
     * Both values are stored as given; null is accepted.
     */
    public N38Estructura(String tipoEntrada, String uidEntrada) {
        this.tipoEntrada = tipoEntrada;
        this.uidEntrada = uidEntrada;
    }

    public String getTipoEntrada() {
        return tipoEntrada;
    }

    public String getUidEntrada() {
        return uidEntrada;
    }
}
