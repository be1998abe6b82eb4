package utils;

import annotations.DateRange;
import annotations.Range;
import annotations.Required;

import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class Utils {

    /**
     * L'URL sans le context path : /app/emp/list donne /emp/list
     */
    public static String getCleanUrl(String fullUrl, String contextPath) {
        // fullUrl must start with contextPath; with the root context "" the URL comes back
        // unchanged.
        return fullUrl.substring(contextPath.length());
    }

    /**
     * Les types lies a un seul parametre de la requete
     */
    public static boolean isPrimitive(Class<?> type) {
        // Any other type is treated as an object built from several parameters.
        return type.isPrimitive() || type == String.class || type == Date.class || type == Integer.class
            || type == Long.class || type == Double.class || type == Float.class || type == Boolean.class;
    }

    /**
     * Convertir la valeur d'un parametre dans le type demande
     * @return null si la valeur est absente ou vide
     */
    public static Object convertParameter(String value, Class<?> type) {
        // An empty value is null for every type, int included, so the caller gets null rather than
        // 0.
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(value);
        }
        if (type == long.class || type == Long.class) {
            return Long.parseLong(value);
        }
        if (type == double.class || type == Double.class) {
            return Double.parseDouble(value);
        }
        if (type == float.class || type == Float.class) {
            return Float.parseFloat(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            // Anything other than "true", ignoring case, gives false.
            return Boolean.parseBoolean(value);
        }
        if (type == Date.class) {
            // Expects yyyy-mm-dd and throws IllegalArgumentException otherwise.
            return Date.valueOf(value);
        }
        // Types not listed above get the raw String.
        return value;
    }

    /**
     * @return le nom de l'attribut de la classe qui a ce type, sinon null
     */
    public static String getFieldNameOfType(Class<?> classe, String simpleTypeName) {
        // getDeclaredFields has no defined order, so with two fields of the same type either one
        // may be returned.
        for (Field field : classe.getDeclaredFields()) {
            // Only the simple name is compared; same-named classes from different packages also
            // match.
            if (field.getType().getSimpleName().equals(simpleTypeName)) {
                return field.getName();
            }
        }
        return null;
    }

    /**
     * Creer un objet de la classe avec ces valeurs, en verifiant @Required, @Range et @DateRange
     * @return HashMap<String,String> des erreurs par attribut, sinon l'objet
     * @throws Exception
     */
    public static Object checkErrors(Class<?> classe, Map<String, Object> values) throws Exception {
        // Needs a no-argument constructor; fields with no value keep their defaults, for example 0
        // for an int.
        Object obj = classe.getDeclaredConstructor().newInstance();
        HashMap<String, String> errors = new HashMap<>();
        for (Field field : classe.getDeclaredFields()) {
            String name = field.getName();
            Object value = values.get(name);
            // An absent value is checked only against @Required; @Range and @DateRange are
            // skipped.
            if (value == null) {
                if (field.isAnnotationPresent(Required.class)) {
                    errors.put(name, "Le champ " + name + " est obligatoire");
                }
                continue;
            }
            Range range = field.getAnnotation(Range.class);
            // The value must be a Number; bounds are inclusive and compared as doubles, so 61
            // fails a 18 to 60 range.
            if (range != null && (((Number) value).doubleValue() < range.min() || ((Number) value).doubleValue() > range.max())) {
                errors.put(name, "Le champ " + name + " doit être entre " + range.min() + " et " + range.max());
            }
            DateRange dateRange = field.getAnnotation(DateRange.class);
            if (dateRange != null) {
                // The bounds are parsed with the annotation's format on every call.
                SimpleDateFormat format = new SimpleDateFormat(dateRange.format());
                java.util.Date date = (java.util.Date) value;
                if (date.before(format.parse(dateRange.start())) || date.after(format.parse(dateRange.end()))) {
                    errors.put(name, "Le champ " + name + " doit être entre " + dateRange.start() + " et " + dateRange.end());
                }
            }
            // The value is set even after an error; the object is only returned when no field
            // failed.
            field.setAccessible(true);
            field.set(obj, value);
        }
        if (errors.isEmpty()) {
            return obj;
        }
        // Callers tell the two results apart by type: a HashMap means validation failed.
        return errors;
    }

    /**
     * @return le nom du fichier envoye
     */
    public static String getFileName(Part part) {
        return part.getSubmittedFileName();
    }

    /**
     * Enregistrer le fichier dans le dossier uploads du repertoire de travail du serveur,
     * sous son seul nom : le chemin envoye par le client est ignore
     */
    public static void saveFile(InputStream inputStream, String fileName) throws IOException {
        if (fileName == null || fileName.isEmpty()) {
            return; // aucun fichier choisi
        }
        // The relative "uploads" is resolved against the server's working directory.
        Path dossier = Files.createDirectories(Path.of("uploads"));
        // getFileName keeps only the last path element; a file with the same name is overwritten.
        Files.copy(inputStream, dossier.resolve(Path.of(fileName).getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
    }
}
