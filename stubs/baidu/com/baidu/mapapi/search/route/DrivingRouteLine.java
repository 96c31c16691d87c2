/* Stand-in for the Baidu search SDK's driving route (no registry serves the SDK): its ends, steps, length and time; the stand-in planner's route is one straight step. */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteLine {
    private RouteNode starting;
    private RouteNode terminal;
    private final List<DrivingStep> steps = new ArrayList<>();
    private int distance;
    private int duration;

    /**
     * One step from a to b: its length the great-circle distance, its time that length at the given speed
     * (metres per second).
     */
    static DrivingRouteLine straight(LatLng a, LatLng b, double speed) {
        DrivingRouteLine line = new DrivingRouteLine();
        line.starting = RouteNode.location(a);
        line.terminal = RouteNode.location(b);
        DrivingStep step = new DrivingStep();
        step.wayPoints.add(a);
        step.wayPoints.add(b);
        line.steps.add(step);
        line.distance = (int) Math.round(DistanceUtil.getDistance(a, b));
        line.duration = (int) Math.round(line.distance / speed);
        return line;
    }

    public RouteNode getStarting() {
        return starting;
    }

    public RouteNode getTerminal() {
        return terminal;
    }

    public List<DrivingStep> getAllStep() {
        return steps;
    }

    /**
     * Length in metres.
     */
    public int getDistance() {
        return distance;
    }

    /**
     * Time in seconds.
     */
    public int getDuration() {
        return duration;
    }

    public static class DrivingStep {
        private final List<LatLng> wayPoints = new ArrayList<>();

        public List<LatLng> getWayPoints() {
            return wayPoints;
        }
    }
}
