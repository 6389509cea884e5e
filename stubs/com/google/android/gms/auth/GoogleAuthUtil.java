/*
 * Stand-in for Google sign-in of Google Play services (com.google.android.gms.auth), which is not available here.
 * GoogleAccountCredential (google-api-client-android) calls it for an OAuth token when a Gmail or Google Drive
 * request runs. This stand-in refuses: no token is ever given, so the request fails with an IOException.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        throw new GoogleAuthException("Google sign-in is not available: no token for " + accountName);
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
