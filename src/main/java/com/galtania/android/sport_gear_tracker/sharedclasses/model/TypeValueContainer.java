/*
 * Pairs a TrainingType with any Serializable value so both travel as one serializable object.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.model;

import java.io.Serializable;

public class TypeValueContainer implements Serializable {
    private TrainingType trainingType;
    private Serializable value;

    public TypeValueContainer(TrainingType trainingType, Serializable data) {
        this.trainingType = trainingType;
        this.value = data;
    }

    public TrainingType getTrainingType() {
        return trainingType;
    }

    public Serializable getValue() {
        return value;
    }
}
