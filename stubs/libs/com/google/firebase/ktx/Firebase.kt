// Stand-in for Firebase's Kotlin extensions (common-ktx): the Firebase entry object and Firebase.app(name).
package com.google.firebase.ktx

import com.google.firebase.FirebaseApp

object Firebase

fun Firebase.app(name: String): FirebaseApp = FirebaseApp.getInstance(name)
