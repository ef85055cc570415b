package com.google.android.gms.fitness.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Fit's side of an app's FitnessSensorService, not part of the Fit API: a run
 * or test plays Fit (or another app asking Fit for live data) with it. bind finds the app's sensor
 * service for a data type by its manifest filter (action SERVICE_INTERFACE, the type's MIME type)
 * and binds it; once connected, Fit's calls go to the service, and the points the service
 * publishes for a registered source are kept in order.
 */
public final class FitnessSensorServiceConnection implements ServiceConnection {

    private final Context context;
    private final List<DataPoint> publishedDataPoints = new ArrayList<>();
    private FitnessSensorService service;

    private FitnessSensorServiceConnection(Context context) {
        this.context = context;
    }

    /** Returns null when the app declares no sensor service for the data type. */
    public static FitnessSensorServiceConnection bind(Context context, DataType dataType) {
        Intent intent = new Intent(FitnessSensorService.SERVICE_INTERFACE).setPackage(context.getPackageName())
                .setType("vnd.google.fitness.data_type/" + dataType.getName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) return null;
        ServiceInfo info = services.get(0).serviceInfo;
        FitnessSensorServiceConnection connection = new FitnessSensorServiceConnection(context);
        context.bindService(intent.setComponent(new ComponentName(info.packageName, info.name)), connection,
                Context.BIND_AUTO_CREATE);
        return connection;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (binder instanceof FitnessSensorService.SensorServiceBinder) {
            service = ((FitnessSensorService.SensorServiceBinder) binder).service;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public boolean isConnected() {
        return service != null;
    }

    public List<DataSource> findDataSources(List<DataType> dataTypes) {
        return service.onFindDataSources(dataTypes);
    }

    public boolean register(DataSource dataSource) {
        return service.onRegister(new FitnessSensorServiceRequest(dataSource, dataPoints -> {
            synchronized (publishedDataPoints) {
                publishedDataPoints.addAll(dataPoints);
            }
        }));
    }

    public boolean unregister(DataSource dataSource) {
        return service.onUnregister(dataSource);
    }

    public List<DataPoint> getPublishedDataPoints() {
        synchronized (publishedDataPoints) {
            return new ArrayList<>(publishedDataPoints);
        }
    }

    public void unbind() {
        context.unbindService(this);
        service = null;
    }
}
