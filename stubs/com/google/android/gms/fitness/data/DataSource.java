package com.google.android.gms.fitness.data;

import android.content.Context;

/**
 * Stand-in for Google Fit's DataSource: where data of one type comes from (an app's package, or a
 * device), raw or derived from other data.
 */
public final class DataSource {

    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final DataType dataType;
    private final int type;
    private final String appPackageName;
    private final Device device;

    private DataSource(Builder builder) {
        dataType = builder.dataType;
        type = builder.type;
        appPackageName = builder.appPackageName;
        device = builder.device;
    }

    public static final class Builder {
        private DataType dataType;
        private int type;
        private String appPackageName;
        private Device device;

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setAppPackageName(String packageName) {
            appPackageName = packageName;
            return this;
        }

        public Builder setAppPackageName(Context context) {
            return setAppPackageName(context.getPackageName());
        }

        public Builder setDevice(Device device) {
            this.device = device;
            return this;
        }

        /**
         * Nothing is checked here: an unset data type stays null and an unset type reads as
         * TYPE_RAW, while Google Fit's builder throws IllegalStateException for either.
         */
        public DataSource build() {
            return new DataSource(this);
        }
    }

    public DataType getDataType() {
        return dataType;
    }

    public int getType() {
        return type;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public String toString() {
        return "DataSource{" + (type == TYPE_RAW ? "raw" : "derived") + ":" + dataType.getName() + ":"
                + (device != null ? device.getUid() : appPackageName) + "}";
    }
}
