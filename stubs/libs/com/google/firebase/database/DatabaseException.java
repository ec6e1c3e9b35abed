// Stand-in for Firebase Database's DatabaseException: thrown for a value the database cannot store.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
