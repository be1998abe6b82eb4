/*
 * Form object whose fields are filled by reflection and validated by Utils.checkErrors; toString
 * gives the text the tests compare.
 */
package testapp;

import annotations.DateRange;
import annotations.Range;
import annotations.Required;

import java.sql.Date;

public class Emp {
    @Required
    String nom;
    @Range(min = 18, max = 60)
    int age;
    @DateRange(start = "1950-01-01", end = "2010-12-31")
    Date naissance;

    @Override
    public String toString() {
        return nom + " " + age + " " + naissance;
    }
}
