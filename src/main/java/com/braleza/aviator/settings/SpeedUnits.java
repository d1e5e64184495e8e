/*
 * Turns a speed given in meters per second into text in one of four units. print multiplies by the
 * constant's factor and formats with no decimals in the default locale, and next cycles through
 * the units, wrapping from MILESPERHOUR back to METERSPERSECOND.
 */
package com.braleza.aviator.settings;

import java.util.Locale;

public enum SpeedUnits implements Units {

    METERSPERSECOND("%.0f\u00a0m/s", 1.),
    /**
     * For example, 10 m/s becomes 19.4384 and prints as "19 kts".
     */
    KNOTS("%.0f\u00a0kts", 1.94384),
    KILOMETERSPERHOUR("%.0f\u00a0km/h", 3.6),
    MILESPERHOUR("%.0f\u00a0mph", 2.23694);

    private final String format;
    private final double multiplier;

    SpeedUnits(String format, double multiplier) {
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
    public SpeedUnits next() {
        SpeedUnits[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    @Override
    public String print(double value) {
        return String.format(Locale.getDefault(), format, value * multiplier);
    }
}
