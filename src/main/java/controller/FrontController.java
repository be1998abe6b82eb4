/*
 * Front servlet that routes every GET and POST to methods of @Controller classes. At init it scans
 * the package named by the "controller-package" context parameter and builds a table from each
 * @Url string to a Mapping: the class name plus (method name, verb) pairs. For each request it
 * looks up the cleaned URL and picks the method whose name and verb match. It builds the arguments
 * from request parameters, the session and uploaded files, then applies @Auth. It writes the
 * result as JSON, plain text or a forwarded view, and redirects to the FormPath error page when
 * validation fails.
 */
package controller;

import annotations.Argument;
import annotations.Auth;
import annotations.Controller;
import annotations.FormPath;
import annotations.Get;
import annotations.Post;
import annotations.RestApi;
import annotations.Url;

import com.google.gson.Gson;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scanner.ControllerScanner;

import session.MySession;

import utils.Mapping;
import utils.ModelView;
import utils.RoleHandler;
import utils.Utils;
import utils.VerbAction;

@MultipartConfig
public class FrontController extends HttpServlet {
    HashMap<String,Mapping> annotatedControllerMethod = new HashMap<>();

    /** Recuperer tous les classes du package controller
     * @return Set<Class<?>> 
     * @throws ServletException
     */
    public Set<Class<?>> getListeClassesAnnoteesController() throws ServletException {
        // The empty set is only a placeholder; it is replaced by the scanner result or an
        // exception is thrown.
        Set<Class<?>> listeClasses = new HashSet<>();
        // Recuperer le package controller depuis le xml
        String controllerPackage = getServletContext().getInitParameter("controller-package");
        // Without this context parameter there is nothing to scan, so init fails and the servlet
        // never serves requests.
        if(controllerPackage == null) {
            throw new ServletException("Controller-package ne se trouve pas dans le fichier .xml");
        }
        try {
            // ControllerScanner receives the package name and Controller.class, and only the
            // classes it returns are routed.
            listeClasses = ControllerScanner.getAnnotatedClasses(controllerPackage, Controller.class);
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            throw new ServletException(e);
        } 
        return listeClasses;
    }

    
    /**
     * Recuperer la liste des classes annotees et remplir la hashmap
     */
    @Override
    public void init() throws ServletException{
        // Routes are resolved here once. getDeclaredMethods includes private methods but not
        // inherited ones, while processRequest later searches getMethods, so only public methods
        // registered here can ever be invoked.
        Set<Class<?>> annotatedControllers = getListeClassesAnnoteesController();
        try {
            for (Class<?> classe : annotatedControllers) {
                List<Method> methodList = Arrays.asList(classe.getDeclaredMethods());
                for (Method method : methodList) {
                    // Methods without @Url are never routed, even inside a @Controller class.
                    if(method.isAnnotationPresent(Url.class)) {
                        String key = method.getAnnotation(Url.class).url();
                        
                        Mapping mapping = null;
                        VerbAction VerbAct = null;
                        // URL already present: the new action is compared with the existing
                        // entries using VerbAction.equals, and an equal pair makes the whole init
                        // fail; the added action joins the first class's Mapping, not its own
                        // class.
                        if(this.annotatedControllerMethod.containsKey(key)) {
                            Mapping value = this.annotatedControllerMethod.get(key);
                            for (VerbAction vbAc : value.getListeVerbAction()) {
                                if(method.isAnnotationPresent(Get.class)){
                                    VerbAct = new VerbAction(method.getName(), "get");
                                    if(vbAc.equals(VerbAct)){
                                        String msg = "l'URL "+key+" est associé à plus d'une méthode ayant le même verb Get";
                                        System.err.println(msg);
                                        throw new ServletException(msg);
                                    }
                                    else{
                                        value.getListeVerbAction().add(VerbAct);
                                    }
                                }
                                else if(method.isAnnotationPresent(Post.class)){
                                    VerbAct = new VerbAction(method.getName(), "post");
                                    if(vbAc.equals(VerbAct)){
                                        String msg = "l'URL "+key+" est associé à plus d'une méthode ayant le même verb Post";
                                        System.err.println(msg);
                                        throw new ServletException(msg);
                                    }
                                    else{
                                        value.getListeVerbAction().add(VerbAct);
                                    }
                                }
                                else if(!method.isAnnotationPresent(Get.class) && !method.isAnnotationPresent(Post.class)){
                                    VerbAct = new VerbAction(method.getName(), "get");
                                    if(vbAc.equals(VerbAct)){
                                        String msg = "l'URL "+key+" est associé à plus d'une méthode ayant le même verb Get";
                                        System.err.println(msg);
                                        throw new ServletException(msg);
                                    }
                                    else{
                                        value.getListeVerbAction().add(VerbAct);
                                    }
                                }
                            }
                        }
                        else{
                            // First method for this URL: it creates the Mapping with this class's
                            // name and a single (method, verb) pair.
                            Set<VerbAction> vbActSet = new HashSet<>();
                            if(method.isAnnotationPresent(Get.class)){
                                VerbAct = new VerbAction(method.getName(), "get");
                                vbActSet.add(VerbAct);
                                mapping = new Mapping(classe.getName(), vbActSet);
                            }
                            else if(method.isAnnotationPresent(Post.class)){
                                VerbAct = new VerbAction(method.getName(), "post");
                                vbActSet.add(VerbAct);
                                mapping = new Mapping(classe.getName(), vbActSet);
                            }
                            else if(!method.isAnnotationPresent(Get.class) && !method.isAnnotationPresent(Post.class)){
                                VerbAct = new VerbAction(method.getName(), "get");
                                vbActSet.add(VerbAct);
                                mapping = new Mapping(classe.getName(), vbActSet);
                            }
                            this.annotatedControllerMethod.put(key, mapping);
                        }
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
            throw new ServletException(e);
        }

    }

    /**
     * Quand une url est invoquée
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Default type for text, view and 404 output; @RestApi responses switch it to "text/json"
        // later.
        response.setContentType("text/html");
        String fullUrl = request.getRequestURI();
        
        System.out.println("url complet : "+fullUrl);
        // The cleaned path is the lookup key, so it must equal an @Url string exactly, for example
        // "/emp/list".
        String url = Utils.getCleanUrl(fullUrl, request.getContextPath());
        PrintWriter out = response.getWriter(); 
        // Stays empty unless Utils.checkErrors returns an error map for an object parameter; only
        // the last failing parameter's map is kept because it is assigned, not merged.
        HashMap<String,String> errors = new HashMap<>();
        try{
            System.out.println("TAFIDITRA ANATY TRY");
            if(annotatedControllerMethod.containsKey(url)) {
                System.out.println("CONDITION VOALOHANY");
                Mapping mapping = annotatedControllerMethod.get(url);
                // The class comes from the name stored at init, so it is resolved with
                // Class.forName on each request.
                Class<?> classe = Class.forName(mapping.getClassName());
                Method meth = null;
                Boolean methodNameFound = false;
                // Every public method whose name appears in the mapping is checked. A name match
                // sets methodNameFound; a name match with the same HTTP verb ignoring case selects
                // it. Example: with {list/get, save/post} and a POST request, save is chosen,
                // while list only sets methodNameFound. The break leaves only the inner loop, so a
                // later overload with the same name can replace meth.
                List<Method> methods = Arrays.asList(classe.getMethods());
                    for (Method method : methods){
                        System.out.println("BOUCLE FOR VOALOHANY");
                        for (VerbAction vbAc : mapping.getListeVerbAction()){
                            System.out.println("BOUCLE FOR FAHAROA");
                            System.out.println("HORS BOUCLE method.getName() "+method.getName());
                            System.out.println("HORS BOUCLE vbAc.getName() "+vbAc.getMethodName());
                            if(method.getName().equals(vbAc.getMethodName())){
                                System.out.println("method.getName() "+method.getName());
                                System.out.println("vbAc.getName() "+vbAc.getMethodName());
                                System.out.println("IF FAHAROA");
                                methodNameFound = true;
                                if(request.getMethod().equalsIgnoreCase(vbAc.getVerb())){
                                    System.out.println("IF FAHATELO");
                                    meth = method;
                                    System.out.println("method");
                                    break;
                                }
                            }
                        }
                    }

                System.out.println("avant IF METH NULL");
                // A known name with the wrong verb is a bad request that reaches the container
                // through the catch below; no name at all gives the 404 page.
                if (meth == null) {
                    System.out.println("IF METH NULL");
                    System.out.println("meth : "+meth);
                    if(methodNameFound)
                        throw new ServletException("bad request (request unmatched)");
                    else{
                        System.out.println("TATO INDRAY");
                        afficherPage404(response,url);
                        return;
                    }
                }
                System.out.println("TSY HITA INTSONY VE ?");
                Class<?> methodReturnType = meth.getReturnType();
                // A new controller instance is created for every request through the no-arg
                // constructor, so instance fields don't survive between requests.
                Object classeInstance = classe.getDeclaredConstructor().newInstance();
                Parameter[] listeParams = meth.getParameters();
                System.out.println("NOMBRE de paramètre de la méthode: "+listeParams.length+" \n");
                Object[] param = new Object[listeParams.length];
                // Uploaded parts are saved before any argument binding; only parts named "fichier"
                // are written, and getParts relies on the @MultipartConfig on this class.
                if (request.getContentType()!=null && request.getContentType().startsWith("multipart/form-data")) {
                    System.out.println("condition contentType : "+request.getContentType().startsWith("multipart/form-data"));
                    for (Part part : request.getParts()) {
                        if ("fichier".equals(part.getName())) {
                            System.out.println("Tafiditra ato anaty if anlay resaka fichier ");
                            String fileName = Utils.getFileName(part);
                            Utils.saveFile(part.getInputStream(), fileName);
                        }
                    }
                }
                Map<String, String[]> paramMap = request.getParameterMap();
                for (int i = 0; i < listeParams.length; i++) {
                    Class<?> paramClass = listeParams[i].getType();
                    System.out.println("PARAMCLASS NAMEEEEEEEEEEEEEE :"+paramClass.getName());
                    System.out.println("PARAMCLASS SIMPLENAME :"+paramClass.getSimpleName());
                    // The wrapper receives request.getSession(), which creates an HTTP session if
                    // none exists yet.
                    if(paramClass.equals(MySession.class)){
                        param[i] = new MySession(request.getSession());
                    }
                    else if(!Utils.isPrimitive(paramClass) && !paramClass.equals(MySession.class)){
                        String indiceObj = null;
                        if (listeParams[i].isAnnotationPresent(Argument.class)) {
                            indiceObj = listeParams[i].getAnnotation(Argument.class).name();
                        }
                        else {
                            request.setAttribute("errorMessage", "ETU000000 :tous les argument doivent être annotée");
                            request.getRequestDispatcher("/emp/error.jsp").forward(request, response);
                        }
                        Map<String,Object> mapParam = new HashMap<>();
                        for(String key : paramMap.keySet())
                        {
                            if(key.startsWith(indiceObj+"."))
                            {
                                String[] mapKey = key.split("\\.");
                                if(mapKey.length == 2)
                                {
                                    String attributeOfParamObj = mapKey[1];
                                    String parametre = request.getParameter(key);
                                    System.out.println("LE PARAMETRE EN QUESTION : "+parametre);
                                    mapParam.put(attributeOfParamObj,Utils.convertParameter(parametre,paramClass.getDeclaredField(attributeOfParamObj).getType()));
                                }
                            }
                        }
                        // If the target class has a MySession field, the same session wrapper is
                        // supplied under that field name so the bound object can use the session.
                        String sessionFieldName = Utils.getFieldNameOfType(paramClass,"MySession");
                        MySession session = new MySession(request.getSession());
                        if(sessionFieldName != null)
                        {
                            System.out.println("TSY NULL LAY IZY");
                            System.out.println("SESSIONFIELDNAME :"+sessionFieldName);
                            mapParam.put(sessionFieldName,session);
                        }
                        // checkErrors returns either a HashMap of error messages or the built
                        // object, and only the runtime type tells them apart. On errors param[i]
                        // stays null; on success the object is also stored in the session under
                        // the argument name.
                        Object oErrors = Utils.checkErrors(paramClass, mapParam);
                        if (oErrors instanceof HashMap<?, ?>) {
                            errors = (HashMap<String,String>) oErrors;
                        } else {
                            param[i] = oErrors;
                            session.add(indiceObj, oErrors);
                            System.out.println("indiceObj : "+indiceObj);
                            System.out.println("ZAY VAO AO ANATY SESSION OOOOOOOOOOOOOOOOH");
                        }
                    }
                    else{
                        // Simple types read exactly one request parameter named by @Argument.
                        String parameter = null;
                        if (listeParams[i].isAnnotationPresent(Argument.class)) {
                            parameter = request.getParameter(listeParams[i].getAnnotation(Argument.class).name());
                        }
                        else {
                            request.setAttribute("errorMessage", "ETU000000 :tous les argument doivent être annotée");
                            request.getRequestDispatcher("/emp/error.jsp").forward(request, response);
                        }
                        try{
                            // Conversion failures are only printed and param[i] stays null; for a
                            // primitive parameter type, Method.invoke then throws
                            // IllegalArgumentException, which ends as the 404 page.
                            param[i] = Utils.convertParameter(parameter, listeParams[i].getType());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The check runs after binding, so uploaded files and session entries already
                // exist even if access is denied; both failures throw and end as the 404 page.
                if(meth.isAnnotationPresent(Auth.class)){
                    String levelNeeded = meth.getAnnotation(Auth.class).level();
                    if(!RoleHandler.isAuth(request)){
                        throw new Exception("il faut etre authentifie en tant que "+levelNeeded+" pour acceder a cette methode");
                    }
                    String actualRole = RoleHandler.getRole(request);
                    // Roles are compared with case-sensitive equals, so "Admin" does not satisfy
                    // level "admin".
                    if(!actualRole.equals(levelNeeded)){
                        throw new Exception("le level : "+actualRole+" n'a pas acces a cette methode "+levelNeeded);
                    }
                }
                // For @RestApi only the model data of a ModelView is serialized by Gson; any other
                // return value is serialized whole.
                if (meth.isAnnotationPresent(RestApi.class)) {
                    if (methodReturnType.equals(ModelView.class)) {
                        ModelView modelView = (ModelView) meth.invoke(classeInstance, param);
                        response.setContentType("text/json");
                        Gson gson = new Gson();
                        out.println(gson.toJson(modelView.getData()));
                    } else {
                        Object result = meth.invoke(classeInstance, param);
                        response.setContentType("text/json");
                        Gson gson = new Gson();
                        out.println(gson.toJson(result));
                    }
                } else{
                    if (methodReturnType.equals(String.class)) {
                        String text = (String) meth.invoke(classeInstance, param);
                        out.println(text);
                    }
                    else if(methodReturnType.equals(ModelView.class)) {
                        ModelView modelView = (ModelView) meth.invoke(classeInstance, param);
                        // @FormPath overrides whatever error URL the controller set on the
                        // returned ModelView.
                        if(meth.isAnnotationPresent(FormPath.class)) modelView.setErrorUrl(meth.getAnnotation(FormPath.class).path());
                        // The error page is used only when there are errors and an error URL;
                        // otherwise the normal view is shown even though a failed object argument
                        // was passed as null.
                        if(!errors.isEmpty() && modelView.getErrorUrl() != null)
                        {
                            System.out.println("Traitement des erreurs !!!!!!!!!!!!!");
                            request.setAttribute("errors", errors);
                            for (Map.Entry<String, String[]> entry : paramMap.entrySet()) {
                                String paramName = entry.getKey();
                                String[] paramValue = entry.getValue();
                                System.out.println("NATAO ANATY REQUEST OH");
                                // Submitted values are exposed again so the form can be refilled:
                                // a single value becomes a String (name=["a"] gives "a"), and
                                // several stay a String[].
                                request.setAttribute(paramName, paramValue.length == 1 ? paramValue[0] : paramValue);
                            }
                            // processRequest selects methods by request.getMethod(), so a POST
                            // forwarded to a URL handled by this servlet would match the post
                            // action or fail as a bad request instead of the form's get action.
                            if(!request.getMethod().equalsIgnoreCase("GET")){
                                // Le formulaire d'erreur est renvoye comme une requete GET
                                HttpServletRequestWrapper wrappedRequest = new HttpServletRequestWrapper(request) {
                                    @Override
                                    public String getMethod() {
                                        return "GET"; 
                                    }
                                };
                                wrappedRequest.getRequestDispatcher(modelView.getErrorUrl()).forward(wrappedRequest, response);
                            }
                            else if(request.getMethod().equalsIgnoreCase("GET")){
                                request.getRequestDispatcher(modelView.getErrorUrl()).forward(request, response);
                            }
                        }
                        else{
                            System.out.println("TSISY ERREUR OH");
                            // Each model entry becomes a request attribute under the same key
                            // before forwarding to the view URL.
                            for(Map.Entry<String,Object> data : modelView.getData().entrySet()){
                                System.out.println("KEY: "+data.getKey());
                                request.setAttribute(data.getKey(),data.getValue());
                            }
                            request.getRequestDispatcher(modelView.getUrl()).forward(request, response);
                        }
                    }
                    else {
                        // Only String and ModelView are handled outside @RestApi; the message is
                        // written, then the catch appends the 404 page.
                        String msg = "Type de retour de la fonction pas encore pris en charge";
                        out.println(msg);
                        throw new ServletException(msg);
                    }
                }
            } else {
                // Unrouted URLs throw here, and the catch below turns this into the 404 page after
                // the message is printed.
                String msg = "l'url entrée ne mène nulle part: " + url;
                out.println(msg);
                log(msg);
                throw new ServletException(msg);
            }
        } catch (Exception e) {
            // Only exceptions whose message contains "bad request" reach the container; routing,
            // auth, invocation and conversion failures all end as the 404 page.
            if(e.getMessage() != null && e.getMessage().contains("bad request")){
                throw new ServletException(e);
            }
            System.out.println("TATOOOOOOOO");
             e.printStackTrace();
             afficherPage404(response, url);
        }

    }
    
  /**
   * Fonction pour afficher une page 404 Not Found
   * @param response
   * @param url
   * @throws IOException
   */
    private void afficherPage404(HttpServletResponse response,String url) throws IOException {
        // It sets status 404 and writes a small HTML page naming the requested URL, on the same
        // writer other output may already have used.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND); // Set the status to 404 Not Found
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html><body>");
        out.println("<h1>404 Not Found</h1>");
        out.println("<p>L'URL '"+url+"' n'est pas disponible.</p>");
        out.println("</body></html>");
    }

    /**
     * GET and POST share one routing path; other HTTP methods keep HttpServlet's default handling.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processRequest(req, resp);
    }
}
