// Stand-in for the Facebook SDK because it is not served here.
package com.facebook.login;

/**
 * Holds nothing, unlike the Facebook SDK's result, which carries the granted token and
 * permissions.
 */
public class LoginResult {

    LoginResult() {
    }
}
