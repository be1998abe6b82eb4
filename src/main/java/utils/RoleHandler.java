package utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Le role de l'utilisateur, stocke dans la session HTTP sous la cle "role"
 */
public class RoleHandler {

    /**
     * A user counts as authenticated as soon as a role is stored, whatever its value.
     */
    public static boolean isAuth(HttpServletRequest request) {
        return getRole(request) != null;
    }

    public static String getRole(HttpServletRequest request) {
        // false means reading the role never creates a session.
        HttpSession session = request.getSession(false);
        // The attribute must be a String or null; any other type makes this cast throw.
        return session == null ? null : (String) session.getAttribute("role");
    }
}
