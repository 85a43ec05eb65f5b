/*
 * Stand-in for the TestFlight SDK's TestFlight class, which no registry serves. It logs each
 * checkpoint it is told, under the tag "TestFlight".
 */
package com.testflightapp.lib;

import android.util.Log;

public class TestFlight {

    private static final String TAG = "TestFlight";

    public static void passCheckpoint(String checkpointName) {
        Log.i(TAG, "Checkpoint passed: " + checkpointName);
    }
}
