/*
 * Runs FrontController inside an embedded Jetty server and checks its behaviour through real HTTP
 * requests. Three contexts share the server: /app scans testapp, /sans-package sets no controller
 * package, and /doublon scans a package with two GET methods on one URL. A servlet on *.jsp writes
 * the forwarded view path and the request attributes, so each test compares the response body as
 * text.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * FrontController deploye comme dans une application web, dans Jetty
 */
class FrontControllerTest {
    /**
     * Shared by all tests; it is started once in demarrer and stopped in arreter.
     */
    static Server server;
    static String base;
    /**
     * The cookie manager keeps the session cookie, so later requests in one test reach the same
     * HTTP session; JUnit creates a new instance, and so a new client, for each test.
     */
    HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /** Tient lieu des JSP : affiche la vue et les attributs de la requete */
    public static class VueServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // The servlet path is the matched view, such as /emp/list.jsp, and it starts every
            // body the tests compare.
            response.getWriter().print(request.getServletPath());
            for (String name : Collections.list(request.getAttributeNames())) {
                // Leaving out names with these prefixes keeps container attributes out of the
                // body, so only the attributes set by the controller remain, for example "
                // nombre=2".
                if (!name.startsWith("jakarta.") && !name.startsWith("org.")) {
                    response.getWriter().print(" " + name + "=" + request.getAttribute(name));
                }
            }
        }
    }

    static ServletContextHandler webapp(String contextPath, String controllerPackage) {
        // SESSIONS turns on HttpSession support, which the login test and MySession need.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(contextPath);
        // The /sans-package context passes null, so no init parameter is set; the startup failure
        // test depends on this.
        if (controllerPackage != null) {
            context.setInitParameter("controller-package", controllerPackage);
        }
        ServletHolder front = context.addServlet(FrontController.class, "/");
        // Copies the values of FrontController's @MultipartConfig onto the registration, so
        // multipart request parsing uses them.
        front.getRegistration().setMultipartConfig(new MultipartConfigElement(FrontController.class.getAnnotation(MultipartConfig.class)));
        // An extension mapping wins over the default "/" mapping, so any path ending in .jsp
        // reaches VueServlet and not FrontController.
        context.addServlet(VueServlet.class, "*.jsp");
        return context;
    }

    @BeforeAll
    static void demarrer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back after start.
        server = new Server(0);
        // Three independent contexts on one server: one with a valid package, one with no package,
        // and one with a duplicate mapping.
        server.setHandler(new ContextHandlerCollection(webapp("/app", "testapp"), webapp("/sans-package", null), webapp("/doublon", "testapp.doublon")));
        server.start();
        // The real port of the connector is known only after the server has started.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void arreter() throws Exception {
        server.stop();
    }

    HttpResponse<String> send(String method, String path, String contentType, String body) throws Exception {
        // GET also goes through method() with an empty body, so one builder serves every verb.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).method(method, HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> get(String path) throws Exception {
        return send("GET", path, null, "");
    }

    HttpResponse<String> postForm(String path, String body) throws Exception {
        return send("POST", path, "application/x-www-form-urlencoded", body);
    }

    @Test
    void demarrageRefuseSansPackageOuAvecUneUrlEnDouble() throws Exception {
        // A context with no controller package is expected to answer every request with a 500
        // error page.
        HttpResponse<String> sansPackage = get("/sans-package/emp/hello");
        assertEquals(500, sansPackage.statusCode());
        assertTrue(sansPackage.body().contains("Controller-package ne se trouve pas dans le fichier .xml"));
        // The expected text is HTML-escaped as it appears in the error page, with &apos; for the
        // apostrophe.
        assertTrue(get("/doublon/x").body().contains("plus d&apos;une méthode ayant le même verb Get"));
    }

    @Test
    void urlInconnueDonne404EtAutreVerbUneErreur() throws Exception {
        // /nulle-part is the URL with the /app context path removed, as Utils.getCleanUrl does.
        HttpResponse<String> inconnue = get("/app/nulle-part");
        assertEquals(404, inconnue.statusCode());
        assertTrue(inconnue.body().contains("L'URL '/nulle-part' n'est pas disponible."));
        // hello has no @Post, so a POST to its URL is expected to fail with 500, not 404.
        assertEquals(500, postForm("/app/emp/hello", "nom=Rabe").statusCode());
    }

    @Test
    void reponseTexte() throws Exception {
        // strip removes any line break that the text response may end with.
        assertEquals("Bonjour Rabe", get("/app/emp/hello?nom=Rabe").body().strip());
    }

    @Test
    void reponseVueAvecDonnees() throws Exception {
        // Exact match: the view path plus the one attribute that list() puts in its ModelView.
        assertEquals("/emp/list.jsp nombre=2", get("/app/emp/list").body());
    }

    @Test
    void reponseJson() throws Exception {
        HttpResponse<String> objet = get("/app/api/emp");
        // Only the media type before any ';' parameter, such as a charset, is compared.
        assertEquals("text/json", objet.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        assertEquals(30, JsonParser.parseString(objet.body()).getAsJsonObject().get("age").getAsInt());
        // A ModelView returned by a @RestApi method is expected to be serialized from its data, so
        // nombre appears as a top-level key.
        assertEquals(2, JsonParser.parseString(get("/app/api/list").body()).getAsJsonObject().get("nombre").getAsInt());
    }

    @Test
    void argumentSansAnnotationEnvoyeAErrorJsp() throws Exception {
        // The parameter of sansArgument has no @Argument, so the request is expected to reach
        // error.jsp with an errorMessage attribute.
        assertEquals("/emp/error.jsp errorMessage=ETU000000 :tous les argument doivent être annotée", get("/app/emp/sans-argument?nom=Rabe").body());
    }

    @Test
    void validationEchoueRetourAuFormulaire() throws Exception {
        // The empty nom, an age above 60 and a birth date before 1950 each break one constraint of
        // testapp.Emp; save has @FormPath /emp/form, so form.jsp should be shown again.
        String body = postForm("/app/emp/form", "emp.nom=&emp.age=70&emp.naissance=1900-01-01").body();
        assertTrue(body.startsWith("/emp/form.jsp"), body);
        assertTrue(body.contains("Le champ nom est obligatoire"), body);
        assertTrue(body.contains("Le champ age doit être entre 18 et 60"), body);
        assertTrue(body.contains("Le champ naissance doit être entre 1950-01-01 et 2010-12-31"), body);
        // The submitted values are expected back as request attributes under their parameter
        // names, so the form can be filled in again.
        assertTrue(body.contains("emp.age=70"), body);
    }

    @Test
    void enregistrementAvecFichier() throws Exception {
        // A hand-built multipart body with the boundary "limite": two text fields and one file
        // part, with the CRLF line endings the format requires.
        String multipart = "--limite\r\nContent-Disposition: form-data; name=\"emp.nom\"\r\n\r\nRabe\r\n"
            + "--limite\r\nContent-Disposition: form-data; name=\"emp.age\"\r\n\r\n30\r\n"
            + "--limite\r\nContent-Disposition: form-data; name=\"fichier\"; filename=\"cv-test.txt\"\r\n\r\nmon cv\r\n--limite--\r\n";
        String body = send("POST", "/app/emp/form", "multipart/form-data; boundary=limite", multipart).body();
        // naissance is not sent and becomes null, and the file part is not an Emp field, so
        // toString gives "Rabe 30 null".
        assertEquals("/emp/saved.jsp emp=Rabe 30 null", body);
        // Utils.saveFile writes under uploads relative to the working directory, here the working
        // directory of the test process.
        assertEquals("mon cv", Files.readString(Path.of("uploads", "cv-test.txt")));
        // An absolute client path sent as the filename must still end up in uploads under its last
        // element only, and nothing may be written at that client path.
        Path cheminClient = Files.createDirectories(Path.of("target", "client")).toAbsolutePath().resolve("cv-chemin.txt");
        send("POST", "/app/emp/form", "multipart/form-data; boundary=limite", multipart.replace("cv-test.txt", cheminClient.toString()));
        assertEquals("mon cv", Files.readString(Path.of("uploads", "cv-chemin.txt")));
        assertTrue(Files.notExists(cheminClient));
    }

    @Test
    void authentificationParRoleDeSession() throws Exception {
        // The session has no role yet, so the protected URL is expected to answer 404.
        assertEquals(404, get("/app/admin").statusCode());
        get("/app/login?role=user");
        // The role "user" does not match the "admin" level that @Auth asks for, so the answer is
        // still 404.
        assertEquals(404, get("/app/admin").statusCode());
        get("/app/login/user?user.role=admin");
        // The previous request set the role admin through the MySession field of User; the
        // client's session cookie makes that role visible here.
        assertEquals("secret", get("/app/admin").body().strip());
    }
}
