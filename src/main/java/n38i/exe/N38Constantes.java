package n38i.exe;

/**
 * Constantes comunes. N38ConstantesWLToolkit las rellena al cargar los ajustes.
 */
public class N38Constantes {

    // "true" en distribuida, "false" en monolitica
    public static String n38FuncionamientoDistribuido = "false";
}
