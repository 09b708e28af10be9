/*
 * Stand-in for Google Play services' GoogleApiClient (not served by the registries here):
 * a plain client of the App Indexing stand-in, with only the calls the app makes.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    /**
     * Connect and disconnect do nothing here.
     */
    public void connect() {
    }

    public void disconnect() {
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }
}
