/*
 * Unit tests of Utils: converting parameters for each target type, and checkErrors either building
 * a testapp.Emp or returning error messages keyed by field name.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import testapp.Emp;

class UtilsTest {

    @Test
    void convertParameterSelonLeType() {
        // Empty and null values both give null before any parsing is tried, even for int.
        assertNull(Utils.convertParameter("", int.class));
        assertNull(Utils.convertParameter(null, String.class));
        assertEquals(12, Utils.convertParameter("12", int.class));
        assertEquals(1.5, Utils.convertParameter("1.5", Double.class));
        assertEquals(true, Utils.convertParameter("true", boolean.class));
        assertEquals(Date.valueOf("2000-01-31"), Utils.convertParameter("2000-01-31", Date.class));
        assertEquals("abc", Utils.convertParameter("abc", String.class));
        // Non-numeric text for int is not caught, so the exception from parseInt reaches the
        // caller.
        assertThrows(NumberFormatException.class, () -> Utils.convertParameter("abc", int.class));
    }

    @Test
    void checkErrorsSelonLesAnnotations() throws Exception {
        // The boundary values 18 and 2010-12-31 pass, because the checks reject only values
        // strictly below the minimum or strictly above the maximum.
        Map<String, Object> values = new HashMap<>(Map.of("nom", "Rabe", "age", 18, "naissance", Date.valueOf("2010-12-31")));
        assertEquals("Rabe 18 2010-12-31", Utils.checkErrors(Emp.class, values).toString());
        // une valeur absente ne fait echouer que @Required
        assertEquals("Rabe 0 null", Utils.checkErrors(Emp.class, Map.of("nom", "Rabe")).toString());
        // As soon as one field fails, a map of errors is returned in place of the object.
        assertEquals(Map.of("nom", "Le champ nom est obligatoire"), Utils.checkErrors(Emp.class, Map.of()));
        // 61 and 1949-12-31 are each one step outside their ranges, so both fields report an
        // error.
        values.put("age", 61);
        values.put("naissance", Date.valueOf("1949-12-31"));
        assertEquals(Map.of("age", "Le champ age doit être entre 18 et 60",
            "naissance", "Le champ naissance doit être entre 1950-01-01 et 2010-12-31"), Utils.checkErrors(Emp.class, values));
    }
}
