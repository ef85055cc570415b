package com.galtania.android.sport_gear_tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.gui.TrainingLogs;
import com.galtania.android.sport_gear_tracker.service.WearableSynchronizationService;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.WearablePeer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The watch's part in the tests, played through the wearable stand-in: what it puts and sends is
 * Java-serialized objects (or a file's bytes) in assets, as the watch's sync service makes them.
 */
public final class Watch {
    public static final String ID = "watch";

    private Watch() {
    }

    /**
     * Runs the phone's sync service from the intent the Application started, once the app has read
     * its trainings; the service's background tasks then run in turn on the main thread.
     */
    public static WearableSynchronizationService startSync() {
        // Waits for the app's start-up so the service sees the trainings the app has already read.
        TrainingLogs.awaitStartUp();
        // The next started service must be the sync service. An empty queue gives null here and
        // fails on getComponent().
        Intent intent = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(WearableSynchronizationService.class.getName(), intent.getComponent().getClassName());
        // Replaces the executor Phone.boot() set: each task runs on the thread that executes it,
        // which here is the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WearableSynchronizationService service = Robolectric.buildService(WearableSynchronizationService.class, intent)
                .create().startCommand(0, 1).get();
        Phone.idle();
        return service;
    }

    public static void connect() {
        WearablePeer.connect(Phone.app(), ID, "Watch");
        Phone.idle();
    }

    /** The watch puts a data item: key, value pairs; a byte[] value (a file's content) goes as it is. */
    public static void put(String path, Object... keysAndValues) throws IOException {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        // The arguments must come in pairs with a String key. An odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            // Any other value must be Serializable.
            byte[] bytes = value instanceof byte[] ? (byte[]) value : serialize(value);
            request.getDataMap().putAsset((String) keysAndValues[i], Asset.createFromBytes(bytes));
        }
        WearablePeer.putDataItem(Phone.app(), ID, request);
        Phone.idle();
    }

    /** The object the phone put in its latest item at the path, under the key. */
    public static Object read(String path, String key) throws Exception {
        byte[] bytes = WearablePeer.getDataMap(Phone.app(), path).getAsset(key).getData();
        // Reverses serialize(); the asset must hold one Java-serialized object.
        return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
    }

    public static void send(String path) {
        // The payload is empty; only the path carries meaning.
        WearablePeer.sendMessage(Phone.app(), ID, path, new byte[0]);
        Phone.idle();
    }

    /** The paths of the messages the phone sent the watch, in order. */
    public static List<String> received() {
        List<String> paths = new ArrayList<>();
        for (MessageEvent message : WearablePeer.getReceivedMessages(Phone.app(), ID)) paths.add(message.getPath());
        return paths;
    }

    /** A finished heart-rate training log, named and written as Logger writes one. */
    public static File trainingLog(long start, int... bpm) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + Phone.app().getPackageName() + "/files/user/detailed");
        dir.mkdirs();
        // One beat a second, and calories equal the number of beats. For example, 3 beats give
        // time=3000 and calories=3.
        long time = bpm.length * 1000L;
        // The name starts with "#", so Strap.logs() lists it.
        File file = new File(dir, "#date=" + start + "#time=" + time + "#calories=" + bpm.length + "#type=HeartRate#version=4.txt");
        try (FileWriter writer = new FileWriter(file)) {
            // For example, start=1000 and bpm {60, 61} write "1000;accuracy3;Heart rate;60" and
            // "2000;accuracy3;Heart rate;61".
            for (int i = 0; i < bpm.length; i++) writer.write((start + i * 1000L) + ";accuracy3;Heart rate;" + bpm[i] + "\n");
        }
        return file;
    }

    /** The texts of the text views under the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Subclasses of TextView, such as buttons, count too. The children are walked depth-first
        // in child order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffer. toByteArray() is only complete after the try
        // block.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }
}
