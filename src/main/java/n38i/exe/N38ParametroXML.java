package n38i.exe;

import java.util.ArrayList;

/**
 * Un <parametro> de un documento de sesion: su nombre y sus valores en orden.
 */
public class N38ParametroXML {

    private String nombre;
    private ArrayList valores = new ArrayList();

    public void n38setParametro(String nombre) {
        this.nombre = nombre;
    }

    /**
     * The order of calls is kept; duplicates and null are accepted.
     */
    public void n38addValor(String valor) {
        valores.add(valor);
    }

    public String n38getName() {
        return nombre;
    }

    /**
     * This is the list itself, so any change to it changes this object.
     */
    public ArrayList n38getValores() {
        return valores;
    }
}
