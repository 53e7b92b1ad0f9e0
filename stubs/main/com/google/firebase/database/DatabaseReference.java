// Stand-in for com.google.firebase:firebase-database, which no registry here serves: a location
// in the database, its path being the child names joined by '/'.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, null);
    }

    /**
     * Names go unchecked here, unlike Firebase, which throws on '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String name) {
        return new DatabaseReference(path.isEmpty() ? name : path + "/" + name);
    }
}
