package com.galtania.android.sport_gear_tracker.sharedclasses.model;

import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.GradientConfigProvider;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.CaloriesCalculator;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;
import com.galtania.chartbuilder.ElementHistory;
import com.galtania.chartbuilder.util.GradientConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class that collect data about trainings
 * 
 */
public class TrainingData implements Serializable {
	public static final String ZONE_NUMBER_EXPRESSION = "z\\d.*";
	public static final String TAG = TrainingData.class.getSimpleName();

	public static final String WEARABLE_INNER_SENSOR_FILENAME_MARKER = "ws=1";

	/**
	 * Listener that receives the progress and values while training data is read
	 * 
	 */
	public static interface ReadDataStateListener {
		void onLocationRead(long time, double latitude, double longitude, double altitude, float value);

		void onSpeedRead(long time, float value);

		void onPreExecute();

		void onPostExecute();

		void onValueRead(long time, int value);
	}

	public static final String TRAINING_DATA_EXTRA = "com.galtania.android.sport_gear_tracker.TRAINING_DATA_EXTRA";

	/**
	 * Thread that read and parse data from files
	 * 
	 */
	public class ReadDataThread extends Thread {
		private ReadDataStateListener readDataStateListener;

		public ReadDataThread(ReadDataStateListener readDataStateListener) {
			this.readDataStateListener = readDataStateListener;
		}

		public void run() {
			super.run();

			FileReader fr = null;
			BufferedReader br = null;
			try {
				readDataStateListener.onPreExecute();
				fr = new FileReader(file);
				br = new BufferedReader(fr);

				String current = null;

				// A fresh calculator and history are created on every read, so reading twice does
				// not double-count values.
				parametersProvider = new CaloriesCalculator();
				historyList = new ArrayList<>();

				String currentDesc;
				while (null != (current = br.readLine())) {
					// currentUserStr[0] - time
					// currentUserStr[1] - packet no
					// currentUserStr[2] - description
					// currentUserStr[3] - value
					String[] currentUserStr = current.split(";");
					// At least three fields are needed to reach the description. A heart-rate line
					// without its fourth field (a line cut off) is skipped.
					if (currentUserStr.length < 3) {
						Log.e(TAG, "lineSplit size is wrong. [0] = " + currentUserStr[0] + " file: " + file.getAbsolutePath());
						continue;
					}
					currentDesc = currentUserStr[2];
					if (currentDesc.equals("Heart rate") && currentUserStr.length > 3) {
						long time = Long.parseLong(currentUserStr[0]);
						int value = Integer.parseInt(currentUserStr[3]);
						parametersProvider.calculate(time, value);
						historyList.add(new ElementHistory(time, value));
						readDataStateListener.onValueRead(time, value);
					} else if (currentDesc.equals("Location")) {
						try {
							long time = Long.parseLong(currentUserStr[0]);
							double latitude = Double.parseDouble(currentUserStr[3]);
							double longitude = Double.parseDouble(currentUserStr[4]);
							// Double.MIN_VALUE (the smallest positive double, not a negative
							// number) marks a location line without the optional sixth altitude
							// field.
							double altitude = Double.MIN_VALUE;
							if (currentUserStr.length > 5)
								altitude = Double.parseDouble(currentUserStr[5]);
							// Location points are tagged with the primary value calculated from
							// the heart-rate lines read so far, so the file order of lines
							// determines which value each point gets.
							readDataStateListener.onLocationRead(time, latitude, longitude, altitude, parametersProvider.getPrimaryValue());
						} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
							Log.e(TAG, "Wrong location format: " + current);
						}
					} else if (currentDesc.equals("Speed")) {
						try {
							long time = Long.parseLong(currentUserStr[0]);
							float speed = Float.parseFloat(currentUserStr[3]);
							readDataStateListener.onSpeedRead(time, speed);
						} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
							Log.e(TAG, "Wrong speed format: " + current);
						}
					} else if (type == TrainingType.HeartRate && currentDesc.matches("Age: \\d*")) {
						int age = Integer.parseInt(currentDesc.split(" ")[1]);
						((CaloriesCalculator) parametersProvider).setAge(age);
					} else if (type == TrainingType.HeartRate && currentDesc.matches("Weight: \\d.*")) {
						float weight = Float.parseFloat(currentDesc.split(" ")[1]);
						((CaloriesCalculator) parametersProvider).setWeight(weight);
					} else if (type == TrainingType.HeartRate && currentDesc.matches("Gender: \\w*")) {
						String genderStr = currentDesc.split(" ")[1];
						boolean isMale = genderStr.equals(SportGearTracker.getMaleKey());
						((CaloriesCalculator) parametersProvider).setMale(isMale);
					}
				}
				// This replaces the value taken from the "calories" file name parameter with the
				// freshly calculated one.
				secondaryValue = (int) parametersProvider.getSecondaryValue();
				readDataStateListener.onPostExecute();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				Log.e(TAG, "Probably activity was destroyed while drawing graph", e);
			} finally {
				if (fr != null) {
					try {
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	protected int logVersion = 1;
	private TrainingType type = TrainingType.HeartRate;

	private File file;

	private ParametersProvider parametersProvider;
	private List<ElementHistory> historyList;

	protected float maxSpeed;
	protected float[] zoneFloat;
	protected long[] zoneTime;
	protected long startTime;
	protected long time;
	protected int secondaryValue;

	protected TrainingData() {
	}

	/**
	 * Creates a new instance of TrainingData
	 * 
	 * @param file
	 *            - file with stored training
	 */
	public TrainingData(File file) {
		this.file = file;
		List<Long> zoneList = new ArrayList<Long>();
		// The file name itself carries the summary: "#"-separated "key=value" pairs, the last one
		// possibly ending in an extension. For example "time=3600000#z1=600000#z2=1200000.txt"
		// gives time 3600000 and zone times [600000, 1200000].
		String[] params = file.getName().split("#");
		for (String param : params) {
			String[] paramSplit = param.split("=");
			String mnemo = paramSplit[0];
			try {
				switch (mnemo) {
				case "time":
					time = Long.parseLong(getNameMappedValue(paramSplit));
					break;
				case "version":
					logVersion = Integer.parseInt(getNameMappedValue(paramSplit));
					break;
				case "recz": {
					long longValue = Long.parseLong(getNameMappedValue(paramSplit));
					setZone(zoneList, 0, longValue);
					break;
				}
				case "weiz": {
					long longValue = Long.parseLong(getNameMappedValue(paramSplit));
					setZone(zoneList, 1, longValue);
					break;
				}
				case "aerz": {
					long longValue = Long.parseLong(getNameMappedValue(paramSplit));
					setZone(zoneList, 2, longValue);
					break;
				}
				case "anaz": {
					long longValue = Long.parseLong(getNameMappedValue(paramSplit));
					setZone(zoneList, 3, longValue);
					break;
				}
				case "calories":
					secondaryValue = Integer.parseInt(getNameMappedValue(paramSplit));
					break;
				case "date":
					startTime = Long.parseLong(getNameMappedValue(paramSplit));
					break;
				case "type":
					type = TrainingType.valueOf(getNameMappedValue(paramSplit));
					break;
				case "spmax":
					maxSpeed = Float.parseFloat(getNameMappedValue(paramSplit));
					break;
				default:
					break;
				}
				// Generic "zN" keys are 1-based in the name and stored 0-based, so "z3" fills
				// zoneTime[2]. This runs after the switch, so a key matching both would be set
				// twice, the later value winning.
				if (mnemo.matches(ZONE_NUMBER_EXPRESSION)) {
					int number = Integer.parseInt(mnemo.substring(1)) - 1;
					long longValue = Long.parseLong(getNameMappedValue(paramSplit));
					setZone(zoneList, number, longValue);
				}
			} catch (Throwable e) {
				Log.e(TAG, "Error while processing parameter: " + param, e);
			}
		}
		zoneTime = new long[zoneList.size()];
		for (int i = 0; i < zoneList.size(); i++) {
			zoneTime[i] = zoneList.get(i);
		}
	}

	/**
	 * Creates a new instance of TrainingData
	 * 
	 * @param filePath
	 *            - path to file with stored training
	 */
	public TrainingData(String filePath) {
		this(new File(filePath));
	}

	/**
	 * Helper method for constructor: stores the time of zone i, growing the list with zeros if needed
	 */
	private static void setZone(List<Long> zoneList, int i, long longValue) {
		// Missing lower zones are filled with 0, so "anaz" alone still yields a 4-element array
		// with its value at index 3.
		while (zoneList.size() < i + 1) {
			zoneList.add(0L);
		}
		zoneList.set(i, longValue);
	}

	/**
	 * Helper method for constructor: returns the parameter value without extension, or an empty string
	 */
	private String getNameMappedValue(String[] paramSplit) {
		String result;
		try {
			result = paramSplit[1].replaceFirst("\\.txt$", "");
		} catch (Exception e) {
			try {
				Log.e(TAG, "Can't get parameter value: " + paramSplit[0], e);
			} catch (Exception e1) {
				e.printStackTrace();
				e1.printStackTrace();
			}
			// An empty result makes the caller's parse throw, which the constructor's
			// per-parameter catch absorbs.
			result = "";
		}
		return result;
	}

	/**
	 * Returns average value of training
	 * 
	 * @return average value of training
	 */
	public float getPrimaryAverage() {
		return parametersProvider == null ? 0 : parametersProvider.getPrimaryAverage();
	}

	/**
	 * Returns maximum value of training
	 * 
	 * @return maximum value of training
	 */
	public float getPrimaryMax() {
		return parametersProvider == null ? 0 : parametersProvider.getPrimaryMax();
	}

	/**
	 * Returns time spent in zone.
	 * 
	 * @param number
	 *            zone number
	 * @return zone time spent
	 */
	public long getZone(int number) {
		// Before a read, or after removeAdditionalData, values come from the file name. number
		// must be below getZoneCount() or this throws.
		return parametersProvider == null ? zoneTime[number] : parametersProvider.getZone(number);
	}

	/**
	 * Return zone count for specific sensor
	 * 
	 * @return count of zones for current training
	 */
	public int getZoneCount() {
		// Falls back to the file-name zones, giving 0 when none were set.
		return parametersProvider == null ? zoneTime == null ? 0 : zoneTime.length : parametersProvider.getZoneCount();
	}

	/**
	 * Return sum of time spend in zones
	 * 
	 * @return sum of time spend in zones
	 */
	public long getZoneSum() {
		long sum = 0;
		for (int i = 0; i < getZoneCount(); i++) {
			sum += getZone(i);
		}
		return sum;
	}

	/**
	 * Return array of float time spend in zones
	 * 
	 * @return array of float time spend in zones
	 */
	public float[] getZoneFloat() {
		if (parametersProvider != null) {
			return parametersProvider.getZoneFloat();
		}
		if (zoneTime == null) {
			return new float[] {};
		}
		// The cached array is reused while the length matches, so callers share and see later
		// updates.
		if (zoneFloat == null || zoneFloat.length != zoneTime.length) {
			zoneFloat = new float[zoneTime.length];
		}
		for (int i = 0; i < zoneFloat.length; i++) {
			// This is the fraction of total training time. For example 600000 of 3600000 gives
			// about 0.167. With time 0, the float division gives NaN or Infinity rather than
			// throwing.
			zoneFloat[i] = (float) zoneTime[i] / (float) this.time;
		}
		return zoneFloat;
	}

	/**
	 * Returns maximum value for Y axis of chart
	 * 
	 * @return maximum value for Y axis of chart
	 */
	public int getGraphMaxValue() {
		return parametersProvider == null ? 0 : parametersProvider.getGraphMaxValue();
	}

	public long getLastTime() {
		return this.startTime + this.time;
	}

	/**
	 * Returns list of values during training
	 * 
	 * @return list of values during training
	 */
	public List<ElementHistory> getHistoryList() {
		return historyList == null ? new ArrayList<ElementHistory>(0) : historyList;
	}

	/**
	 * Returns date of training
	 * 
	 * @return date of training
	 */
	public String getTitle() {
		return startTime == 0 ? "" : SportGearTracker.formatDateString(startTime);
	}

	/**
	 * Returns type of trained training
	 * 
	 * @return type of trained training
	 */
	public TrainingType getType() {
		return type;
	}

	/**
	 * Returns file with stored data about training
	 * 
	 * @return file with stored data about training
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Time spend for training in ms
	 * 
	 * @return time of training
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Returns end time
	 * 
	 * @return end time
	 */
	public long getEndTime() {
		return startTime + time;
	}

	/**
	 * Returns values that spent during workout
	 * 
	 * @return value that spent during workout
	 */
	public int getSecondaryValue() {
		return secondaryValue;
	}

	/**
	 * Returns object thet calculate parameters
	 * 
	 * @return object thet calculate parameters
	 */
	public ParametersProvider getParametersProvider() {
		return parametersProvider;
	}

	/**
	 * Launch thread to read all data from file
	 * 
	 * @param readDataStateListener
	 *            - listener to track the execution of the thread
	 */
	public void readAllData(ReadDataStateListener readDataStateListener) {
		// The thread writes parametersProvider, historyList and secondaryValue without
		// synchronization. Read them only after onPostExecute.
		new ReadDataThread(readDataStateListener).start();
	}

	/**
	 * Read all data from file synchronously
	 * 
	 * @param readDataStateListener
	 *            - listener to track the reading
	 */
	public void readAllDataSynchronously(ReadDataStateListener readDataStateListener) {
		// Calling run() directly executes the read on the caller's thread.
		new ReadDataThread(readDataStateListener).run();
	}

	/**
	 * Get zone spend time for chart
	 * 
	 * @return spend time in zones
	 */
	public long[] getZoneTime() {
		// Returns a copy so callers can't alter the stored times. This throws if zoneTime was set
		// to null.
		return zoneTime.clone();
	}

	public void setZoneTime(long[] value) {
		this.zoneTime = value;
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public GradientConfig getGradientConfig() {
		return parametersProvider == null ? GradientConfigProvider.getGradientConfig(SportGearTracker.getContext(), getType()) : parametersProvider.getGradientConfig();
	}

	/**
	 * Clears any parameters, values, that can be calculated from file
	 */
	public void removeAdditionalData() {
		parametersProvider = null;
		historyList = null;
	}

	/**
	 * Compares priority of trainingData, based on sensor type
	 * 
	 * @param another
	 * @return 1 if another has higher priority, -1 if provided object has
	 *         higher priority, 0 if has equal priorities
	 */
	public int comparePriority(TrainingData another) {
		// Files with the wearable-sensor marker win. If both have it, this returns 1.
		return another.getFile().getName().contains(WEARABLE_INNER_SENSOR_FILENAME_MARKER) ? 1 : this.file.getName().contains(WEARABLE_INNER_SENSOR_FILENAME_MARKER) ? -1 : 0;
	}

	/**
	 * Gets interval-to-time mapping for training, where it was saved
	 * @return mapping read from the last line of the file, or null
	 */
	@Nullable
	public HashMap<Integer, Long> getIntervalToTime() {
		HashMap<Integer, Long> mapping = null;
		final String tail = readTail();
		if (tail != null) {
			final String[] split = tail.split(";");
			// Only log version 4 and later may end with the "intervalToTimeJson" line; older files
			// return null.
			if (logVersion>=4 && split.length > 3) {
				if (split[2].equals("intervalToTimeJson")) {
					final String json = split[3];
					final Gson gson = new Gson();
					final Type type = new TypeToken<HashMap<Integer, Long>>(){}.getType();
					mapping = gson.fromJson(json, type);
				}
			}
		}
		return mapping;
	}

	@Nullable
	private String readTail() {
		RandomAccessFile fileHandler = null;
		try {
			//Open file for reading
			fileHandler = new RandomAccessFile(file, "r" );

			//Get end of file
			long fileLength = fileHandler.length() - 1;
			//Prepare string to return
			StringBuilder reversedString = new StringBuilder();

			// Scans backward one byte at a time from the last byte until it reaches a line break
			// or the file start. An empty file gives an empty string.
			for(long tail = fileLength; tail != -1; tail--)
			{
				//Reading one byte at the time
				fileHandler.seek(tail);
				int readByte = fileHandler.readByte();
				//Line feed: skip it at the very end of file, otherwise the line is complete
				if(readByte == 0xA)
				{
					// A single trailing "\n" or "\r\n" is skipped so that the last non-empty line
					// is returned.
					if (tail == fileLength) continue;
					else break;
				}
				//Carriage return: skip it right before the final line feed, otherwise the line is complete
				else if(readByte == 0xD)
				{
					if (tail == fileLength - 1) continue;
					else break;
				}
				// Each byte is cast to char directly, so multi-byte UTF-8 characters in the last
				// line are not decoded correctly.
				reversedString.append((char) readByte);
			}

			return reversedString.reverse().toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fileHandler != null)
				try {
					fileHandler.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public int getLogVersion() {
		return logVersion;
	}
}
