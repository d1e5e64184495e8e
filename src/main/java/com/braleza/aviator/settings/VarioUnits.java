/*
 * Turns a climb rate given in meters per second into signed text in m/s or feet per minute, and
 * next toggles between the two.
 */
package com.braleza.aviator.settings;

import java.util.Locale;

public enum VarioUnits implements Units {

    METERS("%+.1f\u00a0m/s", 1.),
    /**
     * 3.28084 ft × 60 s gives 196.85. So 1 m/s prints as "+197 ft/m", and -0.5 m/s in METERS
     * prints as "-0.5 m/s".
     */
    FEET("%+.0f\u00a0ft/m", 196.85);

    private final String format;
    private final double multiplier;

    VarioUnits(String format, double multiplier) {
        this.format = format;
        this.multiplier = multiplier;
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public double getMultiplier() {
        return multiplier;
    }

    @Override
    public VarioUnits next() {
        VarioUnits[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    @Override
    public String print(double value) {
        return String.format(Locale.getDefault(), format, value * multiplier);
    }
}
