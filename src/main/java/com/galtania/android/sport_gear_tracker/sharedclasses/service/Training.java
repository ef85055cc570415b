/*
 * Holds one training session's data: heart-rate samples, recorded locations tagged with the latest
 * heart-rate value, and per-type calculators that derive values from them. Incoming values enter
 * through add(TypeValueContainer), which routes them by type to the heart-rate path, the location
 * path or the speed setter. Each path feeds the matching ParametersProvider and, when a
 * ValueUpdateListener is set, notifies it. Session state and the slave flag are static, and the
 * current instance is reached through a static weak reference that every constructor refreshes.
 * Providers must be registered before values arrive: location samples are dropped without a
 * location provider, and heart-rate samples are stored but not calculated.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.service;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galtania.android.sport_gear_tracker.sharedclasses.model.LocationContainer;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.LocationWithValue;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TypeValueContainer;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.LocationParametersProvider;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;
import com.galtania.chartbuilder.ElementHistory;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class Training implements Serializable {

    public static final String ACTION_TRAINING_STOPPED = "ACTION_TRAINING_STOPPED";
    public static final String ACTION_CHANGED_SLAVERY_STATE = "ACTION_CHANGED_SLAVERY_STATE";
    /**
     * Static, so it is shared by every Training instance. It starts as STOPPED and is overwritten
     * by the State constructor and setState.
     */
    private static State state = State.STOPPED;
    @NonNull
    private static WeakReference<Training> reference = new WeakReference<>(null);
    private static boolean canBeSlave;
    /**
     * Kept sorted after every insertion. A second provider of the same type stays in this list but
     * replaces the earlier one in the map.
     */
    private List<ParametersProvider> parametersProviderList = new ArrayList<>();
    private Map<TrainingType, ParametersProvider> parametersProviderMap = new EnumMap<>(TrainingType.class);
    private List<ElementHistory> historyList = new ArrayList<>();
    private List<LocationWithValue> locationList = new ArrayList<>();
    /**
     * Not serialized, so it is null after deserialization until set again; every notification is
     * skipped while it is null.
     */
    private transient ValueUpdateListener valueUpdateListener;

    /**
     * Every construction makes the new object the instance returned by get() and used by the
     * static provider lookups.
     */
    Training() {
        createReference();
    }

    Training(State state) {
        this();
        // Changes the static state, so it affects what isRunning and isSlave report for all
        // instances.
        Training.state = state;
    }

    public void addParametersProvider(ParametersProvider provider) {
        parametersProviderList.add(provider);

        // Sorting relies on the providers' own ordering, so list order follows that ordering
        // rather than insertion order.
        Collections.sort(parametersProviderList);

        parametersProviderMap.put(provider.getType(), provider);
    }

    /**
     * Each type expects a matching value: an ElementHistory for HeartRate, a LocationContainer for
     * Location and a Float for Speed. A mismatched value throws ClassCastException, and any other
     * type is ignored.
     */
    public synchronized void add(TypeValueContainer typeValueContainer) {
        TrainingType type = typeValueContainer.getTrainingType();
        Serializable value = typeValueContainer.getValue();
        switch (type) {
            case HeartRate:
                ElementHistory elementHistory = (ElementHistory) typeValueContainer.getValue();
                add(elementHistory);
                break;
            case Location:
                LocationContainer locationContainer = (LocationContainer) typeValueContainer.getValue();
                addLocation(locationContainer);
                break;
            case Speed:
                // Goes straight to the provider, so unlike setSpeed this path sends no
                // onSpeedUpdate notification.
                LocationParametersProvider locationParametersProvider = getLocationParametersProvider();
                if(locationParametersProvider != null) {
                    locationParametersProvider.setSpeed((Float) value);
                }
                break;
            default:
                break;
        }
    }

    public synchronized void add(ElementHistory elementHistory) {
        // The sample is stored before calculation and notification, so listeners that query
        // getHistoryPoints already see it.
        historyList.add(elementHistory);

        ParametersProvider parametersProvider = parametersProviderMap.get(TrainingType.HeartRate);

        if (parametersProvider != null) {
            parametersProvider.calculate(elementHistory.getTimeStamp(), elementHistory.getValue());
        }

        if (valueUpdateListener != null) {
            valueUpdateListener.onValueUpdate(TrainingType.HeartRate, elementHistory);
        }
    }

    public Map<TrainingType, ParametersProvider> getParametersProviderMap() {
        return parametersProviderMap;
    }

    public List<ParametersProvider> getParametersProviderList() {
        return parametersProviderList;
    }

    public void addLocation(Location location) {
        // Uses the static lookup, so it reads the provider of the most recently referenced
        // Training, which may not be this instance.
        LocationParametersProvider locationParametersProvider = getLocationParametersProvider();
        if (locationParametersProvider != null) {
            locationParametersProvider.calculate(location.getTime(), location);
            // Each stored location carries the last heart-rate value, or 0 when no sample has
            // arrived yet.
            LocationWithValue locationWithValue = new LocationWithValue(location.getLatitude(),
                    location.getLongitude(),
                    location.getAltitude(),
                    (historyList == null || historyList.isEmpty()) ?
                            0 :
                            historyList.get(historyList.size() - 1).getValue());
            locationList.add(locationWithValue);

            if (valueUpdateListener != null) {
                valueUpdateListener.onLocationUpdate(location, locationParametersProvider.getSecondaryValue() * 1000);
            }
        }
    }

    /**
     * Unlike the Location overload, this path stores and calculates but never notifies the
     * listener.
     */
    public void addLocation(LocationContainer locationContainer) {
        LocationParametersProvider locationParametersProvider = getLocationParametersProvider();
        if (locationParametersProvider != null) {
            locationParametersProvider.calculate(locationContainer);
            LocationWithValue locationWithValue = new LocationWithValue(locationContainer.getLatitude(),
                    locationContainer.getLongitude(),
                    locationContainer.getAltitude(),
                    (historyList == null || historyList.isEmpty()) ?
                            0 :
                            historyList.get(historyList.size() - 1).getValue());
            locationList.add(locationWithValue);
        }
    }

    public void setSpeed(float speed) {
        // Looks in this instance's own map, not through the static reference. The listener is
        // notified only when a location provider exists.
        LocationParametersProvider locationParametersProvider = (LocationParametersProvider) parametersProviderMap.get(TrainingType.Location);
        if (locationParametersProvider != null) {
            locationParametersProvider.setSpeed(speed);
            if (valueUpdateListener != null) {
                valueUpdateListener.onSpeedUpdate(speed);
            }
        }

    }

    public void setHistoryList(List<ElementHistory> historyList) {
        // A null argument becomes an empty list. Otherwise the given list itself is kept, so later
        // changes the caller makes to it show through here.
        this.historyList = historyList == null ? new ArrayList<ElementHistory>() : historyList;
    }

    public void setLocationList(List<LocationWithValue> locationList) {
        this.locationList = locationList == null ? new ArrayList<LocationWithValue>() : locationList;
    }

    public boolean isHistoryEmpty() {
        return historyList.isEmpty();
    }

    /**
     * With from below 1 and last equal to 0, it returns the full history. Otherwise a positive
     * last moves the start to max(from, newest timestamp - last). For example, with timestamps 10,
     * 20 and 30, from=0 and last=15, the start becomes 15 and the result is [20, 30]. The scan is
     * linear and expects timestamps in ascending order. A new list is returned in every case.
     */
    public synchronized List<ElementHistory> getHistoryPoints(long from, long last) {
        List<ElementHistory> result;

        if (historyList == null) {
            result = new ArrayList<>(0);
        } else if (from < 1 && last == 0) {
            result = getHistoryList();
        } else {
            if (last > 0 && !historyList.isEmpty()) {
                long maxTimeStamp = historyList.get(historyList.size() - 1).getTimeStamp();
                from = Math.max(from, maxTimeStamp - last);
            }

            int i;

            for (i = 0; i < historyList.size(); i++) {
                if (historyList.get(i).getTimeStamp() >= from) {
                    break;
                }
            }

            if (i == historyList.size()) {
                result = new ArrayList<>(historyList);
            } else {
                result = new ArrayList<>(historyList.subList(i, historyList.size()));
            }
        }

        return result;
    }

    public List<ElementHistory> getHistoryList() {
        // A shallow copy: callers can reorder or trim it freely, but the ElementHistory objects
        // are shared.
        return new ArrayList<>(historyList);
    }

    public List<LocationWithValue> getLocationList() {
        // Returns the internal list itself, not a copy.
        return locationList;
    }

    public static boolean isRunning() {
        return state == State.RUNNING;
    }

    public static boolean isSlave() {
        return state == State.SLAVE;
    }

    static void setState(State state) {
        Training.state = state;
    }

    public static State getState() {
        return state;
    }

    @Nullable
    public static Training get() {
        return reference.get();
    }

    public static void setCanBeSlave(boolean canBeSlave) {
        Training.canBeSlave = canBeSlave;
    }

    public static boolean isCanBeSlave() {
        return canBeSlave;
    }

    public void setValueUpdateListener(ValueUpdateListener valueUpdateListener) {
        this.valueUpdateListener = valueUpdateListener;
    }

    /**
     * Public, so any instance can make itself the target of get() and the static lookups.
     */
    public void createReference() {
        reference = new WeakReference<>(this);
    }

    /**
     * Returns null when no instance is reachable or no Location provider is registered. The cast
     * assumes the Location provider is a LocationParametersProvider.
     */
    public static LocationParametersProvider getLocationParametersProvider() {
        Training training = get();
        if (training != null) {
            return (LocationParametersProvider) training.parametersProviderMap.get(TrainingType.Location);
        }

        return null;
    }

    @Nullable
    public static ParametersProvider getHeartRateParametersProvider() {
        Training training = get();
        if (training != null) {
            return training.parametersProviderMap.get(TrainingType.HeartRate);
        }

        return null;
    }

    /**
     * Callbacks run synchronously on whichever thread calls add, addLocation or setSpeed.
     */
    interface ValueUpdateListener {
        void onValueUpdate(TrainingType trainingType, ElementHistory elementHistory);

        void onLocationUpdate(Location location, float speed);

        void onSpeedUpdate(float speed);
    }

    public enum State {
        RUNNING,
        STOPPED,
        SLAVE
    }
}
