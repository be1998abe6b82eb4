/*
 * Holds employee form data whose field annotations are checked by Utils.checkErrors: a required
 * name, an age from 18 to 60 and a birth date within a range.
 */
package exemple;

import annotations.DateRange;
import annotations.Range;
import annotations.Required;

import java.sql.Date;

public class Emp {
    @Required
    private String nom;
    @Range(min = 18, max = 60)
    private int age;
    @DateRange(start = "1950-01-01", end = "2010-12-31")
    private Date naissance;

    public String getNom() {
        return nom;
    }

    public int getAge() {
        return age;
    }

    public Date getNaissance() {
        return naissance;
    }
}
