// Stand-in for Firebase Database's ValueEventListener: told of a location's value, first and after each change.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
