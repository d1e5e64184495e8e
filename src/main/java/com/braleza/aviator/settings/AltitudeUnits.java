/*
 * Turns an altitude given in meters into display text. Each constant pairs a format with a factor
 * from meters. print scales the value and formats it in the default locale, and next steps through
 * the units in declaration order.
 */
package com.braleza.aviator.settings;

import java.util.Locale;

public enum AltitudeUnits implements Units {

    METERS("%.0f\u00a0m", 1.),
    FEET("%.0f\u00a0ft", 3.280839895);

    private final String format;
    private final double multiplier;

    AltitudeUnits(String format, double multiplier) {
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
    public AltitudeUnits next() {
        AltitudeUnits[] values = values();
        // The modulo wraps past the last constant, so FEET returns METERS.
        return values[(ordinal() + 1) % values.length];
    }

    @Override
    public String print(double value) {
        return String.format(Locale.getDefault(), format, value * multiplier);
    }
}
