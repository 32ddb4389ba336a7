package com.direction;

/**
 * Why a route request failed.
 */
public class RouteException extends Exception {

    public RouteException(String message) {
        super(message);
    }
}
