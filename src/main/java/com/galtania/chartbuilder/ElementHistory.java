/*
 * Immutable record of one integer value and the timestamp it belongs to; clone copies both fields
 * into a new instance.
 */
package com.galtania.chartbuilder;

import java.io.Serializable;

public class ElementHistory implements Serializable {
	private final long timeStamp;
	private final int value;

	public ElementHistory(long timeStamp, int value) {
		this.value = value;
		this.timeStamp = timeStamp;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public int getValue() {
		return value;
	}

	@Override
	protected ElementHistory clone() {
		return new ElementHistory(timeStamp, value);
	}
}
