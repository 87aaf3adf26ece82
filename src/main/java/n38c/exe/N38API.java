/*
 * Wraps one session and the queries made on its behalf. Each constructor takes a session XML
 * string, a parsed Document or an HTTP request, validates it locally or through
 * N38FachadaInterpreteParser, and stores either the parsed session fields or an error document in
 * estado. A session passes when its document holds at least one "elementos" element. The public
 * n38Item* methods add the session uid, request IP, optional signature, session type, domain
 * cookie and key to each request and return the interpreter's response. Once estado is set, the
 * Document-returning queries return it without a request, and n38ItemSesion(String) throws an
 * N38Excepcion built from it. The fields are mutable and overwritten by later calls; documento and
 * key change on almost every call.
 */
package n38c.exe;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;
import java.util.Stack;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import n38i.exe.Log;
import n38i.exe.N38Constantes;
import n38i.exe.N38DocumentPrinter;
import n38i.exe.N38Excepcion;
import n38i.exe.N38FachadaInterpreteParser;
import n38i.exe.N38GeneradorXMLError;
import n38i.exe.N38ManejoXML;
import n38i.exe.N38ParameterException;
import n38i.exe.N38ParametroXML;
import n38i.exe.N38ParametrosInterprete;
import n38i.exe.N38StringToDocument;
import n38i.exe.constantesdist.N38NombresCookiesDominio;
import n38i.exe.constantesdist.N38NombresFunciones;
import n38i.exe.constantesdist.N38NombresParametrosSesionLDAP;

import org.apache.log4j.NDC;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class N38API
    implements N38NombresParametrosSesionLDAP, N38NombresCookiesDominio, N38NombresFunciones {

    /**
     * Replaced by a new facade on every request, so it only holds the one used by the latest call.
     */
    private N38FachadaInterpreteParser interpreteParser = null;
    /**
     * Error or warning document from a failed construction or validation; null means the session
     * is usable. casoSesionErronea and the catch blocks set it; casoSesionValida and insertaBasico
     * clear it.
     */
    private Document estado = null;
    /**
     * Latest document seen: the session document during construction, then each interpreter
     * response. validarSesion and validarSesionGlobal leave their result or error here too.
     */
    private Document documento = null;
    /**
     * Session document returned whole by n38ItemSesion(). casoSesionValida and insertaBasico set
     * it, and validaSesionItemSesion replaces it with a freshly validated response.
     */
    private Document docSesion = null;
    /**
     * TRUE only once initXMLSesion runs, that is through the String and Document constructors. The
     * request constructor sets FALSE, so validaSesionItemSesion never revalidates those instances.
     */
    private Boolean creadoConSesion = Boolean.FALSE;
    /**
     * Set TRUE when validarSesion or validarSesionGlobal gets a response with elementos. Together
     * with the global flag it stops validaSesionItemSesion from validating again.
     */
    private Boolean comprobadoSesionValida = Boolean.FALSE;
    private Boolean comprobadoSesionGlobalValida = Boolean.FALSE;
    /**
     * Read from N38Constantes.n38FuncionamientoDistribuido only by the one-argument String and
     * Document constructors. The two-argument constructors leave it FALSE, so
     * validaSesionItemSesion then takes the validarSesion branch.
     */
    private Boolean distribuido = Boolean.FALSE; //true en distribuida, false en monolitic
    /**
     * Guard for casoSesionValida: TRUE after a complete attribute parse, so repeated calls return
     * at once. Each new validation response resets it to FALSE so the next call parses again.
     */
    private Boolean atributosRefrescados = Boolean.FALSE;
    /**
     * The session attributes that follow are filled by insertaATRIBsesion from the first elemento
     * node, or partly by insertaBasico. n38ItemSesion(String) maps public names onto them.
     */
    private String n38UidSesion;
    private String cn;
    private String n38Organizacion;
    private String ipHostNumber;
    private String ipRequestHostNumber;
    private String n38fhum;
    private String n38sexpiracion;
    private String n38PuestoUid;
    private String n38PersonasUid;
    private String n38valorHash;
    private String n38fechaInicio;
    private String n38reintentosSesion;

    /**
     * Multi-valued attributes keep every value of their parameter in document order. When the
     * parameter is absent they stay null instead of throwing.
     */
    private String[] n38Contexto;
    private String n38fechaCreacion;
    private String n38upExpiracion;
    private String n38fechaLogOff;
    private String n38TipoSesion;
    private String[] n38Perfiles;
    private String n38Firma;
    private String n38Idioma;
    private String n38LoginAsociado;
    private String[] n38RangoIP;
    private String n38Exclusivo;
    private String n38ComportamientoIP;
    private String[] n38UrlsRedireccion;
    private String[] n38ListaGS;
    /**
     * Server list registered with N38ConstantesWLToolkit.setItemHashServidores under a new domain
     * key. When it is null, key falls back to the plain service type.
     */
    private String[] n38ListaCEDE = null;

    private String n38ComportamientoFirma;
    private String n38DominioUid;
    private String n38login;
    private String dni;
    private String[] n38listamsservidores;
    private String n38servidoraudit;
    private String n38certificadopoliticas;
    private String n38subjectcert;
    private String n38oleserver;
    private String n38cadescripciondominio;
    private String n38eudescripciondominio;
    private String n38crearsesionapp;
    private String n38grupoorganicouid;
    private String n38orgunituid;
    private String n38urlfinal;
    /**
     * Sent as the last request parameter. It is n38TipoServicio followed by the domain uid when
     * the toolkit already holds that entry or a CEDE list was just registered for it; otherwise it
     * is n38TipoServicio alone. Example: service type GS and domain D1 give GSD1. Most query
     * methods rebuild it as service type plus domain cookie without that check.
     */
    private String key;
    /**
     * Cookie-side values. cargarCookies fills them from request cookies; the Document paths copy
     * them from the parsed session values. n38DominioUidCookie is the domain parameter of every
     * query.
     */
    private String n38UidSesionCookie;
    private String n38DominioUidCookie;
    private String n38FirmaCookie;

    /**
     * Holds the N38ConstantesWLToolkit built from n38PathN38c when the static service type is
     * unset, blank or GS. The rest of the class reads that class's static fields, not this
     * instance.
     */
    private N38ConstantesWLToolkit constantes;
    /**
     * Created only when n38Log is "true". The logging calls here test n38Log first, so none of
     * them uses it when it is null.
     */
    private Log miLog = null;

    /**
     * Leaves every field at its default. estado stays null, so the query methods skip their error
     * check and build requests from null session fields.
     */
    public N38API() {
    }


    /**
     * Echoes its argument with " ---- PROCESADO" appended, printing the same text to standard
     * output. For example, "a" returns "a ---- PROCESADO". It reads and changes no session state.
     */
    public String metodoPruebaWS(String metodo) {
      System.out.println("N38PAI.metodoPruebaWS () devuelve -> "+metodo+" ---- PROCESADO");
        return metodo+" ---- PROCESADO";
    }



    /**
     * Parses the session XML string and validates it. When n38FuncionamientoDistribuido equals
     * "true" in any case, the global check also runs. Every failure is stored in estado instead of
     * being thrown.
     */
    public N38API(String sesion) {
        // Code for any unexpected failure; only a null argument switches it to E003 before the
        // throw below.
        String error = "E115";
        try {
            // Runs first so miLog and the toolkit configuration exist before initXMLSesion logs
            // and reads them.
            initCtes();
            distribuido = N38Constantes.n38FuncionamientoDistribuido.equalsIgnoreCase("true");
            Document doc = null;
            if (sesion == null) {
                error = "E003";
                // A bare Exception whose only role is to reach the catch, which builds the error
                // document from the code chosen above.
                throw new Exception();
            }
            doc = N38StringToDocument.toDocument(sesion, false);

            // Same as passing distribuido directly. With true the document is checked remotely;
            // with false insertaBasico takes the attributes from the document without a remote
            // call.
            if (distribuido) {
                initXMLSesion(doc, true);
            } else {
                initXMLSesion(doc, false);
            }

        } catch (Exception e) {
            // Constructors never throw. Callers see a failure only through estado, which the query
            // methods check first.
            estado = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                               N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).n38getXMLError(error,
                e);
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the one-argument String constructor, except that the caller decides whether the
     * global check runs and distribuido stays FALSE whatever the configuration says.
     */
    public N38API(String sesion, boolean validarGlobal) {
        String error = "E115";
        try {
            initCtes();
            Document doc = null;
            if (sesion == null) {
                error = "E003";
                throw new Exception();
            }
            doc = N38StringToDocument.toDocument(sesion, false);

            initXMLSesion(doc, validarGlobal);

        } catch (Exception e) {
            estado = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                               N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).n38getXMLError(error,
                e);
            e.printStackTrace();
        }
    }

    /**
     * Takes an already parsed session document. A null one leaves an E003 error document in
     * estado.
     */
    public N38API(Document doc, boolean validarGlobal) {
        String error = "E115";
        try {
            initCtes();
            if (doc == null) {
                error = "E003";
                throw new Exception();
            }

            initXMLSesion(doc, validarGlobal);

        } catch (Exception e) {
            estado = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                               N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).n38getXMLError(error,
                e);
            e.printStackTrace();
        }
    }

    /**
     * Reads the distributed flag only after the null check, so a null document leaves distribuido
     * FALSE and estado holding E003.
     */
    public N38API(Document doc) {
        String error = "E115";
        try {
            initCtes();
            if (doc == null) {
                error = "E003";
                throw new Exception();
            }

            distribuido = N38Constantes.n38FuncionamientoDistribuido.equalsIgnoreCase("true");
            if (distribuido) {
                initXMLSesion(doc, true);
            } else {
                initXMLSesion(doc, false);
            }

        } catch (Exception e) {
            estado = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                               N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).n38getXMLError(error,
                e);
            e.printStackTrace();
        }
    }


    /**
     * Builds N38ConstantesWLToolkit only when none is held yet and the static service type is
     * null, a single space, empty or GS. It then creates the log and sets the NDC context when
     * n38Log is "true". Failures go into estado, which initXMLSesion can later overwrite or clear
     * through insertaBasico or casoSesionValida.
     */
    private void initCtes() {
        try {
            if (constantes == null &&
                (N38ConstantesWLToolkit.n38TipoServicio == null ||
                 N38ConstantesWLToolkit.n38TipoServicio.equals("GS") ||
                 N38ConstantesWLToolkit.n38TipoServicio.equals(" ") ||
                 N38ConstantesWLToolkit.n38TipoServicio.equals("")
                        )) {

                constantes =
                        new N38ConstantesWLToolkit(N38ConstantesWLToolkit.n38PathN38c);
            }

            boolean debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
            if (debugOn) {
                miLog = new Log(this.getClass().getName(),
                                N38ConstantesWLToolkit.n38FicheroLog);
                // Links this instance's log lines to the caller's NDC context, or to a fresh
                // random one.
                cargaStack();
            }
        } catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en el constructor de N38API:" + nEx);
            }
            estado = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                               N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo());
        } catch (Exception e) {
            estado = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                               N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115", e);
            e.printStackTrace();
        }
    }

    /**
     * Validates a supplied session document. The local test looks for elementos; when
     * validarGlobal is true and no earlier check has passed, it also calls validarSesionGlobal and
     * fully parses the result. Otherwise insertaBasico reads only uid, IP, hash, domain and CEDE
     * list. On success the cookie-side fields are copied from the parsed values and key is
     * settled; on failure the failing document becomes estado.
     */
    private void initXMLSesion(Document doc, boolean validarGlobal) {
        boolean debugOn = false;
        // Set before validating, so validaSesionItemSesion can later validate a document-built
        // instance lazily when no check has passed yet.
        this.creadoConSesion = Boolean.TRUE;
        try {

            debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
            if (debugOn) {
                miLog.getCat(0, "Constructor de N38API con Documento");
                miLog.getCat(0,
                             "Documento -> " + N38DocumentPrinter.print(doc, false));
            }



            // Provisional key, replaced below once the domain uid of the session is known.
            key = N38ConstantesWLToolkit.n38TipoServicio;
            this.documento = doc;

            // Only counts elementos elements; no request is sent at this point.
            boolean valida = sesionValida(this.documento);
            // 1. Si intenta inicializar con Sesion erronea
            if (valida == false) {
                if (debugOn) {
                    miLog.getCat(0, "Intenta inicializar con Sesion Erronea");
                }
                casoSesionErronea(this.documento);

            } else {
                // 2. Si la sesion es valida mirar comprobadoSesionValida o Global
                if ((comprobadoSesionValida == false && comprobadoSesionGlobalValida == false) &&
                    validarGlobal) {

                    if (debugOn) {
                        miLog.getCat(0, "this.comprobadoSesionValida -> " +
                                     comprobadoSesionValida);
                        miLog.getCat(0, "this.comprobadoSesionGlobalValida -> " +
                                     comprobadoSesionGlobalValida);
                        miLog.getCat(0,
                                     "validarGlobal -> " + validarGlobal);
                    }

                    // b. Si no se ha comprobado la VALIDEZ GLOBAL hacer la verificacion de sesion
                    valida = sesionValidaGlobal(this.documento);
                    // c. Si la respuesta es correcta se reinicializan atributos
                    if (valida) {
                        // Parses the global validation response, not the document passed in, so
                        // the fields reflect the refreshed session data.
                        this.casoSesionValida(this.documento);
                    }
                } else {
                    // No remote check: the document is trusted and only basic attributes are read.
                    // insertaBasico also clears estado and stores the document in docSesion.
                    this.insertaBasico(this.documento);
                }

                // d1. Si la sesion es valida
                if (valida) {
                    if (debugOn) {
                        miLog.getCat(0, "Sesion Valida");
                    }
                    // This path has no request cookies, so the query-side fields take the document
                    // values. After insertaBasico, n38valorHash is null unless
                    // n38comportamientofirma is "true", and queries then send no signature.
                    n38Firma = n38valorHash;
                    n38DominioUidCookie = n38DominioUid;
                    n38FirmaCookie = n38valorHash;
                    ipRequestHostNumber = ipHostNumber;

                    // Example: service type GS and domain D1 give GSD1. If the toolkit lacks GSD1
                    // and a CEDE list exists, the list is registered under GSD1; without a list,
                    // key falls back to GS.
                    key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUidCookie;
                    if (!N38ConstantesWLToolkit.contieneKEY(key)) {
                        if (n38ListaCEDE != null) {
                            N38ConstantesWLToolkit.setItemHashServidores(key, n38ListaCEDE);
                        } else {
                            key = N38ConstantesWLToolkit.n38TipoServicio;
                        }

                    }


                }
                // Si la sesion es Erronea se registra en el estado de la instancia
                else if (valida == false) {
                    if (debugOn) {
                        miLog.getCat(0, "Sesion Erronea");
                    }
                    casoSesionErronea(this.documento);
                }
            }
        } catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en el constructor de N38API:" + nEx);
            }
            estado = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                               N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo());
        } catch (Exception e) {
            estado = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                               N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115", e);
            e.printStackTrace();
        }
    }

    /**
     * Builds the session from an HTTP request. A Document stored in the request attribute
     * N38SesionXML is reused as is; otherwise the session cookies are validated remotely.
     * creadoConSesion stays FALSE on both paths.
     */
    public N38API(HttpServletRequest req) {
        try {
            creadoConSesion = Boolean.FALSE;
            if (req.getAttribute("N38SesionXML") == null) { // No hay sesion y hay que crearla
              System.out.println("N38API: No hay XML de sesion que reutilizar");

                inicializaN38API(req);

            } else { // Ya hay sesion y se reutiliza
                System.out.println("N38API: hay XML de sesion que reutilizar JARRRRL ENAUER ");
                // The attribute must hold an org.w3c.dom.Document. Any other type fails the cast,
                // and the catch below stores an E115 document.
                this.initXMLSesionReq( (Document) req.getAttribute("N38SesionXML"));
            }
        } catch (Exception e) {
            estado = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                               N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115", e);
            e.printStackTrace();
        }

    }

    /**
     * Handles a session document already attached to the request. It sets up the toolkit and log
     * the way inicializaN38API does. If the document has elementos, it parses all attributes
     * without a remote call and copies domain, signature and IP from them. Unlike the cookie path,
     * ipRequestHostNumber comes from the document, not from getRemoteAddr.
     */
    private void initXMLSesionReq(Document doc) {
        boolean debugOn = false;

        try {
            // Unlike initCtes, this ignores whether constantes is already set and does not test
            // the empty string, so an empty service type does not trigger a toolkit rebuild here.
            if (N38ConstantesWLToolkit.n38TipoServicio == null ||
                N38ConstantesWLToolkit.n38TipoServicio.equals("GS") ||
                N38ConstantesWLToolkit.n38TipoServicio.equals(" ")) {

                constantes =
                        new N38ConstantesWLToolkit(N38ConstantesWLToolkit.n38PathN38c);
            }

            debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
            if (debugOn) {
                miLog = new Log(this.getClass().getName(),
                                N38ConstantesWLToolkit.n38FicheroLog);
                cargaStack();
            }

            if (debugOn) {
                miLog.getCat(0, "Constructor de N38API");
            }
            key = N38ConstantesWLToolkit.n38TipoServicio;
            this.documento = doc;

            if (sesionValida(this.documento)) {
                if (debugOn) {
                    miLog.getCat(0, "Sesion Valida");
                }
                // Full parse of the attributes. A missing single-valued attribute throws E002,
                // which the catch below stores in estado.
                casoSesionValida(this.documento);
                n38Firma = n38valorHash;
                n38DominioUidCookie = n38DominioUid;
                n38FirmaCookie = n38valorHash;

                ipRequestHostNumber = ipHostNumber;
                key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUidCookie;
                if (!N38ConstantesWLToolkit.contieneKEY(key)) {
                    if (n38ListaCEDE != null) {
                        N38ConstantesWLToolkit.setItemHashServidores(key, n38ListaCEDE);
                    } else {
                        key = N38ConstantesWLToolkit.n38TipoServicio;
                    }

                }

            } else {

                if (debugOn) {
                    miLog.getCat(0, "Sesion Erronea");
                }
                casoSesionErronea(this.documento);
            }

        } catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en el constructor de N38API:" + nEx);
            }
            estado = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                               N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo());
        } catch (Exception e) {
            estado = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                               N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115", e);
            e.printStackTrace();
        }
    }

    /**
     * Cookie path. It records the client address, loads the n38UidSesion, n38DominioUid and
     * n38Firma cookies, and asks the interpreter to validate them with n38APISesionValida. A
     * response with elementos is parsed into the fields. A missing uid or domain cookie ends with
     * a W009 error document in estado.
     */
    private void inicializaN38API(HttpServletRequest req) {

        boolean debugOn = false;
        Document params = null;
        // Taken before the try, so it is set even when the toolkit setup fails. validarSesion(req)
        // sends it as the session IP.
        ipRequestHostNumber = req.getRemoteAddr();

        try {

            if (N38ConstantesWLToolkit.n38TipoServicio == null ||
                N38ConstantesWLToolkit.n38TipoServicio.equals("GS") ||
                N38ConstantesWLToolkit.n38TipoServicio.equals(" ")) {

                constantes =
                        new N38ConstantesWLToolkit(N38ConstantesWLToolkit.n38PathN38c);
            }

            debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
            if (debugOn) {
                miLog = new Log(this.getClass().getName(),
                                N38ConstantesWLToolkit.n38FicheroLog);
                cargaStack();
            }

            if (debugOn) {
                miLog.getCat(0, "Constructor de N38API");
            }

            key = N38ConstantesWLToolkit.n38TipoServicio;
            // Besides returning the response, validarSesion(req) fills the cookie fields that the
            // key computation below relies on.
            params = validarSesion(req);

            if (sesionValida(params)) {
                // Forces casoSesionValida to parse this fresh response even if an earlier parse
                // had marked the attributes as refreshed.
                this.atributosRefrescados = Boolean.FALSE;
                if (debugOn) {
                    miLog.getCat(0, "Sesion Valida");
                }
                casoSesionValida(params);
                Cookie[] cookies;
                // The signature comes only from the n38Firma cookie on this path. Without that
                // cookie n38Firma stays null, and every query omits the signature parameter.
                if ( (cookies = req.getCookies()) != null) {
                    for (int i = 0; i < cookies.length; i++) {
                        if (cookies[i].getName().equals("n38Firma")) {
                            n38Firma = cookies[i].getValue();
                        }
                    }
                }
                // n38DominioUidCookie came from cargarCookies, so key uses the cookie domain, not
                // the n38DominioUid parsed from the response.
                key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUidCookie;
                if (!N38ConstantesWLToolkit.contieneKEY(key)) {
                    if (n38ListaCEDE != null) {
                        N38ConstantesWLToolkit.setItemHashServidores(key, n38ListaCEDE);
                    } else {
                        key = N38ConstantesWLToolkit.n38TipoServicio;

                    }

                }

            } else {

                if (debugOn) {
                    miLog.getCat(0, "Sesion Erronea");
                }
                casoSesionErronea(params);
            }
        }
        catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en el constructor de N38API:" + nEx);
            }
            // Unlike the other N38Excepcion handlers here, the exception text is also passed along
            // as a cause.
            estado = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                               N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo(),
                                   new Exception(nEx.toString()));
        } catch (Exception e) {
            estado = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                               N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115", e);
            e.printStackTrace();
        }
    }

    /**
     * Copies the three session cookies into the *Cookie fields by exact, case-sensitive name; if a
     * name repeats, the last one wins. The uid and domain cookies are required and a missing one
     * throws W009. A missing n38Firma cookie leaves n38FirmaCookie as it was, null on a new
     * instance.
     */
    private void cargarCookies(HttpServletRequest req) throws N38Excepcion {
        Cookie[] cookies = null;
        boolean n38UidSesionD = false;
        boolean n38DominioUidD = false;
        boolean n38FirmaD = false;

        cookies = req.getCookies();
        // getCookies returns null when the request carries no cookies. That case skips the loop
        // and reaches the W009 throw.
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equals("n38UidSesion")) {
                    n38UidSesionD = true;
                    n38UidSesionCookie = cookies[i].getValue();
                }
                ;
                if (cookies[i].getName().equals("n38DominioUid")) {
                    n38DominioUidD = true;
                    n38DominioUidCookie = cookies[i].getValue();
                }
                ;
                if (cookies[i].getName().equals("n38Firma")) {
                    n38FirmaD = true;
                    n38FirmaCookie = cookies[i].getValue();
                }
                ;
            }
        }
        if (!n38UidSesionD || !n38DominioUidD) {
            throw new N38Excepcion("W009");
        }
    }

    /**
     * Static check that only reports whether both the n38UidSesion and n38DominioUid cookies are
     * present. It stores nothing and never throws, and it does not require the n38Firma cookie.
     */
    private static boolean checkCookiesLogonAnonimo(HttpServletRequest req) {
        Cookie[] cookies = null;
        boolean n38UidSesionD = false;
        boolean n38DominioUidD = false;
        boolean n38FirmaD = false;

        cookies = req.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equals("n38UidSesion")) {
                    n38UidSesionD = true;
                }
                ;
                if (cookies[i].getName().equals("n38DominioUid")) {
                    n38DominioUidD = true;
                }
                ;
                if (cookies[i].getName().equals("n38Firma")) {
                    n38FirmaD = true;
                }
                ;
            }
        }
        // Example: cookies n38UidSesion and n38Firma alone give false; adding n38DominioUid gives
        // true.
        return (!n38UidSesionD || !n38DominioUidD) ? false : true;

    }

    /**
     * Sends n38APISesionValidaGlobal with the global session uid, trust chain, host IP, session
     * type, domain and key, all read from the given document. If the response has elementos, both
     * validation flags are set and atributosRefrescados is cleared so the next casoSesionValida
     * parses again. Any exception yields an E115 document. The result is stored in documento and
     * returned.
     */
    private Document validarSesionGlobal(Document doc) {
        boolean debugOn = false;
        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0, "Funcion Validar Sesion Global con sesion");
        }
        try {
            N38ManejoXML manejoXML = new N38ManejoXML();

            // get(0) needs each of these single-valued attributes to have a value in the document.
            // If a read fails, the exception is caught below.
            String DomTemp = (String) manejoXML.obtenerAtributoDeXMLSimple(doc,
                    "n38dominiouid").get(0);
            String uidSesionGlobal = (String) manejoXML.obtenerAtributoDeXMLSimple(doc,
                    "n38uidsesionglobal").get(0);
            String hostnumber = (String) manejoXML.obtenerAtributoDeXMLSimple(doc,
                    "iphostnumber").get(0);
            ArrayList AtrCodConf = manejoXML.obtenerAtributoDeXMLSimple(doc,
                    "n38cadenaconfianza");
            // Joins every n38cadenaconfianza value with #. Example: values A, B and C give
            // "A#B#C". With no values cadConf stays null and is sent as such.
            String cadConf = null;
            for (int i = 0; i < AtrCodConf.size(); i++) {
                if (i == 0) {
                    cadConf = (String) AtrCodConf.get(i);
                } else {
                    cadConf = cadConf + "#" + AtrCodConf.get(i);
                }
            }
            // Unlike validarSesion, a missing key is not registered here; it simply falls back to
            // the service type.
            key = N38ConstantesWLToolkit.n38TipoServicio + DomTemp;
            if (!N38ConstantesWLToolkit.contieneKEY(key)) {
                key = N38ConstantesWLToolkit.n38TipoServicio;
            }

            N38ParametrosInterprete parametrosInterprete = new N38ParametrosInterprete(
                    "n38APISesionValidaGlobal");

            // Always six parameters in fixed order. This function has no optional signature slot,
            // unlike n38APISesionValida.
            parametrosInterprete.addParametro(uidSesionGlobal);
            parametrosInterprete.addParametro(cadConf);
            parametrosInterprete.addParametro(hostnumber);
            parametrosInterprete.addParametro(N38ConstantesWLToolkit.n38TipoSesion);
            parametrosInterprete.addParametro(DomTemp);
            parametrosInterprete.addParametro(key);

            interpreteParser = new N38FachadaInterpreteParser();
            documento = interpreteParser.n38Peticion(parametrosInterprete);
            parametrosInterprete = null;

            if (sesionValida(documento)) {
                this.comprobadoSesionGlobalValida = Boolean.TRUE;
                this.comprobadoSesionValida = Boolean.TRUE;
                atributosRefrescados = Boolean.FALSE;

            }

        } catch (Exception nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en validar Sesion:" + nEx);
            }
            // The error document replaces documento, so the returned value and the field both
            // carry the failure.
            documento = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115", nEx);

        }

        return documento;

    } // validarSesionGlobal

    /**
     * Local validation used by validaSesionItemSesion when not distributed. It sends
     * n38APISesionValida with the uid, IP, optional signature, session type, domain and key taken
     * from the document. A response without elementos, or any exception, goes to estado; success
     * sets comprobadoSesionValida and clears atributosRefrescados.
     */
    private Document validarSesion(Document doc) {
        boolean debugOn = false;
        boolean isError = true;

        try {
            debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
            if (debugOn) {
                miLog.getCat(0, "Funcion Validar Sesion con doc sesion");
            }

            N38ManejoXML manejoXML = new N38ManejoXML();
            String uidSesion = (String) manejoXML.obtenerAtributoDeXMLSimple(doc,
                    "n38uidsesion").get(0);

            String hostnumber = (String) manejoXML.obtenerAtributoDeXMLSimple(doc,
                    "iphostnumber").get(0);
            String firma = null;
            // The signature is added only when n38comportamientofirma equals "true" in any case.
            // The request then has six parameters instead of five, which shifts the later ones by
            // one.
            if (( (String) manejoXML.obtenerAtributoDeXMLSimple(doc,
                    "n38comportamientofirma").get(0)).equalsIgnoreCase("true")) {
                firma = (String) manejoXML.obtenerAtributoDeXMLSimple(doc,
                        "n38valorhash").get(0);
            }
            String DomTemp = (String) manejoXML.obtenerAtributoDeXMLSimple(doc,
                    "n38dominiouid").get(0);
            N38ParametrosInterprete parametrosInterprete = null;

            // When the toolkit lacks the key, this variant registers the CEDE list under it, as
            // initXMLSesion does, before falling back to the service type.
            key = N38ConstantesWLToolkit.n38TipoServicio + DomTemp;
            if (!N38ConstantesWLToolkit.contieneKEY(key)) {
                if (n38ListaCEDE != null) {
                    N38ConstantesWLToolkit.setItemHashServidores(key, n38ListaCEDE);
                } else {
                    key = N38ConstantesWLToolkit.n38TipoServicio;

                }

            }

            parametrosInterprete = new N38ParametrosInterprete(
                    "n38APISesionValida");

            parametrosInterprete.addParametro(uidSesion);
            parametrosInterprete.addParametro(hostnumber);
            if (firma != null) {
                parametrosInterprete.addParametro(firma);
            }

            parametrosInterprete.addParametro(N38ConstantesWLToolkit.n38TipoSesion);
            parametrosInterprete.addParametro(DomTemp);
            parametrosInterprete.addParametro(key);

            interpreteParser = new N38FachadaInterpreteParser();
            documento = interpreteParser.n38Peticion(parametrosInterprete);
            parametrosInterprete = null;
            // The same elementos count that sesionValida performs, done inline.
            isError = (documento.getElementsByTagName("elementos").getLength() > 0) ?
                      false : true;
            if (isError) {
                this.casoSesionErronea(documento);
            } else {
                comprobadoSesionValida = Boolean.TRUE;
                atributosRefrescados = Boolean.FALSE;
            }
        } // try
        catch (Exception e) {

            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en validar Sesion:" + e);
                e.printStackTrace();
            }

            // The failure is both stored in estado and returned. The caller's sesionValida test on
            // it therefore fails as well.
            Document doc1 = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                    N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).n38getXMLError("E115", e);
            this.casoSesionErronea(doc1);
            return doc1;
        }
        return documento;
    } // validarSesion

    /**
     * Cookie variant. It loads the cookies, sets key from the domain cookie without registering
     * anything, and sends n38APISesionValida with the cookie uid, the remote address, the
     * signature cookie when present, session type, domain and key. On success it leaves estado
     * alone; the caller decides with sesionValida.
     */
    private Document validarSesion(HttpServletRequest req) {
        boolean debugOn = false;

        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0, "Funcion Validar Sesion con req");
            System.out.println("oo Funcion Validar Sesion con req");
        }
        try {
            N38ParametrosInterprete parametrosInterprete = null;

            // Throws W009 when the uid or domain cookie is missing; the first catch below handles
            // it.
            cargarCookies(req);
            key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUidCookie;
            if (!N38ConstantesWLToolkit.contieneKEY(key)) {
                key = N38ConstantesWLToolkit.n38TipoServicio;
            }

            parametrosInterprete = new N38ParametrosInterprete("n38APISesionValida");

            req.getCookies();
            parametrosInterprete.addParametro(n38UidSesionCookie);
            // inicializaN38API sets ipRequestHostNumber from getRemoteAddr before calling this
            // method.
            parametrosInterprete.addParametro(ipRequestHostNumber);
            if (n38FirmaCookie != null) {
                parametrosInterprete.addParametro(n38FirmaCookie);
            }
            parametrosInterprete.addParametro(N38ConstantesWLToolkit.n38TipoSesion);
            parametrosInterprete.addParametro(n38DominioUidCookie);
            parametrosInterprete.addParametro(key);

            interpreteParser = new N38FachadaInterpreteParser();
            documento = interpreteParser.n38Peticion(parametrosInterprete);
            parametrosInterprete = null;

        } catch (N38Excepcion nEx) {
            // The exception code becomes an error document that is kept in estado and also
            // returned. The caller's sesionValida test then fails and stores it once more.
            this.estado = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                    N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).n38getXMLError(nEx.
                    getCodigo());
            return this.estado;

        } // try
        catch (Exception nEx) {

            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en validar Sesion:" + nEx);
            }

            Document doc1 = (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                    N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).n38getXMLError("E115", nEx);
            this.casoSesionErronea(doc1);
            return doc1;
        }
        return documento;
    } // validarSesion

    // Hereda la pila NDC existente o inicia una nueva con un identificador aleatorio
    public void cargaStack() {
        // cloneStack returns null when the current thread has no NDC stack yet; only then is a
        // random identifier pushed.
        Stack stack = NDC.cloneStack();
        if (stack != null) {
            NDC.inherit(stack);
        } else {
            // Seeded with the current time, so two instances set up in the same millisecond push
            // the same identifier.
            Random r = new Random(System.currentTimeMillis());
            NDC.push(Long.toString(r.nextLong()));
        }
    }

    private NodeList obtenerNodos(Document doc, String nombre) {
        return doc.getElementsByTagName(nombre);
    }


    /**
     * Turns one elemento node into a list of N38ParametroXML, one per child node, in document
     * order. The name is the child's first attribute. Each grandchild adds one value: its first
     * child's node value, or "" if it has no children. Example: a child named cn with
     * grandchildren holding "v1" and nothing gives cn -> ["v1", ""]. Every child must be an
     * element with at least one attribute.
     */
    private ArrayList obtenerParametros(Node item) {
        ArrayList parametros = null;
        int valor = 0;
        int nodo = 0;
        NodeList nodosValor = null;
        Node item2 = null;
        NodeList listaNodos; // Lista de nodos que se van a procesar
        listaNodos = item.getChildNodes(); // Se cogen TODOS los parametros
        int numNodos = listaNodos.getLength(); // Se calculan CUANTOS hay
        parametros = new ArrayList(numNodos); // Se crea un array de tantos elementos como parametros
        // Same as nodo < numNodos; the inner loop uses the same form for values.
        while ( (nodo + 1) <=
               numNodos) { // Se recorre toda la lista mientras la posición <= #nodos
            N38ParametroXML parametro = new N38ParametroXML(); // Se crea un objeto parametro auxiliar
            item2 = listaNodos.item(nodo); // Item2 es el nodo <elemento> con el que se trabajará
            // El nombre del parametro es el primer atributo del nodo
            parametro.n38setParametro( (item2.getAttributes().item(0)).
                               getNodeValue());
            nodosValor = item2.getChildNodes(); // Se crea la lista de hijos
            valor = 0;
            while ( (valor + 1) <=
                   nodosValor.getLength()) { // Se recogen los valores uno por uno; un valor sin hijos se guarda vacío
                item2 = nodosValor.item(valor);
                if (item2.hasChildNodes()) {
                    parametro.n38addValor(item2.getChildNodes().item(0).
                                          getNodeValue());
                } else {
                    parametro.n38addValor("");
                }
                valor++;
            }
            // Adding at index nodo appends, because nodo always equals the current list size at
            // this point.
            parametros.add(nodo, parametro);
            nodo++;
        }
        return parametros;
    }


    /**
     * Session test used throughout: true when at least one elementos element exists anywhere in
     * the document. It does not look for error or warning nodes.
     */
    private boolean sesionValida(Document doc) {
        return doc.getElementsByTagName("elementos").getLength() > 0;
    }

    /**
     * Short-circuits: the remote global check runs only when the document passes the local test.
     * The remote response is also left in documento.
     */
    private boolean sesionValidaGlobal(Document doc) {
        if ( (doc.getElementsByTagName("elementos").getLength() > 0) &&
            (validarSesionGlobal(doc).getElementsByTagName("elementos").
             getLength() > 0)) {
            return true;
        }
        return false;
    }


    /**
     * Stores the failure document. The Document query methods then return it without contacting
     * the interpreter, until casoSesionValida or insertaBasico clears it.
     */
    private void casoSesionErronea(Document doc) {
        estado = doc;
    }

    /**
     * Case-insensitive lookup by parameter name. It returns a new array with all values of the
     * first match, or null when nothing matches. A match with no values gives an empty array, so
     * reading [0] from it throws.
     */
    private String[] encuentraValorParam(ArrayList parametros, String param) {
        N38ParametroXML aux = null;
        String[] valor = null;
        int i = 0;
        while ( (i + 1) <= parametros.size()) {
            aux = (N38ParametroXML) parametros.get(i);
            if (param.equalsIgnoreCase(aux.n38getName())) { // Coge el valor del parametro
                valor = new String[aux.n38getValores().size()];
                for (int j = 0; j < aux.n38getValores().size(); j++) {
                    valor[j] = (String) aux.n38getValores().get(j);
                }
                // Setting i to the list size ends the loop at the first match, so a repeated name
                // yields only its first occurrence.
                i = parametros.size(); //Si se encuentra se cierra el while
            } else {
                i++;
            }
        }
        return valor;
    }


    /**
     * Fills every session field from the parsed parameters, in a fixed order. If a single-valued
     * attribute is absent, [0] on the null result raises NullPointerException. The catch logs
     * lastParameter, which names the missing attribute, and throws N38NullSesionException.
     */
    private void insertaATRIBsesion(ArrayList params) throws
            N38NullSesionException, Exception {
        /* Recoger información temporal */
        String lastParameter = "";
        boolean debugOn = false;

        try {
            debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
            if (debugOn) {
                miLog.getCat(0,
                             "=======================================");
                miLog.getCat(0, "INSERTA ATRIBUTOS DE SESION");
                miLog.getCat(0,
                             "=======================================");
            }


            lastParameter = "n38uidsesion";
            n38UidSesion = encuentraValorParam(params, "n38uidsesion")[0];
            lastParameter = "n38organizacion";
            n38Organizacion = encuentraValorParam(params, "n38organizacion")[0];
            lastParameter = "iphostnumber";
            ipHostNumber = encuentraValorParam(params, "iphostnumber")[0];
            lastParameter = "n38fhum";
            n38fhum = encuentraValorParam(params, "n38fhum")[0];
            lastParameter = "n38sexpiracion";
            n38sexpiracion = encuentraValorParam(params, "n38sexpiracion")[0];
            lastParameter = "n38puestouid";
            n38PuestoUid = encuentraValorParam(params, "n38puestouid")[0];
            lastParameter = "n38personauid";
            n38PersonasUid = encuentraValorParam(params, "n38personauid")[0];
            lastParameter = "n38valorhash";
            n38valorHash = encuentraValorParam(params, "n38valorhash")[0];
            lastParameter = "n38fechainicio";
            n38fechaInicio = encuentraValorParam(params, "n38fechainicio")[0];
            lastParameter = "n38tiposesion";
            n38TipoSesion = encuentraValorParam(params, "n38tiposesion")[0];
            lastParameter = "n38fechalogoff";
            n38fechaLogOff = encuentraValorParam(params, "n38fechalogoff")[0];
            lastParameter = "n38fechacreacion";
            n38fechaCreacion = encuentraValorParam(params, "n38fechacreacion")[0];
            lastParameter = "cn";
            this.cn = encuentraValorParam(params, "cn")[0];
            lastParameter = "n38reintentossesion";
            n38reintentosSesion = encuentraValorParam(params, "n38reintentossesion")[0];
            lastParameter = "n38idioma";
            n38Idioma = encuentraValorParam(params, "n38idioma")[0];
            lastParameter = "n38idcontexto";
            // Multi-valued reads skip [0]. A missing n38idcontexto, n38perfiles, n38rangoip,
            // n38urlsredireccion, n38listaGS, n38listacede or n38listamsservidores leaves the
            // field null instead of throwing.
            n38Contexto = encuentraValorParam(params, "n38idcontexto");
            lastParameter = "n38perfiles";
            n38Perfiles = encuentraValorParam(params, "n38perfiles");
            lastParameter = "n38loginasociado";
            n38LoginAsociado = encuentraValorParam(params, "n38loginasociado")[0];
            lastParameter = "n38rangoip";
            n38RangoIP = encuentraValorParam(params, "n38rangoip");
            lastParameter = "n38exclusivo";
            n38Exclusivo = encuentraValorParam(params, "n38exclusivo")[0];
            lastParameter = "n38comportamientoip";
            n38ComportamientoIP = encuentraValorParam(params, "n38comportamientoip")[0];
            lastParameter = "n38urlsredireccion";
            n38UrlsRedireccion = encuentraValorParam(params, "n38urlsredireccion");
            lastParameter = "n38listaGS";
            n38ListaGS = encuentraValorParam(params, "n38listaGS");
            lastParameter = "n38listacede";
            // This list is what initXMLSesion, initXMLSesionReq and inicializaN38API later
            // register under the domain key when the toolkit lacks it.
            n38ListaCEDE = encuentraValorParam(params, "n38listacede");
            lastParameter = "n38comportamientofirma";
            n38ComportamientoFirma = encuentraValorParam(params, "n38comportamientofirma")[0];
            lastParameter = "n38dominiouid";
            n38DominioUid = encuentraValorParam(params, "n38dominiouid")[0];


            lastParameter = "n38login";
            n38login = encuentraValorParam(params, "n38login")[0];
            lastParameter = "dni";
            dni = encuentraValorParam(params, "dni")[0];
            lastParameter = "n38listamsservidores";
            n38listamsservidores = encuentraValorParam(params, "n38listamsservidores");
            lastParameter = "n38servidoraudit";
            n38servidoraudit = encuentraValorParam(params, "n38servidoraudit")[0];
            lastParameter = "n38certificadopoliticas";
            n38certificadopoliticas = encuentraValorParam(params, "n38certificadopoliticas")[0];
            lastParameter = "n38subjectcert";
            n38subjectcert = encuentraValorParam(params, "n38subjectcert")[0];
            lastParameter = "n38oleserver";
            n38oleserver = encuentraValorParam(params, "n38oleserver")[0];
            lastParameter = "n38cadescripciondominio";
            n38cadescripciondominio = encuentraValorParam(params, "n38cadescripciondominio")[0];
            lastParameter = "n38eudescripciondominio";
            n38eudescripciondominio = encuentraValorParam(params, "n38eudescripciondominio")[0];
            lastParameter = "n38crearsesionapp";
            n38crearsesionapp = encuentraValorParam(params, "n38crearsesionapp")[0];
            lastParameter = "n38grupoorganicouid";
            n38grupoorganicouid = encuentraValorParam(params, "n38grupoorganicouid")[0];
            lastParameter = "n38orgunituid";
            n38orgunituid = encuentraValorParam(params, "n38orgunituid")[0];
            lastParameter = "n38urlfinal";
            n38urlfinal = encuentraValorParam(params, "n38urlfinal")[0];
            lastParameter = "n38upexpiracion";
            n38upExpiracion = encuentraValorParam(params, "n38upexpiracion")[0];


            // This branch only writes log entries; it raises nothing, so the method returns
            // normally whatever these checks find.
            if (n38UidSesion == "" || n38Organizacion == "" || ipHostNumber == "" ||
                n38fhum == "" ||
                n38sexpiracion == "" || n38PuestoUid == "" ||
                n38PersonasUid == "" ||
                n38valorHash == "" || n38fechaInicio == "" ||
                cn == "" || Esvacio(n38Contexto) ||
                n38fechaCreacion == "" || n38upExpiracion == "" ||
                n38TipoSesion == "" || Esvacio(n38Perfiles) ||
                n38reintentosSesion == "" ||
                n38login == "" || dni == "" ||
                Esvacio(n38listamsservidores) ||
                n38servidoraudit == "" ||
                n38certificadopoliticas == "" ||
                n38oleserver == "" ||
                n38cadescripciondominio == "" ||
                n38eudescripciondominio == ""
                || n38crearsesionapp == "" ||
                n38grupoorganicouid == "" ||
                n38urlfinal == "" ||
                n38DominioUid == ""
                ) {
                if (debugOn) {
                    miLog.getCat(3,
                                 "Se debiera arrojar N38NullSesionException en insertaATRIBsesion. Algún atributo está vacío.");
                    miLog.getCat(3,
                                 " Procesando atributo -> " + lastParameter +
                                 "  Se debiera arrojar Exception en insertaATRIBsesion.");
                }
            } // end if vacíos comprobados
        } // end try comprobar si hay atributos NULOS

        catch (Exception nEx) { // Puede arrojarse si algún atributo no se recoge de la sesión
            // Rethrown as N38NullSesionException, so casoSesionValida reports E002 and does not
            // mark the attributes as refreshed.
            if (debugOn) {
                miLog.getCat(3,
                             " Excepción genérica. Ultimo parámetro procesado -> " +
                             lastParameter +
                             "  Se debiera arrojar Exception en insertaATRIBsesion. Exception -> " +
                             nEx.getMessage());
            }
            System.out.println("Excepción genérica. Ultimo parámetro procesado -> " +
                               lastParameter + " " + nEx.getMessage());
            nEx.printStackTrace();
            throw new N38NullSesionException();
        }
    }

    /**
     * Light load for documents trusted without a remote check. It reads the uid, IP, the hash only
     * when n38comportamientofirma is "true", the domain uid and the CEDE list, then settles key,
     * clears estado and keeps the document for n38ItemSesion(). atributosRefrescados stays FALSE,
     * so a later casoSesionValida still does the full parse.
     */
    private void insertaBasico(Document doc) throws N38Excepcion {
        N38ManejoXML manejoXML = new N38ManejoXML();

        n38UidSesion = (String) manejoXML.obtenerAtributoDeXMLSimple(doc,
                "n38uidsesion").get(0);


        ipHostNumber = (String) manejoXML.obtenerAtributoDeXMLSimple(doc,
                "iphostnumber").get(0);
        if (( (String) manejoXML.obtenerAtributoDeXMLSimple(doc,
                "n38comportamientofirma").get(0)).equalsIgnoreCase("true")) {
            n38valorHash = (String) manejoXML.obtenerAtributoDeXMLSimple(doc,
                    "n38valorhash").get(0);
        } else {
            // A null hash makes initXMLSesion copy a null signature into n38Firma, so queries
            // leave the signature out.
            n38valorHash = null;
        }

        n38DominioUid = (String) manejoXML.obtenerAtributoDeXMLSimple(doc,
                "n38dominiouid").get(0);

        ArrayList AtrCEDE = manejoXML.obtenerAtributoDeXMLSimple(doc,
                "n38listacede");
        // When the document has no CEDE values, any earlier n38ListaCEDE is kept.
        if (AtrCEDE != null && AtrCEDE.size() > 0) {
            n38ListaCEDE = new String[AtrCEDE.size()];
            for (int i = 0; i < AtrCEDE.size(); i++) {
                this.n38ListaCEDE[i] = (String) AtrCEDE.get(i);
            }
        }

        key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUid;
        if (!N38ConstantesWLToolkit.contieneKEY(key)) {
            if (n38ListaCEDE != null) {
                N38ConstantesWLToolkit.setItemHashServidores(key, n38ListaCEDE);
            } else {
                key = N38ConstantesWLToolkit.n38TipoServicio;
            }

        }
        this.estado = null;
        this.docSesion = doc;
    }

    /**
     * Parses the first elemento node into the session fields, once per validation, since
     * atributosRefrescados returns early on repeats. N38NullSesionException becomes N38Excepcion
     * E002 and any other failure E115, each with the message appended as info. A document with no
     * elemento node gives a null item, and the parse then fails with E115.
     */
    private void casoSesionValida(Document doc) throws N38Excepcion {
        try {
            if (this.atributosRefrescados) {
                return; // Los atributos de sesión ya se han cargado
            }
            // Only the first elemento node is read; any further ones are ignored.
            ArrayList params = obtenerParametros(obtenerNodos(doc, "elemento").item(0));
            insertaATRIBsesion(params); //Inicializa toda la información accesible en la sesión
            // Se guarda el documento para devolver la sesion completa en n38ItemSesion
            this.docSesion = doc;

            // Set only after insertaATRIBsesion returns, so only when every attribute was read.
            atributosRefrescados = Boolean.TRUE;
            estado = null;
        }
        catch (N38NullSesionException nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "N38NullSesionException en casoSesionValida -> " +
                             nEx.getMessage());
            }
            N38Excepcion nEx2;
            nEx2 = new N38Excepcion("E002");
            nEx2.setInfo(" " + nEx.getMessage());
            throw nEx2;
        } catch (Exception nEx) {
            nEx.printStackTrace();
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Exception en casoSesionValida -> " +
                             nEx.getMessage());
            }
            N38Excepcion nEx2;
            nEx2 = new N38Excepcion("E115");
            nEx2.setInfo(" " + nEx.getMessage());
            throw nEx2;
        }
    }

    ///////////////////////////////
    /// Funciones generalizadas ///
    /////////////////////////////
    public Document n38ItemObtenerAutorizacion(String autorizacion) {
        boolean debugOn = false;

        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0, "Funcion n38ItemObtenerAutorizacion ");
        }

        /* 1. Si la sesión dio error al crearla, devuelve el doc de error */
        if (estado != null) {
            return estado; // Documento ya generado al comprobar la sesión
        }

        /* 2. Proceso normal */
        try {
            // The code here is E115, while the other item queries reject bad arguments with E003.
            if (autorizacion == null || autorizacion.equals("") ||
                autorizacion.equals("*")) {
                throw new N38ParameterException("E115");
            }

            N38ParametrosInterprete parametrosInterprete =
                    new N38ParametrosInterprete("n38ItemObtenerAutorizacion");
            parametrosInterprete.addParametro(n38UidSesion);
            parametrosInterprete.addParametro(ipRequestHostNumber);
            // The signature slot is optional. When n38Firma is null, every later parameter moves
            // up one position.
            if (n38Firma != null) {
                parametrosInterprete.addParametro(n38Firma);
            }
            parametrosInterprete.addParametro(N38ConstantesWLToolkit.n38TipoSesion);
            parametrosInterprete.addParametro(autorizacion);
            parametrosInterprete.addParametro(n38DominioUidCookie);
            parametrosInterprete.addParametro(key);

            interpreteParser = new N38FachadaInterpreteParser();
            documento = interpreteParser.n38Peticion(parametrosInterprete);
            parametrosInterprete = null;
        } catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en n38ItemObtenerAutorizacion" + nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo());
        } catch (Exception nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en n38ItemObtenerAutorizacion" + nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115");
        }
        // Reached only on success, since both catch blocks return. The response is logged and also
        // kept in documento.
        if ( (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true"))) {
            miLog.getCat(0,
                         " Documento devuelto en n38ItemObtenerAutorizacion -> " +
                         N38DocumentPrinter.print(documento));
        }
        return documento;

    } // itemObtenerAutorizacion

    // Valida si la sesion ha sido o no creada con sesionxml utilizando un api distribuido o monolitico
    public void validaSesionItemSesion() {
        boolean debugOn = false;
        boolean sesionValida = false;
        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        // Runs only for document-built instances that have not passed any validation and hold a
        // docSesion. In distributed mode the global check runs only if the document passes
        // locally. Otherwise aux is the document itself, which fails the test again.
        if (creadoConSesion && !comprobadoSesionGlobalValida &&
            !comprobadoSesionValida && docSesion != null) { // Hay que realizar la validación de sesión
            Document aux = null;
            if (distribuido) {
                aux = sesionValida(docSesion) ? validarSesionGlobal(docSesion) : docSesion;
                sesionValida = sesionValida(aux);
            } else {
                aux = validarSesion(docSesion);
                sesionValida = sesionValida(aux);
            }

            if (sesionValida) {
                // The validated response replaces docSesion. The validation reset
                // atributosRefrescados, so the next casoSesionValida parses this response.
                docSesion = aux;
                if (debugOn) {
                    miLog.getCat(0,
                                 "Sesion Valida en n38ItemSesion");
                }
            } else {
                // The failure goes to estado. The validation flags stay FALSE, so a later call
                // tries again.
                casoSesionErronea(aux);
                if (debugOn) {
                    miLog.getCat(0,
                                 "Sesion No Valida en n38ItemSesion");
                }
            }
        } else {
            if (debugOn) {
                miLog.getCat(0,
                             "Sesion previamente validada en n38ItemSesion");
            }
        }
    }


    /**
     * Returns the whole session document: an existing error first, then any error from the lazy
     * validation, else docSesion, or an E115 document when none is held. It does not call
     * casoSesionValida, so the individual fields may still be unparsed afterwards.
     */
    public Document n38ItemSesion() {
        if (estado != null) {
            return estado;
        }
        boolean debugOn = false;


        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0, "oo n38ItemSesion");
        }


        // Validar un objetoAPI que ha sido creado con sesionXML utilziando un API distribuido - obtiene datos de sesion completos
        validaSesionItemSesion();
        // Checked again because validaSesionItemSesion may have just stored a failure.
        if (estado != null) {
            return estado;
        }


        try { // Reutiliza el documento de sesión validado que le ha sido pasado en el constructor o generado en la validación

            if(docSesion != null) { // Retornamos datos de la sesion
              if(debugOn) {
                  miLog.getCat(0,
                               " Documento en n38ItemSesion -> " +
                               N38DocumentPrinter.print(docSesion));
              }
              return docSesion;
            } else {
              return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                               N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                        n38getXMLError("E115", new Exception(" Documento en n38ItemSesion -> NULO"));

            }
        } catch (Exception e) {
            if (debugOn) {
                miLog.getCat(3,
                             "Exception en n38ItemSesion -> " + e);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115", new Exception("Excepción Genérica en n38ItemSesion"));
        }


    }


    // Metodo devuelve un parametro  o un conjunto de ellos de la sesion
    public String[] n38ItemSesion(String tipo) throws N38ParameterException,
            N38Excepcion {
        boolean debugOn = false;
        String[] param = null;

        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0,
                         "Funcion n38ItemSesion (id) - " + tipo);
        }

        // Validar un objetoAPI que ha sido creado con sesionXML utilziando un API distribuido
        validaSesionItemSesion();
        if (debugOn) {
            miLog.getCat(0,
                         "despues validaSesionItemSesion Funcion n38ItemSesion (id) - " +
                         tipo);
        }

        // Control de errores en sesion
        if (estado != null) {
            org.w3c.dom.NodeList nl = null;
            // The precedence is error, then warning, then informacion. The code is the first
            // attribute of the first matching node, or E115 when there is none.
            if (estado.getElementsByTagName("error").getLength() > 0) {
                nl = estado.getElementsByTagName("error");
            } else if (estado.getElementsByTagName("warning").getLength() > 0) {
                nl = estado.getElementsByTagName("warning");
            } else if (estado.getElementsByTagName("informacion").getLength() >
                       0) {
                nl = estado.getElementsByTagName("informacion");
            }
            // Example: if the first error node's first attribute holds W009, the method throws
            // N38Excepcion W009.
            String cod = (nl == null) ? "E115" : nl.item(0).getAttributes().item(0).getNodeValue();
            if (debugOn)
                miLog.getCat(0, "En n38ItemSesion estado != null -> " + cod);
            throw new N38Excepcion(cod);
        }

        /* 2. Proceso normal */
        casoSesionValida(docSesion);

        /* 3. Comprobación existencia parámetro y devolución valor */
        param = null; // array que se devolverá en el método
        // Single values pass through this one-element array; list attributes are assigned to param
        // directly.
        String[] valorUnico = { "" };

        if (tipo == null || tipo.equals("")) { // no se admite null o vacío
            throw new N38ParameterException("E003");
        } else {
            // The names are tested in sequence without else, but all of them differ even ignoring
            // case, so at most one branch applies.
            if (tipo.equalsIgnoreCase("n38UidSesion")) {
                valorUnico[0] = n38UidSesion;
            }
            if (tipo.equalsIgnoreCase("n38DominioUid")) {
                valorUnico[0] = n38DominioUid;
            }
            if (tipo.equalsIgnoreCase("n38PuestoUid")) {
                valorUnico[0] = n38PuestoUid;
            }
            // The public name n38uidOrg maps onto the n38Organizacion field.
            if (tipo.equalsIgnoreCase("n38uidOrg")) {
                valorUnico[0] = n38Organizacion;
            }
            if (tipo.equalsIgnoreCase("iphostnumber")) {
                valorUnico[0] = ipHostNumber;
            }
            // Returns the signature sent with queries, taken from the cookie or the document, not
            // the parsed n38valorhash value.
            if (tipo.equalsIgnoreCase("n38Firma")) {
                valorUnico[0] = n38Firma;
            }
            if (tipo.equalsIgnoreCase("n38reintentosSesion")) {
                valorUnico[0] = n38reintentosSesion;
            }
            if (tipo.equalsIgnoreCase("n38fhum")) {
                valorUnico[0] = n38fhum;
            }
            if (tipo.equalsIgnoreCase("n38sexpiracion")) {
                valorUnico[0] = n38sexpiracion;
            }
            if (tipo.equalsIgnoreCase("n38PersonasUid")) {
                valorUnico[0] = n38PersonasUid;
            }
            if (tipo.equalsIgnoreCase("n38valorHash")) {
                valorUnico[0] = n38valorHash;
            }
            if (tipo.equalsIgnoreCase("n38fechaInicio")) {
                valorUnico[0] = n38fechaInicio;
            }
            if (tipo.equalsIgnoreCase("cn")) {
                valorUnico[0] = cn;
            }
            if (tipo.equalsIgnoreCase("n38fechaCreacion")) {
                valorUnico[0] = n38fechaCreacion;
            }
            if (tipo.equalsIgnoreCase("n38upExpiracion")) {
                valorUnico[0] = n38upExpiracion;
            }
            if (tipo.equalsIgnoreCase("n38fechaLogOff")) {
                valorUnico[0] = n38fechaLogOff;
            }
            if (tipo.equalsIgnoreCase("n38TipoSesion")) {
                valorUnico[0] = n38TipoSesion;
            }
            if (tipo.equalsIgnoreCase("n38Idioma")) {
                valorUnico[0] = n38Idioma;
            }
            // List attributes return the stored array itself, so changes by the caller reach the
            // instance fields.
            if (tipo.equalsIgnoreCase("n38Perfiles")) {
                param = n38Perfiles;
            }
            if (tipo.equalsIgnoreCase("n38idContexto")) {
                param = n38Contexto;
            }
            if (tipo.equalsIgnoreCase("n38login")) {
                valorUnico[0] = n38login;
            }
            if (tipo.equalsIgnoreCase("dni")) {
                valorUnico[0] = dni;
            }
            if (tipo.equalsIgnoreCase("n38listamsservidores")) {
                param = n38listamsservidores;
            }
            if (tipo.equalsIgnoreCase("n38servidoraudit")) {
                valorUnico[0] = n38servidoraudit;
            }
            if (tipo.equalsIgnoreCase("n38certificadopoliticas")) {
                valorUnico[0] = n38certificadopoliticas;
            }
            if (tipo.equalsIgnoreCase("n38subjectcert")) {
                valorUnico[0] = n38subjectcert;
            }
            if (tipo.equalsIgnoreCase("n38oleserver")) {
                valorUnico[0] = n38oleserver;
            }
            if (tipo.equalsIgnoreCase("n38cadescripciondominio")) {
                valorUnico[0] = n38cadescripciondominio;
            }
            if (tipo.equalsIgnoreCase("n38eudescripciondominio")) {
                valorUnico[0] = n38eudescripciondominio;
            }
            if (tipo.equalsIgnoreCase("n38crearsesionapp")) {
                valorUnico[0] = n38crearsesionapp;
            }
            if (tipo.equalsIgnoreCase("n38grupoorganicouid")) {
                valorUnico[0] = n38grupoorganicouid;
            }
            if (tipo.equalsIgnoreCase("n38orgunituid")) {
                valorUnico[0] = n38orgunituid;
            }
            if (tipo.equalsIgnoreCase("n38urlfinal")) {
                valorUnico[0] = n38urlfinal;
            }

            /* Si no se encuentra el parámetro pedido */
            if (param == null && (valorUnico == null ||
                                  valorUnico[0] == null ||
                                  valorUnico[0].equals(""))) {
                N38ParameterException nEx = new N38ParameterException("E003");
                nEx.setInfo("Excepcion al recoger el parámetro -> " + tipo);
                throw nEx;
            }

            // A non-empty single value replaces param. Since the names differ, param was still
            // null whenever this applies.
            if (valorUnico[0] != null && !valorUnico[0].equals("")) {
                param = valorUnico;
            }
        } // else
        return param;
    }

    /**
     * Resource query for id, using the shared request layout: uid, IP, optional signature, session
     * type, id, domain cookie and key. N38Excepcion failures become error documents from their
     * code. Other exceptions give an E115 document that carries the exception.
     */
    public Document n38ItemRecursos(String id) {
        boolean debugOn = false;

        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0, "Funcion n38ItemRecursos");
        }


        /* 1. Si la sesión dio error al crearla, devuelve el doc de error */
        if (estado != null) {
            return estado; // Documento ya generado
        }

        /* 2. Proceso normal */
        try {
            // Rebuilt without the contieneKEY fallback used during construction, so here it is
            // always the service type followed by the domain cookie. The query methods below do
            // the same.
            key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUidCookie;
            if (id == null || id.equals("") || id.equals("")) {
                throw new N38ParameterException("E003");
            }

            N38ParametrosInterprete parametrosInterprete =
                    new N38ParametrosInterprete("n38ItemRecursos");
            parametrosInterprete.addParametro(n38UidSesion);
            parametrosInterprete.addParametro(ipRequestHostNumber);
            if (n38Firma != null) {
                parametrosInterprete.addParametro(n38Firma);
            }
            parametrosInterprete.addParametro(N38ConstantesWLToolkit.n38TipoSesion);
            parametrosInterprete.addParametro(id);
            parametrosInterprete.addParametro(n38DominioUidCookie);
            parametrosInterprete.addParametro(key);

            interpreteParser = new N38FachadaInterpreteParser();
            documento = interpreteParser.n38Peticion(parametrosInterprete);
            parametrosInterprete = null;
        } catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemRecursos:" + nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo());
        } catch (Exception nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemRecursos:" + nEx);
            }
            nEx.printStackTrace();
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115", nEx);
        }

        if ( (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true"))) {
            miLog.getCat(0,
                         " Documento devuelto en n38ItemRecursos -> " +
                         N38DocumentPrinter.print(documento));
        }
        return documento;

    }

    /**
     * Security query. It sends the shared request layout, then passes the response through
     * N38EncryptedDocument.n38ParsearEncriptado and returns that result. The raw response stays in
     * documento.
     */
    public Document n38ItemSeguridad(String id) {
        boolean debugOn = false;
        Document retorno = null;

        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0, "Funcion n38ItemSeguridad");
        }

        /* 1. Si la sesión dio error al crearla, devuelve el doc de error */
        if (estado != null) {
            return estado;
        }

        /* 2. Proceso normal */
        try {
            key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUidCookie;
            if (id == null || id.equals("") || id.equals("*")) {
                throw new N38ParameterException("E003");
            }

            interpreteParser = new N38FachadaInterpreteParser();
            N38ParametrosInterprete parametrosInterprete =
                    new N38ParametrosInterprete("n38ItemSeguridad");
            parametrosInterprete.addParametro(n38UidSesion);
            parametrosInterprete.addParametro(ipRequestHostNumber);
            if (n38Firma != null) {
                parametrosInterprete.addParametro(n38Firma);
            }
            parametrosInterprete.addParametro(N38ConstantesWLToolkit.n38TipoSesion);
            parametrosInterprete.addParametro(id);
            parametrosInterprete.addParametro(n38DominioUidCookie);
            parametrosInterprete.addParametro(key);

            documento = interpreteParser.n38Peticion(parametrosInterprete);
            parametrosInterprete = null;
            // No other query post-processes its response. A failure here is handled by the same
            // catches as the request.
            N38EncryptedDocument parserEncriptado = new N38EncryptedDocument();
            retorno = parserEncriptado.n38ParsearEncriptado(documento);

            if ( (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true"))) {
                miLog.getCat(0,
                             " Documento devuelto en n38ItemSeguridad -> " +
                             N38DocumentPrinter.print(retorno));
            }
        } // try
        catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemSeguridad:" + nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo());
        }

        catch (Exception nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemSeguridad:" + nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115");
        }

        return retorno;
    }

    /**
     * Organization query driven by an N38Estructura. Its entry type and entry uid fill two slots,
     * in that order, so the request has one parameter more than the single-argument queries.
     */
    public Document n38ItemOrganizacion(N38Estructura obj) {
        boolean debugOn = false;

        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0, "Funcion n38ItemOrganizacion");
        }

        /* 1. Si la sesión dio error al crearla, devuelve el doc de error */
        if (estado != null) {
            return estado; // Documento ya generado
        }

        /* 2. Proceso normal */
        try {
            key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUidCookie;

            if (obj == null || obj.equals("*")) {
                throw new N38ParameterException("E003");
            }

            interpreteParser = new N38FachadaInterpreteParser();
            N38ParametrosInterprete parametrosInterprete =
                    new N38ParametrosInterprete("n38ItemOrganizacion");
            parametrosInterprete.addParametro(n38UidSesion);
            parametrosInterprete.addParametro(ipRequestHostNumber);
            if (n38Firma != null) {
                parametrosInterprete.addParametro(n38Firma);
            }
            parametrosInterprete.addParametro(N38ConstantesWLToolkit.n38TipoSesion);
            parametrosInterprete.addParametro(obj.getTipoEntrada());
            parametrosInterprete.addParametro(obj.getUidEntrada());
            parametrosInterprete.addParametro(n38DominioUidCookie);
            parametrosInterprete.addParametro(key);

            documento = interpreteParser.n38Peticion(parametrosInterprete);
            parametrosInterprete = null;
        } // try
        catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemOrganizacion:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo());
        }


        catch (Exception nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemOrganizacion:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115");
        }

        if ( (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true"))) {
            miLog.getCat(0,
                         " Documento devuelto en n38ItemOrganizacion -> " +
                         N38DocumentPrinter.print(documento));
        }
        return documento;

    }

    /**
     * Sends one identifier with the shared request layout under the n38ItemGrupoPuestos function
     * name. Null, empty and "*" are rejected with E003 before any request.
     */
    public Document n38ItemGrupoPuestos(String obj) {
        boolean debugOn = false;

        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0, "Funcion n38ItemGrupoPuestos");
        }
        /* 1. Si la sesión dio error al crearla, devuelve el doc de error */
        if (estado != null) {
            return estado; // Documento ya generado
        }

        /* 2. Proceso normal */
        try {
            key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUidCookie;
            if (obj == null || obj.equals("") || obj.equals("*")) {
                throw new N38ParameterException("E003");
            }

            interpreteParser = new N38FachadaInterpreteParser();
            N38ParametrosInterprete parametrosInterprete =
                    new N38ParametrosInterprete("n38ItemGrupoPuestos");
            parametrosInterprete.addParametro(n38UidSesion);
            parametrosInterprete.addParametro(ipRequestHostNumber);
            if (n38Firma != null) {
                parametrosInterprete.addParametro(n38Firma);
            }
            parametrosInterprete.addParametro(N38ConstantesWLToolkit.n38TipoSesion);
            parametrosInterprete.addParametro(obj);
            parametrosInterprete.addParametro(n38DominioUidCookie);
            parametrosInterprete.addParametro(key);

            documento = interpreteParser.n38Peticion(parametrosInterprete);
            parametrosInterprete = null;
        } // try
        catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemGrupoPuestos:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo());
        }

        catch (Exception nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemGrupoPuestos:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115");
        }

        if ( (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true"))) {
            miLog.getCat(0,
                         " Documento devuelto en n38ItemGrupoPuestos -> " +
                         N38DocumentPrinter.print(documento));
        }
        return documento;

    }

    /**
     * Builds the same request as n38ItemGrupoPuestos; only the function name n38ItemPuestoGrupos
     * tells the two apart.
     */
    public Document n38ItemPuestoGrupos(String obj) {
        boolean debugOn = false;

        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0, "Funcion n38ItemPuestoGrupos");
        }

        /* 1. Si la sesión dio error al crearla, devuelve el doc de error */
        if (estado != null) {
            return estado; // Documento ya generado
        }

        /* 2. Proceso normal */
        try {
            key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUidCookie;
            if (obj == null || obj.equals("") || obj.equals("*")) {
                throw new N38ParameterException("E003");
            }

            interpreteParser = new N38FachadaInterpreteParser();
            N38ParametrosInterprete parametrosInterprete =
                    new N38ParametrosInterprete("n38ItemPuestoGrupos");
            parametrosInterprete.addParametro(n38UidSesion);
            parametrosInterprete.addParametro(ipRequestHostNumber);
            if (n38Firma != null) {
                parametrosInterprete.addParametro(n38Firma);
            }
            parametrosInterprete.addParametro(N38ConstantesWLToolkit.n38TipoSesion);
            parametrosInterprete.addParametro(obj);
            parametrosInterprete.addParametro(n38DominioUidCookie);
            parametrosInterprete.addParametro(key);

            documento = interpreteParser.n38Peticion(parametrosInterprete);
            parametrosInterprete = null;
        } // try
        catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemPuestoGrupos:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo());
        }

        catch (Exception nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemPuestoGrupos:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115");
        }

        if ( (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true"))) {
            miLog.getCat(0,
                         " Documento devuelto en n38ItemPuestoGrupos -> " +
                         N38DocumentPrinter.print(documento));
        }
        return documento;

    }

    /**
     * Configuration query for a domain named by the caller. The session's domain cookie is still
     * sent separately, two slots later.
     */
    public Document n38ItemConfiguracion(String dominio) {
        boolean debugOn = false;

        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0, "Funcion n38ItemConfiguracion");
        }

        /* 1. Si la sesión dio error al crearla, devuelve el doc de error */
        if (estado != null) {
            return estado; // Documento ya generado
        }

        /* 2. Proceso normal */
        try {
            key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUidCookie;
            if (dominio == null || dominio.equals("") || dominio.equals("*")) { // En este caso no admite ni null ni vacío
                throw new N38ParameterException("E003");
            }

            interpreteParser = new N38FachadaInterpreteParser();
            N38ParametrosInterprete parametrosInterprete =
                    new N38ParametrosInterprete("n38ItemConfiguracion");
            parametrosInterprete.addParametro(n38UidSesion);
            parametrosInterprete.addParametro(ipRequestHostNumber);
            if (n38Firma != null) {
                parametrosInterprete.addParametro(n38Firma);
            }
            parametrosInterprete.addParametro(N38ConstantesWLToolkit.n38TipoSesion);
            parametrosInterprete.addParametro(dominio);
            parametrosInterprete.addParametro(n38DominioUidCookie);
            parametrosInterprete.addParametro(key);

            documento = interpreteParser.n38Peticion(parametrosInterprete);
            parametrosInterprete = null;

        } // try
        catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemConfiguracion:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo());
        }


        catch (Exception nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemConfiguracion:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115");
        }
        if ( (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true"))) {
            miLog.getCat(0,
                         " Documento devuelto en n38ItemConfiguracion -> " +
                         N38DocumentPrinter.print(documento));
        }
        return documento;

    }

    /**
     * Dictionary query with one argument, following the same layout and error handling as the
     * other single-argument queries. Unexpected exceptions give an E115 document without a cause.
     */
    public Document n38ItemDiccionario(String parametro) {
        boolean debugOn = false;

        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0, "Funcion n38ItemDiccionario");
        }

        /* 1. Si la sesión dio error al crearla, devuelve el doc de error */
        if (estado != null) {
            return estado; // Documento ya generado
        }

        /* 2. Proceso normal */
        try {
            key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUidCookie;
            if (parametro == null || parametro.equals("") ||
                parametro.equals("*")) { // En este caso no admite ni null ni vacío
                throw new N38ParameterException("E003");
            }

            interpreteParser = new N38FachadaInterpreteParser();
            N38ParametrosInterprete parametrosInterprete =
                    new N38ParametrosInterprete("n38ItemDiccionario");
            parametrosInterprete.addParametro(n38UidSesion);
            parametrosInterprete.addParametro(ipRequestHostNumber);
            if (n38Firma != null) {
                parametrosInterprete.addParametro(n38Firma);
            }
            parametrosInterprete.addParametro(N38ConstantesWLToolkit.n38TipoSesion);
            parametrosInterprete.addParametro(parametro);
            parametrosInterprete.addParametro(n38DominioUidCookie);
            parametrosInterprete.addParametro(key);

            documento = interpreteParser.n38Peticion(parametrosInterprete);
            parametrosInterprete = null;
        } // try
        catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemDiccionario:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo());
        }


        catch (Exception nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemDiccionario:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115");
        }
        if ( (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true"))) {
            miLog.getCat(0,
                         " Documento devuelto en n38ItemDiccionario -> " +
                         N38DocumentPrinter.print(documento));
        }
        return documento;
    }


    /**
     * Sends amb under n38ItemObtenerPersonas. n38ItemObtenerPuestos and n38ItemObtenerEdificios
     * build the identical request under their own function names.
     */
    public Document n38ItemObtenerPersonas(String amb) {
        boolean debugOn = false;

        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0, "Funcion n38ItemObtenerPersonas");
        }

        /* 1. Si la sesión dio error al crearla, devuelve el doc de error */
        if (estado != null) {
            return estado; // Documento ya generado
        }

        /* 2. Proceso normal */
        try {
            key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUidCookie;
            if (amb == null || amb.equals("") || amb.equals("*")) {
                throw new N38ParameterException("E003");
            }

            interpreteParser = new N38FachadaInterpreteParser();
            N38ParametrosInterprete parametrosInterprete =
                    new N38ParametrosInterprete("n38ItemObtenerPersonas");
            parametrosInterprete.addParametro(n38UidSesion);
            parametrosInterprete.addParametro(ipRequestHostNumber);
            if (n38Firma != null) {
                parametrosInterprete.addParametro(n38Firma);
            }
            parametrosInterprete.addParametro(N38ConstantesWLToolkit.n38TipoSesion);
            parametrosInterprete.addParametro(amb);
            parametrosInterprete.addParametro(n38DominioUidCookie);
            parametrosInterprete.addParametro(key);

            documento = interpreteParser.n38Peticion(parametrosInterprete);
            parametrosInterprete = null;
        } // try
        catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemObtenerPersonas:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo());
        }


        catch (Exception nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemObtenerPersonas:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115");
        }
        if ( (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true"))) {
            miLog.getCat(0,
                         " Documento devuelto en n38ItemObtenerPersonas -> " +
                         N38DocumentPrinter.print(documento));
        }
        return documento;

    }

    /**
     * True when the array is null or any element equals "". An empty array gives false. Example:
     * {"a", ""} gives true and {"a", "b"} gives false.
     */
    private boolean Esvacio(String[] s) {
        if (s == null) {
            return true;
        }
        boolean encontrado = false;
        for (int i = 0; i < s.length; i++) {
            if (s[i].equals("")) {
                encontrado = true;
                // Moving i past the end stops the scan at the first empty value.
                i = s.length; // Sale del bucle
            }
        }
        return encontrado;
    }

    /**
     * Same flow as n38ItemObtenerPersonas under the n38ItemObtenerPuestos function name. Responses
     * and failures both come back as documents.
     */
    public Document n38ItemObtenerPuestos(String amb) {
        boolean debugOn = false;

        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0, "Funcion n38ItemObtenerPuestos:");
        }

        /* 1. Si la sesión dio error al crearla, devuelve el doc de error */
        if (estado != null) {
            return estado; // Documento ya generado
        }

        /* 2. Proceso normal */
        try {
            key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUidCookie;
            if (amb == null || amb.equals("") || amb.equals("*")) {
                throw new N38ParameterException("E003");
            }

            interpreteParser = new N38FachadaInterpreteParser();
            N38ParametrosInterprete parametrosInterprete =
                    new N38ParametrosInterprete("n38ItemObtenerPuestos");
            parametrosInterprete.addParametro(n38UidSesion);
            parametrosInterprete.addParametro(ipRequestHostNumber);
            if (n38Firma != null) {
                parametrosInterprete.addParametro(n38Firma);
            }
            parametrosInterprete.addParametro(N38ConstantesWLToolkit.n38TipoSesion);
            parametrosInterprete.addParametro(amb);
            parametrosInterprete.addParametro(n38DominioUidCookie);
            parametrosInterprete.addParametro(key);

            documento = interpreteParser.n38Peticion(parametrosInterprete);
            parametrosInterprete = null;
        } // try
        catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemObtenerPuestos:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo());
        }


        catch (Exception nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemObtenerPuestos:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115");
        }
        if ( (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true"))) {
            miLog.getCat(0,
                         " Documento devuelto en n38ItemObtenerPuestos -> " +
                         N38DocumentPrinter.print(documento));
        }
        return documento;

    }

    /**
     * Same flow as n38ItemObtenerPersonas under the n38ItemObtenerEdificios function name, with
     * the same E003 rejection of null, empty and "*".
     */
    public Document n38ItemObtenerEdificios(String amb) {
        boolean debugOn = false;

        debugOn = N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true");
        if (debugOn) {
            miLog.getCat(0, "Funcion n38ItemObtenerEdificios");
        }

        /* 1. Si la sesión dio error al crearla, devuelve el doc de error */
        if (estado != null) {
            return estado; // Documento ya generado
        }

        /* 2. Proceso normal */
        try {
            key = N38ConstantesWLToolkit.n38TipoServicio + n38DominioUidCookie;
            if (amb == null || amb.equals("") || amb.equals("*")) {
                throw new N38ParameterException("E003");
            }

            interpreteParser = new N38FachadaInterpreteParser();
            N38ParametrosInterprete parametrosInterprete =
                    new N38ParametrosInterprete("n38ItemObtenerEdificios");
            parametrosInterprete.addParametro(n38UidSesion);
            parametrosInterprete.addParametro(ipRequestHostNumber);
            if (n38Firma != null) {
                parametrosInterprete.addParametro(n38Firma);
            }
            parametrosInterprete.addParametro(N38ConstantesWLToolkit.n38TipoSesion);
            parametrosInterprete.addParametro(amb);
            parametrosInterprete.addParametro(n38DominioUidCookie);
            parametrosInterprete.addParametro(key);

            documento = interpreteParser.n38Peticion(parametrosInterprete);
            parametrosInterprete = null;
        } // try
        catch (N38Excepcion nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemObtenerEdificios:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError(nEx.getCodigo());
        }


        catch (Exception nEx) {
            if (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true")) {
                miLog.getCat(3,
                             "Excepcion en la funcion n38ItemObtenerEdificios:" +
                             nEx);
            }
            return (new N38GeneradorXMLError("n38c.exe.N38ConstantesWLToolkit",
                                             N38ConstantesWLToolkit.n38NombreFicheroPropiedades, 0)).
                    n38getXMLError("E115");
        }
        if ( (N38ConstantesWLToolkit.n38Log.equalsIgnoreCase("true"))) {
            miLog.getCat(0,
                         " Documento devuelto en n38ItemObtenerEdificios -> " +
                         N38DocumentPrinter.print(documento));
        }
        return documento;

    }

    /**
     * Static entry point. If the request lacks the uid or domain cookie, it redirects to
     * n38PathLogin with Anonimo set to the current URL plus the request parameters, and returns
     * null. Otherwise it returns an N38API built from the request. A failed redirect throws
     * N38Excepcion E115.
     */
    public static N38API n38LogonAnonimo(HttpServletRequest req,
                                         HttpServletResponse res) throws
            N38Excepcion {
        N38API api = null;


        if (N38ConstantesWLToolkit.n38TipoServicio == null ||
            N38ConstantesWLToolkit.n38TipoServicio.equals("GS") ||
            N38ConstantesWLToolkit.n38TipoServicio.equals(" ")) {

            // The new instance is discarded, so only what its constructor does takes effect.
            new N38ConstantesWLToolkit(N38ConstantesWLToolkit.n38PathN38c);
        }

        if (checkCookiesLogonAnonimo(req) == false) {
            try {

                StringBuffer parametros = null;
                // Rebuilds the query string. The first parameter follows "?", the rest are joined
                // with "&", each written as name=value with the first value of a name. Example:
                // a=1 and b=2 give "?a=1&b=2". With no parameters the suffix is just "?".
                Enumeration enumParams = req.getParameterNames();
                if (enumParams != null) {
                    parametros = new StringBuffer();
                    String auxParam = null;
                    String valorParam = null;
                    parametros.append("?");
                    while (enumParams.hasMoreElements()) {
                        // A length above 1 means something already follows the leading "?".
                        if (parametros.length() > 1) {
                            parametros.append("&");
                        }
                        auxParam = (String) enumParams.nextElement();
                        valorParam = req.getParameter(auxParam);
                        parametros.append(auxParam).append("=").append(valorParam);
                    }
                }

                System.out.println(" redirecciona a -> " +
                                   N38ConstantesWLToolkit.n38PathLogin +
                                   "?Anonimo=" + HttpUtils.getRequestURL(req).toString() +
                                   ((parametros == null) ? "" : parametros.toString()));

                // Example: request URL U with parameter a=1 redirects to n38PathLogin followed by
                // "?Anonimo=U?a=1", the rebuilt query string coming right after the URL.
                res.sendRedirect(N38ConstantesWLToolkit.n38PathLogin +
                                 "?Anonimo=" +
                                 HttpUtils.getRequestURL(req).toString() +
                                 ((parametros == null) ? "" : parametros.toString()));

            }

            catch (Exception e) {
                e.printStackTrace();
                N38Excepcion nEx = new N38Excepcion("E115");
                nEx.setInfo("Excepcion en Logon Anonimo");
                throw nEx;
            }
        } else { // Hay sesion
            // Both cookies are present, so the request constructor validates them. Its failures
            // end up in the new instance's estado rather than being thrown.
            api = new N38API(req);
        }

        // null after a redirect, so callers must check the result before using it.
        return api;


    }
}
