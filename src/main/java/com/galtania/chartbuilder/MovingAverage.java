/*
 * Running weighted average of float samples; each getMovingAverage call folds one sample into the
 * stored average and returns it.
 */
package com.galtania.chartbuilder;

public class MovingAverage {
	private float movingAverage;
	private float weight;
	private boolean smoothing = true;

	public MovingAverage(float weight) {
		this.weight = weight;
	}

	public MovingAverage(float weight, boolean smoothing) {
		this.weight = weight;
		this.smoothing = smoothing;
	}

	public float getMovingAverage(float value) {
		if (movingAverage != 0 && smoothing) {
			// Weight 4, average 10, sample 14 gives (30 + 14) / 4 = 11; an average of exactly 0
			// takes the sample as is.
			movingAverage = (movingAverage * (weight - 1) + value) / weight;
		} else {
			movingAverage = value;
		}
		return movingAverage;
	}

	public float getLastValue() {
		return movingAverage;
	}
	
	public void setWeight (float weight){
		this.weight = weight;
	}

}
