// Stand-in for the Realtime Database's DatabaseError (firebase-database, not served). The
// in-process stand-in never cancels a listener, so none is ever made; only the type is used.
package com.google.firebase.database;

public class DatabaseError {

  private DatabaseError() {
  }
}
