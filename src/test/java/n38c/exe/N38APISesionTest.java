/*
 * Covers each way N38API receives a session (XML text, a DOM Document, a request with cookies or a
 * stored attribute, anonymous logon) and how it is validated. With the flag false the session is
 * checked locally. With true, or with distributed mode on, the test expects the trust chain to be
 * checked too. Failures come back as documents whose codigo attribute gives the code, while
 * n38ItemSesion(tipo) throws N38Excepcion with the same code. Requests are Mockito mocks with a
 * chosen remote address and cookies.
 */
package n38c.exe;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import n38i.exe.N38DocumentPrinter;
import n38i.exe.N38Excepcion;
import n38i.exe.N38ParameterException;
import n38i.exe.N38StringToDocument;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Construir N38API desde una sesion y validarla en el servidor de seguridad.
 */
public class N38APISesionTest extends N38Pruebas {

    private static Document doc(String xml) throws Exception {
        return N38StringToDocument.toDocument(xml, false);
    }

    /**
     * Only the remote address and cookies are stubbed; other getters return Mockito defaults such
     * as null or 0.
     */
    private static HttpServletRequest peticion(String ip, Cookie... cookies) {
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getRemoteAddr()).thenReturn(ip);
        when(req.getCookies()).thenReturn(cookies);
        return req;
    }

    @Test
    public void metodoPruebaWSDevuelveElEco() {
        // The echo is the input followed by " ---- PROCESADO".
        assertEquals("ping ---- PROCESADO", new N38API().metodoPruebaWS("ping"));
    }

    @Test
    public void sesionXMLSeValidaLocalmente() throws Exception {
        String s1 = sesion(0);
        // A valid session comes back printing exactly as the input, with and without the false
        // flag.
        assertEquals(s1, N38DocumentPrinter.print(new N38API(s1).n38ItemSesion()));
        assertEquals(s1, N38DocumentPrinter.print(new N38API(s1, false).n38ItemSesion()));

        // A null string gives an E003 error document whose text comes from the message file.
        Document nulo = new N38API((String) null).n38ItemSesion();
        assertEquals("error", nulo.getDocumentElement().getNodeName());
        assertEquals("E003", codigo(nulo));
        assertEquals("Falta un parametro o no es valido.", nulo.getDocumentElement().getTextContent());
        assertEquals("E115", codigo(new N38API("no es xml").n38ItemSesion()));
    }

    @Test
    public void otraIPOFirmaErroneaDanElAvisoDelServidor() throws Exception {
        N38API otraIP = new N38API(sesion(0).replace("127.0.0.1", "127.0.0.9"));
        // A changed IP gives W103 as a document, and the String[] accessor throws an N38Excepcion
        // with that code.
        assertEquals("W103", codigo(otraIP.n38ItemSesion()));
        try {
            otraIP.n38ItemSesion("cn");
            fail();
        } catch (N38Excepcion e) {
            assertEquals("W103", e.getCodigo());
        }
        // S1 lleva n38comportamientofirma=true: su n38valorhash va como firma
        assertEquals("W105", codigo(new N38API(sesion(0).replace("a1b2c3d4", "malo")).n38ItemSesion()));
    }

    @Test
    public void sinServidorQueRespondaDaE115() throws Exception {
        // With only an unreachable address under GS, every request ends in E115, for local and
        // global validation and for queries alike.
        ajustes("GS=" + sinServidor());
        assertEquals("E115", codigo(new N38API(sesion(1)).n38ItemSesion()));
        N38API global = new N38API(sesion(1), true);
        assertEquals("E115", codigo(global.n38ItemSesion()));
        assertEquals("E115", codigo(global.n38ItemRecursos("R1")));
    }

    @Test
    public void sesionSeValidaGlobalmente() throws Exception {
        String s1 = sesion(0);
        // La cadena de confianza solo la mira la validacion global
        String otraCadena = s1.replace("CEDE2", "CEDE9");
        // Local validation does not look at the altered trust chain, so the session document, with
        // root elementos, comes back.
        assertEquals("elementos", new N38API(otraCadena, false).n38ItemSesion().getDocumentElement().getNodeName());

        assertEquals(s1, N38DocumentPrinter.print(new N38API(s1, true).n38ItemSesion()));
        assertEquals(s1, N38DocumentPrinter.print(new N38API(doc(s1), true).n38ItemSesion()));
        assertEquals("W102", codigo(new N38API(otraCadena, true).n38ItemSesion()));

        // In distributed mode the constructors without a flag are expected to validate globally,
        // so the altered chain gives W102 as it does with the flag true.
        ajustes("n38FuncionamientoDistribuido=true");
        assertEquals("W102", codigo(new N38API(otraCadena).n38ItemSesion()));
        assertEquals("W102", codigo(new N38API(doc(otraCadena)).n38ItemSesion()));
        try {
            new N38API(otraCadena).n38ItemSesion("cn");
            fail();
        } catch (N38Excepcion e) {
            assertEquals("W102", e.getCodigo());
        }
        assertEquals("Juan Garcia", new N38API(sesion(1)).n38ItemSesion("cn")[0]);
    }

    @Test
    public void sesionDesdeDocumento() throws Exception {
        String s2 = sesion(1);
        Document sesion = doc(s2);
        Document validada = new N38API(sesion).n38ItemSesion();
        // The validated session is a different Document from the one passed in, though it prints
        // the same.
        assertNotSame(sesion, validada);
        assertEquals(s2, N38DocumentPrinter.print(validada));
        assertEquals("Juan Garcia", new N38API(doc(s2), false).n38ItemSesion("cn")[0]);
        // A null Document gives E003 with either flag.
        assertEquals("E003", codigo(new N38API((Document) null).n38ItemSesion()));
        assertEquals("E003", codigo(new N38API((Document) null, true).n38ItemSesion()));
    }

    @Test
    public void sesionDesdeLaPeticion() throws Exception {
        N38API api = new N38API(peticion("127.0.0.2",
                new Cookie("n38UidSesion", "S2"), new Cookie("n38DominioUid", "D2")));
        assertEquals("Juan Garcia", api.n38ItemSesion("cn")[0]);

        // No cookies gives W009; an n38Firma cookie that does not match gives W105.
        assertEquals("W009", codigo(new N38API(peticion("127.0.0.2")).n38ItemSesion()));
        assertEquals("W105", codigo(new N38API(peticion("127.0.0.1", new Cookie("n38UidSesion", "S1"),
                new Cookie("n38DominioUid", "D1"), new Cookie("n38Firma", "malo"))).n38ItemSesion()));

        // Una sesion ya guardada en la peticion se usa sin preguntar al servidor
        Document guardada = doc(sesion(0).replace("127.0.0.1", "127.0.0.9"));
        HttpServletRequest req = peticion("127.0.0.1");
        when(req.getAttribute("N38SesionXML")).thenReturn(guardada);
        N38API reutilizada = new N38API(req);
        // The stored attribute comes back as the same instance, even though its IP would fail
        // server validation.
        assertSame(guardada, reutilizada.n38ItemSesion());
        assertEquals("Ane Etxeberria", reutilizada.n38ItemSesion("cn")[0]);

        // A la sesion guardada le falta un atributo: sesion incompleta
        Document incompleta = doc(sesion(0).replaceAll("<parametro nombre=\"n38login\">.*?</parametro>", ""));
        when(req.getAttribute("N38SesionXML")).thenReturn(incompleta);
        // The stored session lacks n38login, so E002 is expected.
        assertEquals("E002", codigo(new N38API(req).n38ItemSesion()));
    }

    @Test
    public void logonAnonimo() throws Exception {
        HttpServletRequest req = peticion("127.0.0.2");
        when(req.getScheme()).thenReturn("http");
        when(req.getServerName()).thenReturn("localhost");
        when(req.getServerPort()).thenReturn(80);
        when(req.getRequestURI()).thenReturn("/app/pagina");
        when(req.getParameterNames()).thenReturn(Collections.enumeration(List.of("a", "b")));
        when(req.getParameter("a")).thenReturn("1");
        when(req.getParameter("b")).thenReturn("2");
        HttpServletResponse res = mock(HttpServletResponse.class);
        // Without session cookies the call returns null and redirects to the login URL. The
        // current page URL and its parameters, in order, follow Anonimo=, and port 80 is left out
        // of that URL.
        assertNull(N38API.n38LogonAnonimo(req, res));
        verify(res).sendRedirect("http://localhost:38038/n38Login?Anonimo=http://localhost/app/pagina?a=1&b=2");

        // With session cookies the call returns an API bound to session S2.
        N38API api = N38API.n38LogonAnonimo(peticion("127.0.0.2",
                new Cookie("n38UidSesion", "S2"), new Cookie("n38DominioUid", "D2")), res);
        assertEquals("S2", api.n38ItemSesion("n38UidSesion")[0]);
    }

    @Test
    public void atributoDeLaSesion() throws Exception {
        N38API api = new N38API(sesion(0));
        assertEquals("Ane Etxeberria", api.n38ItemSesion("cn")[0]);
        // A multivalued attribute returns all its values in order.
        assertArrayEquals(new String[] { "P1", "P2" }, api.n38ItemSesion("n38Perfiles"));
        assertEquals("20261212180000", api.n38ItemSesion("n38upExpiracion")[0]);
        // An unknown or empty attribute name throws N38ParameterException with E003.
        for (String tipo : new String[] { "desconocido", "" }) {
            try {
                api.n38ItemSesion(tipo);
                fail(tipo);
            } catch (N38ParameterException e) {
                assertEquals("E003", e.getCodigo());
            }
        }
    }
}
