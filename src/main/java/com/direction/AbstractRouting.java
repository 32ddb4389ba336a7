package com.direction;

/**
 * Base of a route request; it names the travel modes a request can ask for.
 */
public abstract class AbstractRouting {

    /**
     * Travel modes of the Directions web service that the app uses.
     */
    public enum TravelMode {
        DRIVING
    }
}
