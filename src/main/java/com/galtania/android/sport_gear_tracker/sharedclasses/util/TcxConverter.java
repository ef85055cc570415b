/*
 * Turns recorded training files into TCX workout XML, one file at a time, and reports the finished
 * files to a subclass. createTcxFiles fills a queue, and pollNextFile takes the next entry and
 * passes it to createTcx. createTcx streams the file through a TrainingData listener that builds
 * one track point per value. It then writes the XML when reading ends and calls pollNextFile
 * again, so the next file starts only from that callback. When the queue is empty, onFilesCreated
 * receives the list of files written in this batch. fileQueue and tcxList are instance state that
 * each createTcxFiles call replaces.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.util;

import android.location.Location;
import android.util.Log;

import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.LocationParametersProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TcxConverter {

	/**
	 * Writes times as UTC with a literal Z suffix; the zone is set in the constructor. It is used
	 * for Id, Lap start and Trackpoint times.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	/**
	 * Locale-dependent date-time format, used only to name the output file.
	 */
	private final DateFormat dateTimeFormat;
	/**
	 * Files fully written in the current batch, in processing order.
	 */
	private List<File> tcxList;
	private static final String ACTIVITY_NAME = "Other";
	private LinkedList<File> fileQueue;
	private static final String TAG = TcxConverter.class.getSimpleName();

	public TcxConverter() {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateTimeFormat = SimpleDateFormat.getDateTimeInstance();
	}

	public void createTcxFiles(File file) {
		List<File> fileCollection = new ArrayList<File>(1);
		fileCollection.add(file);
		createTcxFiles(fileCollection);
	}

	/**
	 * Copies the caller's collection into a new queue so the caller's collection is left intact.
	 * An empty collection calls onFilesCreated at once with an empty list.
	 */
	public void createTcxFiles(Collection<File> files) {
		fileQueue = new LinkedList<File>();
		fileQueue.addAll(files);
		tcxList = new ArrayList<File>(files.size());
		pollNextFile();
	}

	private void pollNextFile() {
		// pollFirst returns null on an empty queue, which ends the batch.
		File sgtFile = fileQueue.pollFirst();
		if (sgtFile == null) {
			onFilesCreated(tcxList);
		}
		else {
			createTcx(sgtFile);
		}
	}

	/**
	 * XML declaration and the opening of the root element; TCX_END closes it.
	 */
	private static final String TCX_INIT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<TrainingCenterDatabase\n" +
			"\txsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\"\n" +
			"\txmlns:ns5=\"http://www.garmin.com/xmlschemas/ActivityGoals/v1\"\n" +
			"\txmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\"\n" +
			"\txmlns:ns2=\"http://www.garmin.com/xmlschemas/UserProfile/v2\"\n" +
			"\txmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"\n" +
			"\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
			"\txmlns:ns4=\"http://www.garmin.com/xmlschemas/ProfileExtension/v1\">\n";

	/**
	 * Closes the Track and Lap, adds a lap extension whose AvgSpeed is always 0.0, then a fixed
	 * Creator block, and closes Activity, Activities and the root.
	 */
	private static final String TCX_END = "\t\t\t\t</Track>\n" +
			"\t\t\t\t<Extensions>\n" +
			"\t\t\t\t\t<LX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">\n" +
			"\t\t\t\t\t\t<AvgSpeed>0.0</AvgSpeed>\n" +
			"\t\t\t\t\t</LX>\n" +
			"\t\t\t\t</Extensions>\n" +
			"\t\t\t</Lap>\n" +
			"\t\t\t<Creator xsi:type=\"Device_t\">\n" +
			"\t\t\t\t<Name>Sport Gear Tracker</Name>\n" +
			"\t\t\t\t<UnitId>0</UnitId>\n" +
			"\t\t\t\t<ProductID>1</ProductID>\n" +
			"\t\t\t\t<Version>\n" +
			"\t\t\t\t\t<VersionMajor>2</VersionMajor>\n" +
			"\t\t\t\t\t<VersionMinor>0</VersionMinor>\n" +
			"\t\t\t\t</Version>\n" +
			"\t\t\t</Creator>\n" +
			"\t\t</Activity>\n" +
			"\t</Activities>\n" +
			"</TrainingCenterDatabase>";


	private void createTcx(File file) {
		final TrainingData trainingData = new TrainingData(file);
		// The stored maximum speed is treated as km/h: 36 km/h becomes 10 m/s.
		final float maxSpeedMetersPerSecond = trainingData.getMaxSpeed() / 3.6f;
		// Written two directories up from the source file, named by its start time in the locale's
		// format. An existing file with that name is deleted and rewritten.
		final File tcxFile = new File(file.getParentFile().getParent(), dateTimeFormat.format(new Date(trainingData.getStartTime())) + ".tcx");
		if (tcxFile.exists()) {
			Log.w(TAG, "File " + tcxFile.getName() + " already exists");
			tcxFile.delete();
		}
		final List<TcxTrackPoint> historyList = new ArrayList<TcxTrackPoint>();

		trainingData.readAllData(new TrainingData.ReadDataStateListener() {

			// Listener state carried forward: each value read takes the most recent location,
			// distance and speed seen before it.
			private LocationParametersProvider locationParametersProvider;
			private float lastDistanceMeters;
			private float lastSpeedMetersPerSecond;
			private Location lastLocation;
			public long lastSpeedTime;

			@Override
			public void onPreExecute() {
			}

			@Override
			public void onValueRead(long ms, int value) {
				// Every value becomes one track point, written later as its heart rate.
				TcxTrackPoint trackPoint = new TcxTrackPoint();
				trackPoint.time = ms;
				trackPoint.value = value;

				// Values read before the first location keep the sentinel coordinates, so they are
				// written without position, distance or speed.
				if (lastLocation != null) {
					trackPoint.latitude = lastLocation.getLatitude();
					trackPoint.longitude = lastLocation.getLongitude();
					trackPoint.altitude = lastLocation.getAltitude();
					// Speed is set only if the training has a positive maximum speed; otherwise it
					// stays -1. A speed older than 10 s counts as 0: with a speed at 5000 ms, a
					// value at 14000 ms gets it and one at 16000 ms gets 0.
					if (maxSpeedMetersPerSecond > 0) {
						if ((ms - lastSpeedTime) < 10000) {
							trackPoint.speedMetersPerSecond = lastSpeedMetersPerSecond;
						}
						else {
							trackPoint.speedMetersPerSecond = 0;
						}
					}
					trackPoint.distanceMeters = lastDistanceMeters;
				}

				historyList.add(trackPoint);

			}

			@Override
			public void onLocationRead(long time, double lat, double lng, double altitude, float distKm) {
				// Created at the first location; onPostExecute reads a null provider as no
				// location data, giving distance 0.
				if (locationParametersProvider == null) {
					locationParametersProvider = new LocationParametersProvider();
				}
				lastLocation = new Location("");
				lastLocation.setLatitude(lat);
				lastLocation.setLongitude(lng);
				lastLocation.setAltitude(altitude);
				locationParametersProvider.calculate(time, lastLocation);
				// The provider's secondary value is taken as kilometres: 1.25 becomes 1250 m.
				lastDistanceMeters = locationParametersProvider.getSecondaryValue() * 1000;
			}

			@Override
			public void onSpeedRead(long time, float kmPerHour) {
				lastSpeedTime = time;
				// km/h to m/s: 18 km/h becomes 5 m/s.
				lastSpeedMetersPerSecond = kmPerHour / 3.6f;
			}

			@Override
			public void onPostExecute() {
				FileWriter writer = null;
				try {
					writer = new FileWriter(tcxFile);
					//Header
					writer.write(TCX_INIT);
					//activity start
					writer.write("\t<Activities>\n");
					writer.write("\t\t<Activity Sport=\"" + ACTIVITY_NAME + "\">\n");
					// The lap distance is the provider's final cumulative value, as for the last
					// track point.
					float distanceMeters = locationParametersProvider == null ?
							0f :
							locationParametersProvider.getSecondaryValue() * 1000f;
					writer.write("\t\t\t<Id>" + getTimeString(trainingData.getStartTime()) + "</Id>\n");
					//lap
					writer.write("\t\t\t<Lap StartTime=\"" + getTimeString(trainingData.getStartTime()) + "\">\n");
					// Milliseconds divided by 1000: 90000 becomes 90 seconds.
					writer.write("\t\t\t\t<TotalTimeSeconds>" + (trainingData.getTime() / 1000) + "</TotalTimeSeconds>\n");
					writer.write("\t\t\t\t<DistanceMeters>" + distanceMeters + "</DistanceMeters>\n");
					writer.write("\t\t\t\t<MaximumSpeed>" + maxSpeedMetersPerSecond + "</MaximumSpeed>\n");
					writer.write("\t\t\t\t<Calories>" + trainingData.getSecondaryValue() + "</Calories>\n");
					// Average and maximum are cast to int, which drops the fraction: 142.8 is
					// written as 142.
					writer.write("\t\t\t\t<AverageHeartRateBpm>\n" +
							"\t\t\t\t\t<Value>" + (int) trainingData.getPrimaryAverage() + "</Value>\n" +
							"\t\t\t\t</AverageHeartRateBpm>\n");
					writer.write("\t\t\t\t<MaximumHeartRateBpm>\n" +
							"\t\t\t\t\t<Value>" + (int) trainingData.getPrimaryMax() + "</Value>\n" +
							"\t\t\t\t</MaximumHeartRateBpm>\n");

					//lap settings
					writer.write("\t\t\t<Intensity>Active</Intensity>\n" +
							"\t\t\t<TriggerMethod>Manual</TriggerMethod>\n");
					//Track writing
					writer.write("\t\t\t\t<Track>\n");
					// Points are written in the order their values were read.
					for (TcxTrackPoint elementHistory : historyList) {
						writer.write(elementHistory.toString());
					}
					//Track end
					writer.write(TCX_END);
					//End writing file
					writer.flush();
					// Only a file written in full is reported. A file that can't be written is left
					// out, and the batch goes on with the next one.
					tcxList.add(tcxFile);
					pollNextFile();
				}
				catch (IOException e) {
					// A failed file is left out of tcxList and is not deleted, and the batch
					// continues.
					e.printStackTrace();
					pollNextFile();
				}
				finally {
					// close runs only after pollNextFile returns. For the last file,
					// onFilesCreated is therefore called before this writer closes, though its
					// content was already flushed.
					if (writer != null) {
						try {
							writer.close();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * Uses the UTC format, so Ids and track times don't depend on the device time zone.
	 */
	private String getTimeString(long ms) {
		return dateFormat.format(new Date(ms));
	}

	/**
	 * Called once per batch with the written files in order; it may be empty.
	 */
	public abstract void onFilesCreated(List<File> files);

	/**
	 * Inner, not static, so toString can use the enclosing converter's getTimeString.
	 */
	private class TcxTrackPoint {
		long time;
		int value;
		// Double.MIN_VALUE marks an unset coordinate
		double latitude = Double.MIN_VALUE;
		double longitude = Double.MIN_VALUE;
		double altitude = Double.MIN_VALUE;
		/**
		 * -1 means no speed, which keeps the Speed extension out of the output.
		 */
		float speedMetersPerSecond = -1;
		float distanceMeters;

		@Override
		public String toString() {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("\t\t\t\t\t<Trackpoint>\n")
			             .append("\t\t\t\t\t\t<Time>").append(getTimeString(time)).append("</Time>\n");
			// Altitude and distance are written only inside this block, which uses latitude as the
			// marker that a position exists; altitude also needs its own value.
			if (latitude != Double.MIN_VALUE) {
				stringBuilder.append("\t\t\t\t\t\t<Position>\n")
				             .append("\t\t\t\t\t\t\t<LatitudeDegrees>").append(latitude).append("</LatitudeDegrees>\n")
				             .append("\t\t\t\t\t\t\t<LongitudeDegrees>").append(longitude).append("</LongitudeDegrees>\n")
				             .append("\t\t\t\t\t\t</Position>\n");
				if (altitude != Double.MIN_VALUE) {
					stringBuilder.append("\t\t\t\t\t\t<AltitudeMeters>").append(altitude).append("</AltitudeMeters>\n");
				}
				stringBuilder.append("\t\t\t\t\t\t<DistanceMeters>").append(distanceMeters).append("</DistanceMeters>\n");
			}
			stringBuilder.append("\t\t\t\t\t\t<HeartRateBpm>\n" +
					"\t\t\t\t\t\t\t<Value>").append(value).append("</Value>\n" +
					"\t\t\t\t\t\t</HeartRateBpm>\n");
			// The Speed extension is written only for a point with both a position and a set
			// speed, including a speed of 0.
			if (latitude != Double.MIN_VALUE && speedMetersPerSecond > -1) {
				stringBuilder.append("\t\t\t\t\t\t<Extensions>\n" +
						"\t\t\t\t\t\t<TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">")
				             .append("\n")
				             .append("\t\t\t\t\t\t\t<Speed>").append(speedMetersPerSecond).append("</Speed>\n" +
						"\t\t\t\t\t\t</TPX>\n" +
						"\t\t\t\t\t\t</Extensions>\n");
			}
			stringBuilder.append("\t\t\t\t\t</Trackpoint>\n");
			return stringBuilder.toString();
		}
	}

}
