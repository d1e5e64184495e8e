/*
 * The contract the unit enums share: a format, a factor from the base unit, cycling to the next
 * unit, and printing.
 */
package com.braleza.aviator.settings;

public interface Units {

    String getFormat();

    double getMultiplier();

    Units next();

    String print(double value);

}
