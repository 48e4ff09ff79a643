// Stand-in for the Facebook SDK because it is not served here.
package com.facebook;

public class FacebookException extends RuntimeException {
}
