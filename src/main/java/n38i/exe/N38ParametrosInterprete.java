package n38i.exe;

import java.util.ArrayList;

/**
 * Peticion al servidor de seguridad: el nombre de la funcion y sus parametros en orden (se
 * admite null).
 */
public class N38ParametrosInterprete {

    private String funcion;
    private ArrayList parametros = new ArrayList();

    public N38ParametrosInterprete(String funcion) {
        this.funcion = funcion;
    }

    /**
     * Order matters: the facade sends the parameters in this order and uses the last one as the
     * server key.
     */
    public void addParametro(String parametro) {
        parametros.add(parametro);
    }

    public String getFuncion() {
        return funcion;
    }

    public ArrayList getParametros() {
        return parametros;
    }
}
