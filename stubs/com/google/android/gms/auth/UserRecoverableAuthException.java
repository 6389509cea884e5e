/*
 * Stand-in for Google sign-in of Google Play services (com.google.android.gms.auth), which is not available here.
 * A refusal the user could mend through the intent it carries; the stand-in never raises it, GoogleAccountCredential catches it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
