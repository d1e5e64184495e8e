/*
 * Stand-in for the Places SDK's Places (no version of the SDK is served here, and its service is not
 * reachable). No search is performed: there is nothing to set up.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
    }
}
