/*
 * Checks that feedback sent from the main menu becomes a mail. The test first writes a training
 * file under the app's user/detailed folder. It then opens the feedback screen, types a comment,
 * ticks both attachment boxes and submits. The started activity is read back as a chooser, whose
 * wrapped intent must carry the address, the text and the two attachments in a set order.
 */
package com.galtania.android.sport_gear_tracker.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.Phone;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/** Feedback by e-mail from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void feedbackComposesAMailToTheDeveloperWithDetailsAndLogsAttached() throws IOException {
        // The folder the app reads trainings from. The file name carries the training's start,
        // duration, calories, type and version between # signs.
        File trainings = new File(Environment.getExternalStorageDirectory(), "Android/data/com.galtania.android.sport_gear_tracker/files/user/detailed");
        trainings.mkdirs();
        File lastTraining = new File(trainings, "#date=1700000000000#time=60000#calories=10#type=HeartRate#version=4.txt");
        try (FileWriter writer = new FileWriter(lastTraining)) {
            writer.write("1700000000000;;Heart rate;120\n");
        }
        Activity hello = Phone.start();
        shadowOf(hello).clickMenuItem(R.id.feedback);
        Phone.runLogger();
        Activity feedback = Phone.next();
        ((TextView) feedback.findViewById(R.id.comment)).setText("The strap drops out in the rain");
        feedback.findViewById(R.id.appendLog).performClick();
        feedback.findViewById(R.id.appendLastTraining).performClick();
        feedback.findViewById(R.id.submit).performClick();

        // Submitting is expected to start a chooser, and the mail itself is the intent in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("developers@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("The strap drops out in the rain\n"));
        assertTrue(text, text.contains("SGT version: 1.0"));
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The debug log the app writes as it opens its screens, and the last training.
        assertEquals(2, attached.size());
        // The debug log comes first and the training file second, and this order is part of what
        // is checked.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.galtania.android.sport_gear_tracker/files/dev/debug/" + Logger.TEMP_LOG_FILE_NAME).getPath(), attached.get(0).getPath());
        assertEquals(lastTraining.getPath(), attached.get(1).getPath());
        // Submitting also finishes the feedback screen.
        assertTrue(feedback.isFinishing());
    }
}
