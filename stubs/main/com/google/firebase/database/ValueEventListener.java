// Stand-in for com.google.firebase:firebase-database, which no registry here serves: the callback
// a single-value read reports to, exactly once, from the stand-in's background thread.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
