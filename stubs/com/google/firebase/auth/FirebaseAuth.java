// Stand-in for Firebase Authentication, a sign-in service that is not served here: there is no user
// until signInAnonymously(), and signOut() clears it.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Instant here; Firebase's returns a Task.
     */
    public void signInAnonymously() {
        currentUser = new FirebaseUser();
    }

    public void signOut() {
        currentUser = null;
    }
}
