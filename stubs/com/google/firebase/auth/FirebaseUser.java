// Stand-in for Firebase Auth's user (a sign-in service, not served here).
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FirebaseUser {
    private static final Set<String> mailed = new HashSet<>();
    private static final Set<String> verified = new HashSet<>();
    private final String uid;
    private String email;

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

    /** False until the link of a verification mail sent to the address is followed. */
    public boolean isEmailVerified() {
        return verified.contains(email);
    }

    /** What following the link of the verification mail does; nothing in the app calls it. */
    public static void followVerificationLink(String email) {
        if (mailed.contains(email)) {
            verified.add(email);
        }
    }

    public String getEmail() {
        return email;
    }

    /** Accounts here are made with e-mail and password, or anonymously (no provider). */
    public List<String> getProviders() {
        return email == null ? Collections.<String>emptyList() : Collections.singletonList("password");
    }

    /** The e-mail becomes the account's, unverified until a new mail's link is followed. */
    public Task<Void> updateEmail(String newEmail) {
        FirebaseAuth.getInstance().changeEmail(email, newEmail);
        email = newEmail;
        return Tasks.forResult(null);
    }

    /** The profile lives in this process, so it is always current. */
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    /** Accounts made with e-mail and password have no display name until a profile sets one. */
    public String getDisplayName() {
        return null;
    }

    /** Records the verification e-mail, and logs it. */
    public Task<Void> sendEmailVerification() {
        mailed.add(email);
        Log.i("FirebaseAuth", "verification e-mail to " + email);
        return Tasks.forResult(null);
    }
}
