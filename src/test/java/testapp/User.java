/*
 * Request-bound object with a plain parameter field and a MySession field.
 */
package testapp;

import session.MySession;

public class User {
    String role;
    MySession session;
}
