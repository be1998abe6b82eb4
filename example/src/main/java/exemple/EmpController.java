/*
 * Sample controller whose methods return plain text, a JSP view carrying an Emp, or a map for a
 * REST response. The login method stores the given role in the HTTP session, and the admin page
 * asks for the "admin" level through @Auth.
 */
package exemple;

import annotations.Argument;
import annotations.Auth;
import annotations.Controller;
import annotations.FormPath;
import annotations.Post;
import annotations.RestApi;
import annotations.Url;

import java.util.Map;

import session.MySession;

import utils.ModelView;

@Controller
public class EmpController {

    @Url(url = "/emp/hello")
    public String hello(@Argument(name = "nom") String nom) {
        return "Bonjour " + nom;
    }

    @Url(url = "/emp/form")
    public ModelView form() {
        return new ModelView("/emp/form.jsp");
    }

    @Post
    @FormPath(path = "/emp/form")
    @Url(url = "/emp/save")
    public ModelView save(@Argument(name = "emp") Emp emp) {
        ModelView modelView = new ModelView("/emp/saved.jsp");
        modelView.add("emp", emp);
        return modelView;
    }

    @RestApi
    @Url(url = "/api/emp")
    public Map<String, Object> apiEmp() {
        return Map.of("nom", "Rabe", "age", 30);
    }

    @Url(url = "/login")
    public String login(MySession session, @Argument(name = "role") String role) {
        // Stored under the key "role", which is the same key RoleHandler.getRole reads back for
        // the @Auth check.
        session.add("role", role);
        return "Connecte en tant que " + role;
    }

    @Auth(level = "admin")
    @Url(url = "/admin")
    public String admin() {
        return "Page reservee aux admin";
    }
}
