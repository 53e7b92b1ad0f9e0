// Stand-in for com.google.firebase:firebase-database, which no registry here serves: the app only
// reads one table once, so this entry point hands out references that are read over the Realtime
// Database REST form (GET <url>/<path>.json) from the server named by the system property below.
package com.google.firebase.database;

public class FirebaseDatabase {

    /** System property holding the database URL, e.g. http://127.0.0.1:8080 */
    public static final String URL_PROPERTY = "firebase.database.url";

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
