/*
 * Builds and serves a heart-rate-zone music library: every file ending in "mp3" under the music
 * directory is scanned, its ID3v2 BPM read, and the BPM range split into zoneCount equal-width
 * zones keyed 0 to zoneCount-1. The zone map is serialized after a non-empty scan, and the scanned
 * directory path is stored in default shared preferences; the constructor reloads that map and
 * rescans only when the zone count or directory no longer match. getFile rotates through a zone by
 * picking randomly among its least-played tracks, while artist, title, album and artwork are read
 * lazily from the tag on first request.
 */
package com.galtania.android.sport_gear_tracker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class BpmFileProvider implements Serializable {


    private static final String MUSIC_COLLECTION_DIRECTORY_CREATED_KEY = "MUSIC_COLLECTION_DIRECTORY_CREATED_KEY";
    public static final String MUSIC_COLLECTION_SERIALIZABLE_FILE_NAME = "musicCollection.ser";
    public static final String MUSIC_COLLECTION_SIZE_KEY = "MUSIC_COLLECTION_SIZE_KEY";
    private static String TAG = BpmFileProvider.class.getSimpleName();
    /**
     * Starts at the largest float and maxBPM at zero, so the first positive BPM read by processMp3
     * sets both; together they give the zone width in updateBpmCollection.
     */
    private float minBPM = Float.MAX_VALUE;
    private float maxBPM = 0f;
    /**
     * Transient so the Android context is skipped whenever the provider is serialized.
     */
    private final transient Context context;
    /**
     * After updateBpmCollection it holds one list per zone index from 0 to zoneCount-1, each list
     * holding the tracks whose BPM falls in that zone.
     */
    private HashMap<Integer, List<BpmMp3>> bpmCollection;
    private int zoneCount;


    /**
     * As a non-static inner class each track keeps a reference to its enclosing provider, so
     * serializing the map also serializes that provider's non-transient fields.
     */
    public class BpmMp3 implements Serializable, Comparable<BpmMp3> {
        private File file;
        private float bpm;
        /**
         * Transient, so play counts restart at zero after the map is reloaded, and the tag is read
         * from the file again on first use.
         */
        private transient int playCount;
        private transient ID3v2 tag;

        public BpmMp3(File f, float bpm) {
            file = f;
            this.bpm = bpm;
        }

        public File getFile() {
            return file;
        }

        public float getBpm() {
            return bpm;
        }

        @Override
        public int compareTo(@NonNull BpmMp3 another) {
            // Orders tracks by ascending BPM, with equal BPM comparing as zero.
            return bpm > another.bpm ? 1 : bpm == another.bpm ? 0 : -1;
        }

        private void createTag() {
            try {
                // Reads with a 64 KiB buffer and without scanning the whole file; on failure tag
                // stays null, so the next getter call tries again.
                Mp3File mp3file = new Mp3File(file, 64 * 1024, false);
                if (mp3file.hasId3v2Tag()) {
                    tag = mp3file.getId3v2Tag();
                }
            } catch (IOException | UnsupportedTagException | InvalidDataException e) {
                e.printStackTrace();
            }
        }

        public String getArtist() {
            if (tag == null) {
                createTag();
            }
            // Returns an empty string when the file has no ID3v2 tag or the tag has no artist; the
            // title and album getters follow the same rule.
            return tag == null ? "" : tag.getArtist() == null ? "" : tag.getArtist();
        }

        public String getTitle() {
            if (tag == null) {
                createTag();
            }
            return tag == null ? "" : tag.getTitle() == null ? "" : tag.getTitle();
        }

        public String getAlbum() {
            if (tag == null) {
                createTag();
            }
            return tag == null ? "" : tag.getAlbum() == null ? "" : tag.getAlbum();
        }

        @Nullable
        public byte[] getAlbumImage() {
            if (tag == null) {
                createTag();
            }
            return tag == null ? null : tag.getAlbumImage();
        }

        @NonNull
        public Bitmap getAlbumBitmap(Context context) {
            byte[] albumIcon = getAlbumImage();
            Bitmap albumBitmap;
            if (albumIcon != null) {
                albumBitmap = BitmapFactory.decodeByteArray(albumIcon, 0, albumIcon.length);
            } else {
                Log.w(TAG, "No album art");
                // A blank 1x1 bitmap stands in when there is no embedded image, so callers get a
                // bitmap rather than null in that case.
                albumBitmap = Bitmap.createBitmap(context.getResources().getDisplayMetrics(), 1, 1, Bitmap.Config.ARGB_8888);
            }
            return albumBitmap;
        }
    }

    public BpmFileProvider(Context context, int zoneCount) {
        this.context = context;
        this.zoneCount = zoneCount;
        Object deserializedObject = Logger.readSerializable(context, BpmFileProvider.MUSIC_COLLECTION_SERIALIZABLE_FILE_NAME);
        if (deserializedObject != null && deserializedObject instanceof HashMap) {
            try {
                bpmCollection = (HashMap<Integer, List<BpmMp3>>) deserializedObject;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "Failed to deSerialize");
        }
        // A rescan happens when nothing usable was loaded or when the stored zone count or
        // directory differs from the current ones.
        if (bpmCollection == null || !isUpToDate(zoneCount)) {
            updateBpmCollection();
        }
    }

    private boolean isUpToDate(int zoneCount) {
        File musicDirectory = SportGearTracker.getMusicDirectory();
        String musicDirectoryPath = musicDirectory.getAbsolutePath();
        int hashMapSize = bpmCollection.keySet().size();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to the current path, so when no directory was ever stored the path check passes
        // and only the zone count decides.
        String createdDirectoryKey = defaultSharedPreferences.getString(MUSIC_COLLECTION_DIRECTORY_CREATED_KEY, musicDirectoryPath);
        // For example, a map saved with 5 zones and a request for 6 zones gives false and triggers
        // a rescan.
        return hashMapSize == zoneCount && createdDirectoryKey.equals(musicDirectoryPath);
    }


    public static float readBpm(File file) {
        try {
            Mp3File mp3file = new Mp3File(file, 64 * 1024, false);
            if (mp3file.hasId3v2Tag()) {
                ID3v2 id3v2Tag = mp3file.getId3v2Tag();
                return id3v2Tag.getBPM();
            }
        } catch (IOException | UnsupportedTagException | InvalidDataException e) {
            e.printStackTrace();
        }
        // -1 means no ID3v2 tag or a failed read; processMp3 keeps only positive values.
        return -1f;
    }


    @Nullable
    public BpmMp3 getFile(int zone) {
        BpmMp3 resultFile;
        List<BpmMp3> bpmMp3s = getBpmMp3s(zone);
        if (!bpmMp3s.isEmpty()) {
            int minPlayCount = Integer.MAX_VALUE;
            List<BpmMp3> leastPlayedFiles = new ArrayList<>();
            // A single pass tracks the lowest play count, restarting the candidate list when a
            // lower count appears and appending ties; counts [2, 1, 1, 3] leave the two tracks
            // with count 1.
            for (BpmMp3 bpmMp3 : bpmMp3s) {
                if (bpmMp3.playCount < minPlayCount) {
                    minPlayCount = bpmMp3.playCount;
                    leastPlayedFiles = new ArrayList<>();
                    leastPlayedFiles.add(bpmMp3);
                } else if (bpmMp3.playCount == minPlayCount) {
                    leastPlayedFiles.add(bpmMp3);
                }
            }
            Random r = new Random();
            int randomPosition = r.nextInt(leastPlayedFiles.size());
            resultFile = leastPlayedFiles.get(randomPosition);
            Log.d(TAG, "Zone " + zone + ". Returned file: " + resultFile.getFile().getName() + " with bpm: " + resultFile.getBpm());
            // Increments the chosen track's count so the next call in this zone prefers the other
            // least-played tracks.
            resultFile.playCount++;
        } else {
            resultFile = null;
            Log.d(TAG, "Zone" + zone + " .Returned null");
        }
        return resultFile;
    }

    @NonNull
    public List<BpmMp3> getBpmMp3s(int zone) {
        // Returns the list stored in the map itself, not a copy, which is why addToCollection can
        // append through it.
        return bpmCollection.get(zone);
    }


    public void updateBpmCollection() {
        // Empty lists are created for every zone before scanning, so each zone index maps to a
        // list even when no track lands in it.
        bpmCollection = new HashMap<>();
        for (int i = 0; i < zoneCount; i++) {
            bpmCollection.put(i, new ArrayList<BpmMp3>());
        }
        File musicDirectory = SportGearTracker.getMusicDirectory();
        List<BpmMp3> bpmMp3List = new ArrayList<>();
        scanDirectoryWithRecursion(musicDirectory, bpmMp3List);
        int recognizedCount = 0;
        Log.d(TAG, "bpmMp3List.size() " + bpmMp3List.size());
        if (!bpmMp3List.isEmpty()) {
            // With min 90 and max 150 over 3 zones the step is 20, giving upper bounds 110, 130
            // and 150; a 120 BPM track lands in zone 1. If every track has the same BPM the step
            // is 0 and all tracks go to zone 0.
            float bpmStep = (maxBPM - minBPM) / zoneCount;
            for (BpmMp3 bpmMp3 : bpmMp3List) {
                float bpm = bpmMp3.getBpm();
                for (int i = 0; i < zoneCount; i++) {
                    // Every bpm is at most maxBPM, so the last zone takes whatever earlier zones
                    // did not, even when float rounding puts its bound just below maxBPM.
                    if (bpm <= minBPM + (i + 1) * bpmStep || i == zoneCount - 1) {
                        addToCollection(i, bpmMp3);
                        recognizedCount++;
                        break;
                    }
                }
            }
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        // The map and directory path are saved only when at least one track was placed, but the
        // recognized count is written every time, so an empty scan stores 0.
        if (!isEmpty()) {
            Logger.writeSerializable(context, bpmCollection, BpmFileProvider.MUSIC_COLLECTION_SERIALIZABLE_FILE_NAME);
            edit.putString(MUSIC_COLLECTION_DIRECTORY_CREATED_KEY, musicDirectory.getAbsolutePath());
        }
        edit.putInt(MUSIC_COLLECTION_SIZE_KEY, recognizedCount).apply();
    }

    private void addToCollection(int zone, BpmMp3 bpmMp3) {
        getBpmMp3s(zone).add(bpmMp3);
    }

    private void scanDirectoryWithRecursion(File directory, List<BpmMp3> result) {
        // listFiles returns null for a path that is not a readable directory, and such a path is
        // then skipped.
        File[] fList = directory.listFiles();
        if (fList != null) {
            for (File f : fList) {
                if (f.isFile()) {
                    // Matches names ending in lowercase "mp3" without checking for a dot, so
                    // differently cased extensions are ignored.
                    if (f.getName().endsWith("mp3")) {
                        processMp3(f, result);
                    }
                } else if (f.isDirectory()) {
                    scanDirectoryWithRecursion(f, result);
                }
            }
        }
    }

    private void processMp3(File f, List<BpmMp3> result) {
        float bpm = readBpm(f);
        Log.d(TAG, "File: " + f.getName() + "BPM: " + bpm);
        // Files without a positive BPM are left out, so they affect neither the BPM range nor any
        // zone.
        if (bpm > 0) {
            if (bpm < minBPM) {
                minBPM = bpm;
            }
            if (bpm > maxBPM) {
                maxBPM = bpm;
            }
            result.add(new BpmMp3(f, bpm));
        }
    }

    public boolean isEmpty() {
        // Reports empty both when no map exists and when every zone list is empty.
        boolean isEmpty = true;
        if (bpmCollection != null) {
            Collection<List<BpmMp3>> values = bpmCollection.values();
            for (List<BpmMp3> bpmMp3List : values) {
                if (!bpmMp3List.isEmpty()) {
                    isEmpty = false;
                    break;
                }
            }
        }
        return isEmpty;
    }

    public int getZoneCount() {
        return zoneCount;
    }
}
