/*
 * Callbacks a parser uses to return air spaces, aerodromes, points, a flight plan, or a failure.
 */
package com.braleza.aviator.airspace;

import com.braleza.aviator.flightplan.FlightPlan;

import java.util.Set;

public interface BackgroundLoader {
    void loadingFinished(Set<AirSpace> airSpaces, Set<Aerodrome> aerodromes, Set<POI> pointsOfInterest);
    void loadingFPFinished(FlightPlan flightPlan);
    void loadingFailed();
}
