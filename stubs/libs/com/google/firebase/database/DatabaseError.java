// Stand-in for Firebase Database's DatabaseError: why a listener was cancelled (the in-memory tree never cancels one).
package com.google.firebase.database;

public class DatabaseError {
}
