/*
 * Turns a distance given in meters into kilometer, nautical-mile or mile text. print scales the
 * value by the constant's factor and picks one of two formats, and next cycles through the
 * constants, wrapping at the end.
 */
package com.braleza.aviator.settings;

import java.util.Locale;

public enum DistanceUnits implements Units {

    KILOMETERS("%.0f\u00a0km", 0.001, "%.1f km"),
    NM("%.0f\u00a0nm", 0.000539957, "%.1f nm"),
    MILES("%.0f\u00a0mil", 0.000621371, "%.1f mil");

    private final String format;
    private final double multiplier;
    private final String formatSmall;

    DistanceUnits(String format, double multiplier, String formatSmall) {
        this.format = format;
        this.formatSmall = formatSmall;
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
    public DistanceUnits next() {
        DistanceUnits[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    @Override
    public String print(double value) {
        value *= multiplier;
        // Converted values below 10, negatives included, keep one decimal. For example, 2500 m in
        // KILOMETERS becomes 2.5 and prints as "2.5 km", while 25000 m prints as "25 km".
        if (value < 10.) {
            return String.format(Locale.getDefault(), formatSmall, value);
        }
        return String.format(Locale.getDefault(), format, value);
    }
}
