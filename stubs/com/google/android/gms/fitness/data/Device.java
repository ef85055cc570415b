package com.google.android.gms.fitness.data;

/**
 * Stand-in for Google Fit's Device: the hardware a data source reads from.
 */
public final class Device {

    public static final int TYPE_CHEST_STRAP = 4;

    private final String manufacturer;
    private final String model;
    private final String uid;
    private final int type;

    public Device(String manufacturer, String model, String uid, int type) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.uid = uid;
        this.type = type;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getUid() {
        return uid;
    }

    public int getType() {
        return type;
    }
}
