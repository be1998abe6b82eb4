package utils;

import java.util.HashMap;

/**
 * La vue (JSP) a afficher et les donnees mises dans la requete
 */
public class ModelView {
    private String url;
    /**
     * Null until setErrorUrl is called.
     */
    private String errorUrl;
    private HashMap<String, Object> data = new HashMap<>();

    public ModelView(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the live map, so changes made through it show up in the ModelView.
     */
    public HashMap<String, Object> getData() {
        return data;
    }

    public void add(String key, Object value) {
        data.put(key, value);
    }

    /**
     * @return l'URL du formulaire a reafficher quand la validation echoue
     */
    public String getErrorUrl() {
        return errorUrl;
    }

    public void setErrorUrl(String errorUrl) {
        this.errorUrl = errorUrl;
    }
}
