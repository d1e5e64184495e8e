/*
 * Stand-in for the Places SDK's AutocompleteActivityMode (no version of the SDK is served here, and
 * its service is not reachable).
 */
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN
}
