package n38i.exe;

import javax.servlet.http.HttpServletRequest;

/**
 * Utilidades sobre la peticion del servlet.
 */
public class Request2 {

    // URL pedida, sin la query string
    public static StringBuffer getRequestURL(HttpServletRequest req) {
        return req.getRequestURL();
    }
}
