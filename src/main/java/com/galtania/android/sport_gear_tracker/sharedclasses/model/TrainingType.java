/*
 * Lists the sources a training can be recorded from, each with a fixed priority number.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.model;

import java.io.Serializable;

public enum TrainingType implements Serializable {
    HeartRate, Cadence, BicycleSpeed, Other, Location, Speed;

    /**
     * HeartRate gets the highest value, 100; Other falls to the default branch and gets 0, the
     * lowest.
     */
    public static int getPriority(TrainingType type) {
        switch (type) {
            case HeartRate: {
                return 100;
            }
            case BicycleSpeed: {
                return 90;
            }
            case Cadence: {
                return 80;
            }
            case Location: {
                return 50;
            }
            case Speed: {
                return 20;
            }
            default: {
                return 0;
            }
        }
    }
}
