package com.google.android.gms.fitness;

/**
 * Stand-in for Google Fit's FitnessActivities: the names of the activities a session can be, by
 * number; a number past the list is "unknown".
 */
public final class FitnessActivities {

    /**
     * Numbered by list position, not by Google Fit's activity codes.
     */
    private static final String[] NAMES = {
            "aerobics", "badminton", "basketball", "biking", "boxing", "circuit_training", "dancing",
            "elliptical", "football.soccer", "hiking", "interval_training", "rowing", "running",
            "skating", "skiing", "strength_training", "swimming", "tennis", "volleyball", "walking", "weightlifting", "yoga",
            "other"
    };

    private FitnessActivities() {
    }

    public static String getName(int activity) {
        return activity >= 0 && activity < NAMES.length ? NAMES[activity] : "unknown";
    }
}
