package com.google.android.gms.wearable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Stand-in for the wearable data layer's Asset: a blob of bytes carried by a data item, known by
 * the SHA-1 digest of its bytes.
 */
public final class Asset {

    private final byte[] data;
    private final String digest;

    /**
     * The digest is made here from the bytes as soon as the asset is created, while an Asset made
     * from bytes by the public library has a null digest until the data layer stores it.
     */
    private Asset(byte[] data) {
        this.data = data;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            digest = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data);
    }

    public byte[] getData() {
        return data;
    }

    public String getDigest() {
        return digest;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Asset && Arrays.equals(((Asset) o).data, data);
    }

    @Override
    public int hashCode() {
        return digest.hashCode();
    }

    @Override
    public String toString() {
        return "Asset[@" + digest + ", " + data.length + " bytes]";
    }
}
