/*
 * Stand-in for Firebase Crash Reporting, which no registry serves, written for this project. It
 * keeps only the member the app calls and logs what it is given.
 */
package com.google.firebase.crash;

import android.util.Log;

/**
 * Reports a throwable by logging it.
 */
public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "Reported", throwable);
    }
}
