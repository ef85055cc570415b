/*
 * Runs TcxConverter on recorded training logs. Each test records trainings through TrainingLogs
 * and hands the log files to a converter. The converter's onFilesCreated callback stores the file
 * list, and the test waits for that list before reading the TCX text back. The checks cover the
 * lap header, track point counts, lap and point distances, log lines cut short, and one failed
 * write among several.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtania.android.sport_gear_tracker.gui.TrainingLogs;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** TCX export: a caller's converter gets a TCX file written from each training log it hands over. */
@RunWith(RobolectricTestRunner.class)
public class TcxExportTest {

    @Test
    public void writesATcxFileForEachTrainingWithItsLapTrackAndRouteDistance() throws Exception {
        // 10 minutes at 140 bpm going about 1.2 km north; then 5 minutes at 150 bpm with no route.
        TrainingLogs.record(1700000000000L, 10, 140, new double[]{55.0, 37.0});
        TrainingLogs.record(1700100000000L, 5, 150, null);
        // The callback's list comes back through an AtomicReference, and null means the callback
        // has not run yet, which is what waitFor polls on.
        final AtomicReference<List<File>> created = new AtomicReference<>();
        new TcxConverter() {
            @Override
            public void onFilesCreated(List<File> files) {
                created.set(files);
            }
        }.createTcxFiles(SportGearTracker.getTrainingCollection().getTrainingFiles());
        TrainingLogs.waitFor(() -> created.get() != null);

        assertEquals(2, created.get().size());
        // Index 0 is expected to be the later, route-less training, so these assertions rely on
        // the order in which the converter reports its files.
        String withoutRoute = read(created.get().get(0));
        assertTrue(withoutRoute.contains("<Id>2023-11-16T02:00:00Z</Id>"));
        assertTrue(withoutRoute.contains("<TotalTimeSeconds>300</TotalTimeSeconds>"));
        assertFalse(withoutRoute.contains("<Position>"));

        String withRoute = read(created.get().get(1));
        assertEquals("user", created.get().get(1).getParentFile().getName());
        assertTrue(withRoute.contains("<Lap StartTime=\"2023-11-14T22:13:20Z\">\n\t\t\t\t<TotalTimeSeconds>600</TotalTimeSeconds>"));
        assertTrue(withRoute.contains("<Calories>131</Calories>"));
        assertTrue(withRoute.contains("<AverageHeartRateBpm>\n\t\t\t\t\t<Value>140</Value>"));
        assertEquals(121, count(withRoute, "<Trackpoint>"));
        // The log's fixes have no altitude: none is written.
        assertFalse(withRoute.contains("<AltitudeMeters>"));
        // Four leading tabs match the lap-level DistanceMeters, which comes before any track
        // point's, so the first match is the lap total, checked within 5 m of 1200.
        assertEquals(1200, number(withRoute, "\t\t\t\t<DistanceMeters>([\\d.]+)<"), 5);
        // Each track point carries the distance covered up to the fix before it.
        assertEquals(1190, number(withRoute, "<DistanceMeters>([\\d.]+)</DistanceMeters>\n\t+<HeartRateBpm>\n\t+<Value>140</Value>\n\t+</HeartRateBpm>\n\t+</Trackpoint>\n\t+</Track>"), 5);
    }

    @Test
    public void linesCutShortAreSkippedAndTheRestIsConverted() throws Exception {
        TrainingLogs.record(1700000000000L, 10, 140, new double[]{55.0, 37.0});
        File log = SportGearTracker.getTrainingCollection().getTrainingFiles().get(0);
        // Appends three lines that each end before their value, the location carrying one
        // coordinate only; point count and distance must stay as before, so none of them adds a
        // point or metres.
        Files.write(log.toPath(), "1700000001000;;Heart rate\n1700000001000;;Location;55.0\n1700000001000;;Speed\n".getBytes(), StandardOpenOption.APPEND);

        String tcx = read(convert(SportGearTracker.getTrainingCollection().getTrainingFiles()).get(0));
        assertEquals(121, count(tcx, "<Trackpoint>"));
        assertEquals(1200, number(tcx, "\t\t\t\t<DistanceMeters>([\\d.]+)<"), 5);
    }

    @Test
    public void aTcxFileThatCannotBeWrittenDoesNotStopTheOthers() throws Exception {
        TrainingLogs.record(1700000000000L, 10, 140, null);
        TrainingLogs.record(1700100000000L, 5, 150, null);
        List<File> logs = SportGearTracker.getTrainingCollection().getTrainingFiles();
        // A folder already has the newer training's TCX name.
        String name = DateFormat.getDateTimeInstance().format(new Date(1700100000000L)) + ".tcx";
        // The folder is made next to the log's folder under that name, and creating the photos
        // child lets mkdirs build it and leaves it non-empty.
        assertTrue(new File(new File(logs.get(0).getParentFile().getParent(), name), "photos").mkdirs());

        List<File> created = convert(logs);
        // Only the older training's file comes back, with its 10 minutes giving 600 s.
        assertEquals(1, created.size());
        assertTrue(read(created.get(0)).contains("<TotalTimeSeconds>600</TotalTimeSeconds>"));
    }

    private static List<File> convert(List<File> logs) {
        final AtomicReference<List<File>> created = new AtomicReference<>();
        new TcxConverter() {
            @Override
            public void onFilesCreated(List<File> files) {
                created.set(files);
            }
        }.createTcxFiles(logs);
        TrainingLogs.waitFor(() -> created.get() != null);
        return created.get();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty strings, so a match at the very end still counts:
        // "a<T>b<T>" splits into three pieces, giving 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static double number(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // The regex is the failure message, so a missing tag names the pattern that found nothing.
        assertTrue(regex, matcher.find());
        return Double.parseDouble(matcher.group(1));
    }
}
