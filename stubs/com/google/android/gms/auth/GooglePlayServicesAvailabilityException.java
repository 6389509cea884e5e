/*
 * Stand-in for Google sign-in of Google Play services (com.google.android.gms.auth), which is not available here.
 * A refusal because Play services are missing; the stand-in never raises it, GoogleAccountCredential catches it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
