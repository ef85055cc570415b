package com.google.android.gms.fitness.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.List;

/**
 * Stand-in for Google Fit's FitnessSensorService: an app's service that offers its own sensor data
 * to Fit. Fit binds it with the action SERVICE_INTERFACE and a data type's MIME type
 * (FitnessSensorServiceConnection plays Fit's side) and then asks for its data sources and
 * registers for them.
 */
public abstract class FitnessSensorService extends Service {

    public static final String SERVICE_INTERFACE = "com.google.android.gms.fitness.service.FitnessSensorService";

    /** The binder Fit gets: it leads to the service itself. */
    static final class SensorServiceBinder extends Binder {
        final FitnessSensorService service;

        SensorServiceBinder(FitnessSensorService service) {
            this.service = service;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Unlike Fit's remote binder, this one holds the service object itself and so works only
        // in-process.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? new SensorServiceBinder(this) : null;
    }

    public abstract List<DataSource> onFindDataSources(List<DataType> dataTypes);

    public abstract boolean onRegister(FitnessSensorServiceRequest request);

    public abstract boolean onUnregister(DataSource dataSource);
}
