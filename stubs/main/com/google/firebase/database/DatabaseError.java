// Stand-in for com.google.firebase:firebase-database, which no registry here serves: why a read
// failed (no database URL, unreachable server, non-200 answer, bad JSON); the app logs it and reports the error.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
