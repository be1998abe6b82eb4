/*
 * Controller scanned by the /app test context. It has one method for each behaviour the front
 * controller tests check: text, a view with data, JSON from a map or a ModelView, form validation,
 * a missing @Argument, session login and a page that needs a role.
 */
package testapp;

import annotations.Argument;
import annotations.Auth;
import annotations.Controller;
import annotations.FormPath;
import annotations.Get;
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

    @Url(url = "/emp/list")
    public ModelView list() {
        ModelView modelView = new ModelView("/emp/list.jsp");
        modelView.add("nombre", 2);
        return modelView;
    }

    @Get
    @Url(url = "/emp/form")
    public ModelView form() {
        return new ModelView("/emp/form.jsp");
    }

    @Post
    @FormPath(path = "/emp/form")
    @Url(url = "/emp/form")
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

    @RestApi
    @Url(url = "/api/list")
    public ModelView apiList() {
        // Returns the same ModelView as list(), so only @RestApi changes how the result is
        // rendered.
        return list();
    }

    @Url(url = "/emp/sans-argument")
    public String sansArgument(String nom) {
        return nom;
    }

    @Url(url = "/login")
    public String login(MySession session, @Argument(name = "role") String role) {
        session.add("role", role);
        return role;
    }

    @Url(url = "/login/user")
    public String loginUser(@Argument(name = "user") User user) {
        // The session field of User is expected to hold the request's session, so this stores the
        // role in the HTTP session.
        user.session.add("role", user.role);
        return user.role;
    }

    @Auth(level = "admin")
    @Url(url = "/admin")
    public String admin() {
        return "secret";
    }
}
