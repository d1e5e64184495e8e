/*
 * Contract for types that produce marker text through buildMarkerString.
 */
package com.braleza.aviator;

public interface MarkerStringBuilder {
    public String buildMarkerString();
}
