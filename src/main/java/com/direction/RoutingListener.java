package com.direction;

import java.util.List;

/**
 * Receives the outcome of a Routing request, always on the main thread.
 */
public interface RoutingListener {

    void onRoutingFailure(RouteException e);

    void onRoutingStart();

    /**
     * shortestRouteIndex is the index in route of the route with the smallest distance.
     */
    void onRoutingSuccess(List<Route> route, int shortestRouteIndex);

    void onRoutingCancelled();
}
