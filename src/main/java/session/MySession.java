package session;

import jakarta.servlet.http.HttpSession;

/**
 * La session HTTP donnee aux controleurs (en argument ou en attribut d'un objet)
 */
public class MySession {
    /**
     * Every add goes straight to this HTTP session.
     */
    private HttpSession session;

    public MySession(HttpSession session) {
        this.session = session;
    }

    /**
     * Stocker une valeur dans la session HTTP
     * @param key
     * @param value
     */
    public void add(String key, Object value) {
        // setAttribute replaces any value already stored under the same key.
        session.setAttribute(key, value);
    }
}
