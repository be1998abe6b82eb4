package utils;

/**
 * Une methode d'un controleur et le verb HTTP qui l'appelle
 */
public class VerbAction {
    private String methodName;
    private String verb;

    /**
     * verb must not be null: equals and hashCode both dereference it.
     */
    public VerbAction(String methodName, String verb) {
        this.methodName = methodName;
        this.verb = verb;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getVerb() {
        return verb;
    }

    /**
     * Deux VerbAction sont egales quand elles ont le meme verb : une URL n'a qu'une methode par verb
     */
    @Override
    public boolean equals(Object o) {
        // methodName is ignored, so in a Set a second action with the same verb is not added.
        return o instanceof VerbAction && verb.equals(((VerbAction) o).verb);
    }

    @Override
    public int hashCode() {
        // Built from the verb only, to stay consistent with equals.
        return verb.hashCode();
    }
}
