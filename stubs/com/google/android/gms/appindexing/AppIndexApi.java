/*
 * Stand-in for Google Play services' App Indexing (not served by the registries here):
 * start and end only log the action's type, name and url.
 */
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {

    private static final String TAG = "AppIndex";

    /**
     * Only logs; returns no PendingResult.
     */
    public void start(GoogleApiClient client, Action action) {
        Log.i(TAG, "start " + action);
    }

    public void end(GoogleApiClient client, Action action) {
        Log.i(TAG, "end " + action);
    }
}
