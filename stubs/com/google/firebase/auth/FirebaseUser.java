// Stand-in for Firebase Auth's user (a sign-in service, not served here).
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;

    /** An anonymous user has no e-mail. */
    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return email == null;
    }

    /** False until the address is verified; nothing here follows a verification mail's link. */
    public boolean isEmailVerified() {
        return false;
    }

    public String getEmail() {
        return email;
    }

    /** Accounts made with e-mail and password have no display name until a profile sets one. */
    public String getDisplayName() {
        return null;
    }

    /** Records the verification e-mail in the log. */
    public Task<Void> sendEmailVerification() {
        Log.i("FirebaseAuth", "verification e-mail to " + email);
        return Tasks.forResult(null);
    }
}
