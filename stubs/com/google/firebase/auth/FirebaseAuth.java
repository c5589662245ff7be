// Stand-in for Firebase Auth (a sign-in service, not served here): accounts in memory for the process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<AuthStateListener, Object> listeners = new HashMap<>();
    private FirebaseUser currentUser;

    /** Told on the main thread each time a user signs in or out. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    /** A listener belongs to the process (its application) that registered it, and ends with it. */
    public void addAuthStateListener(AuthStateListener listener) {
        // Unlike the real FirebaseAuth, which also calls a new listener right after it is
        // registered, this stub calls it only on a later sign-in or sign-out.
        listeners.put(listener, application());
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private static Object application() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        Object application = application();
        for (final AuthStateListener listener : new ArrayList<>(listeners.keySet())) {
            if (listeners.get(listener) != application) {
                listeners.remove(listener);
                continue;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.containsKey(listener)) {
                        listener.onAuthStateChanged(FirebaseAuth.this);
                    }
                }
            });
        }
    }

    /** Moves the account to its new e-mail, keeping its password. */
    void changeEmail(String oldEmail, String newEmail) {
        if (oldEmail != null) {
            accounts.put(newEmail, accounts.remove(oldEmail));
            passwords.put(newEmail, passwords.remove(oldEmail));
        }
    }

    public Task<AuthResult> signInAnonymously() {
        setCurrentUser(new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), null));
        return Tasks.forResult(new AuthResult(currentUser));
    }

    /** Creates the account and signs it in; an e-mail that has an account already fails. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Only an existing account fails here; the real service also rejects a badly formed e-mail
        // or a password under six characters.
        if (accounts.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        setCurrentUser(new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email));
        accounts.put(email, currentUser);
        passwords.put(email, password);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        if (!passwords.get(email).equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid."));
        }
        setCurrentUser(user);
        return Tasks.forResult(new AuthResult(user));
    }

    /** Records the reset e-mail in the log. */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        // This stub only logs; the real service sends the reset e-mail.
        Log.i("FirebaseAuth", "password reset e-mail to " + email);
        return Tasks.forResult(null);
    }

    public void signOut() {
        setCurrentUser(null);
    }
}
