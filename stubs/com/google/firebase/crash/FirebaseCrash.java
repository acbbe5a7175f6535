// Stand-in for the crash-report service's client, which no registry here serves: it only logs
// the report that the app hands it.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void report(Throwable error) {
        Log.e("FirebaseCrash", "report", error);
    }
}
