/*
 * Two methods map /x, and both count as GET, so scanning this package must fail at startup.
 */
package testapp.doublon;

import annotations.Controller;
import annotations.Get;
import annotations.Url;

@Controller
public class DoublonController {

    @Url(url = "/x")
    public String a() {
        return "a";
    }

    @Get
    @Url(url = "/x")
    public String b() {
        return "b";
    }
}
