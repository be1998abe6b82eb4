package utils;

import java.util.Set;

/**
 * La classe du controleur d'une URL et ses methodes par verb
 */
public class Mapping {
    /**
     * The class is kept by name.
     */
    private String className;
    /**
     * VerbAction equality is by verb only, so this set holds at most one method per verb for the
     * URL.
     */
    private Set<VerbAction> listeVerbAction;

    public Mapping(String className, Set<VerbAction> listeVerbAction) {
        this.className = className;
        this.listeVerbAction = listeVerbAction;
    }

    public String getClassName() {
        return className;
    }

    public Set<VerbAction> getListeVerbAction() {
        return listeVerbAction;
    }
}
