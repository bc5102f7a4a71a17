// Stand-in for Firebase Crash Reporting, which no registry here serves: it writes each message to
// the Android log under its own tag.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
