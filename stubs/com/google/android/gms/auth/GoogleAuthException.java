/*
 * Stand-in for Google sign-in of Google Play services (com.google.android.gms.auth), which is not available here.
 * The error GoogleAuthUtil gives when it refuses a token (in this stand-in: always).
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
