// Stand-in for Google Sign-In (play-services-auth). The sign-in screen is not on this machine; the
// result intent handed back for it (by a test or a run, as the user would) carries the chosen account
// in the EXTRA_* extras below, or no account when the user cancelled (status 12501).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    // On the sign-in intent: the web client id an id token is asked for (absent when none is).
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    // On the result intent: the account.
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_PHOTO_URL = "photo_url";
    public static final String EXTRA_ID_TOKEN = "id_token";
    private static final int SIGN_IN_CANCELLED = 12501;

    // The options of the last sign-in intent; the id token is given only when they asked for one.
    static GoogleSignInOptions sRequested = GoogleSignInOptions.DEFAULT_SIGN_IN;
    private static GoogleSignInAccount sLastAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (TextUtils.isEmpty(id)) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        String idToken = sRequested.serverClientId != null ? data.getStringExtra(EXTRA_ID_TOKEN) : null;
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_DISPLAY_NAME),
                photo == null ? null : Uri.parse(photo), idToken);
        sLastAccount = account;
        return new Task<>(account, null);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastAccount;
    }
}
