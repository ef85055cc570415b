/*
 * Shows a training session's figures: elapsed time or a primary value, a secondary value, maximum
 * and average primary values with gradient-coloured titles, and a zone chart. Values arrive
 * through fillValues overloads from a TrainingData record, a ParametersProvider or raw numbers,
 * and all of them funnel into the four-argument overload, which writes nothing until isReady()
 * holds. The gradient config, max graph value and show-primary flag may be set before the view
 * exists. They are stored in fields and applied in onCreateView and onViewCreated, which then
 * notifies a static listener.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.sharedclasses.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;
import com.galtania.chartbuilder.gui.GradientTextView;
import com.galtania.chartbuilder.gui.ZoneView;
import com.galtania.chartbuilder.util.GradientConfig;

public class TrainingValuesFragment extends AbstractFragment {
	/**
	 * Callback fired from onViewCreated through processListener. It passes this fragment and the
	 * type it holds at that moment, which may have been restored from saved state.
	 */
	public interface OnViewCreatedListener{
		void onTrainingTypeIninted(TrainingValuesFragment fragment, TrainingType type);
	}
	
	private TextView primaryValueView;
	private TextView secondaryValueView;
	private TextView lastTimeHours;
	private TextView lastTimeMin;
	private TextView lastTimeSec;
	
	
	private ZoneView zoneView;
	/**
	 * The product is 604,800,000 ms, which fits in an int, so it does not overflow before widening
	 * to long.
	 */
	private static final long ONE_WEEK_MILLIS = 7*24*60*60*1000;
	
	private TextView maxValueView;
	private TextView averageValueView;
	
	/**
	 * Lets fillValues(ParametersProvider) call setType only on its first call, so later providers
	 * do not change the type.
	 */
	private boolean unitsNotInitialized = true;
	private boolean showPrimaryValue;
	
	/**
	 * Last value passed to updateSecondaryValue, kept so updateUnitsName can render it again.
	 */
	private float secondaryValue;
	private int maxGraphValue;
	/**
	 * Held so that a config set before onCreateView can be pushed to the zone view and titles once
	 * they are found.
	 */
	private GradientConfig gradientConfig;
	
	private GradientTextView avgColorTitle;
	private GradientTextView maxColorTitle;
	
	/**
	 * Static, so a single listener serves every instance of this fragment until it is replaced.
	 */
	private static OnViewCreatedListener onViewCreatedListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myFragmentView = inflater.inflate(R.layout.training_values, container, false);
		
		// Restores the type saved under the "TrainingType" key; a missing entry keeps the current
		// type.
		if(savedInstanceState != null){
			TrainingType type = (TrainingType) savedInstanceState.getSerializable("TrainingType");
			if(type!=null)this.type = type;
		}
		
		primaryValueView = (TextView)	myFragmentView.findViewById(R.id.primaryValue);
		secondaryValueView = (TextView)	myFragmentView.findViewById(R.id.secondaryValue);
		
		lastTimeHours = (TextView)myFragmentView.findViewById(R.id.lastTimeHours);
		lastTimeMin = (TextView)myFragmentView.findViewById(R.id.lastTimeMin);
		lastTimeSec = (TextView)myFragmentView.findViewById(R.id.lastTimeSec);
		
		// Exactly one of the time block and the primary value block is visible, chosen by the flag
		// stored before the view existed.
		myFragmentView.findViewById(R.id.parentTimeLayout).setVisibility(showPrimaryValue?View.GONE:View.VISIBLE);
		myFragmentView.findViewById(R.id.primaryValueLayout).setVisibility(showPrimaryValue?View.VISIBLE:View.GONE);
		
		maxValueView = (TextView)		myFragmentView.findViewById(R.id.maxHeartRate);
		averageValueView = (TextView)	myFragmentView.findViewById(R.id.averageHeartRate);		
		
		avgColorTitle = (GradientTextView)	myFragmentView.findViewById(R.id.avgColorTitle);	
		maxColorTitle = (GradientTextView)	myFragmentView.findViewById(R.id.maxColorTitle);
		
		// The layout may lack a zone view, so the field can stay null; setGradientConfig checks
		// for that before using it.
		View zoneView = myFragmentView.findViewById(R.id.zoneView);
		this.zoneView = zoneView == null? null: (ZoneView)zoneView;
		
		// A stored config wins and sets the max from its maxValue. Otherwise a zero max falls back
		// to SportGearTracker.getMaxHeartRate() and is applied to the titles found above.
		if(gradientConfig!= null){
			setGradientConfig(gradientConfig);
			maxGraphValue = gradientConfig.maxValue;
		}else{
			maxGraphValue = maxGraphValue == 0? SportGearTracker.getMaxHeartRate():maxGraphValue;
			setMaxGraphValue(maxGraphValue);
		}
		
		return myFragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Applies the flag again now that getView() returns the view, then notifies the listener.
		setShowPrimaryValue(showPrimaryValue);
		processListener();
	}
	
	protected void processListener(){
		if(onViewCreatedListener!=null){
			onViewCreatedListener.onTrainingTypeIninted(this, type);
		}
	}
	
	@Override
	public void fillValues(TrainingData trainingData) {
		TrainingType type = trainingData.getType();
		this.type = type;
		
		// Both titles are scaled to the record's graph maximum before their colours are set from
		// the max and average values.
		final int graphMaxValue = trainingData.getGraphMaxValue();
		avgColorTitle.setMaxValue(graphMaxValue);
		maxColorTitle.setMaxValue(graphMaxValue);
		
		// Max comes before average, as in the ParametersProvider overload.
		fillValues(trainingData.getTime(), trainingData.getSecondaryValue(), trainingData.getPrimaryMax(), trainingData.getPrimaryAverage());
		this.trainingData = trainingData;
	}	
	
	@Override
	public void fillValues(ParametersProvider parametersProvider){		
		if(unitsNotInitialized){
			unitsNotInitialized = false;
			
			final TrainingType type = parametersProvider.getType();
			setType(type);
		}		
		
		fillValues(parametersProvider.getDuration(), parametersProvider.getSecondaryValue(), 
				parametersProvider.getPrimaryMax(), parametersProvider.getPrimaryAverage());		
		
		// In primary mode, the secondary text written by updateSecondaryValue is replaced with a
		// two-decimal number; for example, 3.14159 becomes "3.14".
		if(showPrimaryValue){	
			setPrimaryValueView(parametersProvider.getPrimaryValue());		
			secondaryValueView.setText(String.format("%.02f", parametersProvider.getSecondaryValue()));
		}		
	}	
	
	/**
	 * Updates the time before the numeric fields.
	 */
	public void fillValues(long time, float calories, float maxHeartRate, float averageHeartRate){
		if(isReady()){
			updateTimeView(time);
			fillValues(calories, maxHeartRate, averageHeartRate);
		}		
	}
	
	/**
	 * This overload has no readiness check, so callers must make sure the views exist. Colours use
	 * the values truncated to int; for example, 151.8 colours as 151.
	 */
	public void fillValues(float calories, float maxHeartRate, float averageHeartRate){
		updateSecondaryValue(calories);
		
		maxValueView.setText(getPrimaryValueString(maxHeartRate));
		averageValueView.setText(getPrimaryValueString(averageHeartRate));		
		
		avgColorTitle.setColorValue((int)averageHeartRate);
		maxColorTitle.setColorValue((int)maxHeartRate);
	}
	
	public void updateSecondaryValue(float caloriesValue){
		secondaryValue = caloriesValue;		
		secondaryValueView.setText(getSecondaryValueString(caloriesValue));	}	
	
	public void setPrimaryValueView(float speedValue){
		primaryValueView.setText(getPrimaryValueString(speedValue));
	}
	
	public void updateTimeView(long duration){
		// A duration of a week or more leaves the previous time text unchanged.
		if(duration < ONE_WEEK_MILLIS){	// combine hh + mm + ss
			lastTimeHours.setText(SportGearTracker.getHoursString(duration));
			lastTimeMin.setText(SportGearTracker.getMinutesString(duration));
			lastTimeSec.setText(SportGearTracker.getSecondsString(duration));
		}
	}	
	
	/**
	 * The chart is shown only when at least one entry is positive. For example, {0, 0, 12.5} shows
	 * it, while an empty or all-zero array hides it.
	 */
	public void fillValues(float[] zonesSeconds){
		boolean hasValues = false;		
		for(float zonesSecond: zonesSeconds)
			if(zonesSecond > 0){
				hasValues = true;
				break;
			}		
		if(isReady()){
			if(hasValues){
				zoneView.setValues(zonesSeconds);
				zoneView.setVisibility(View.VISIBLE);
			}else zoneView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void updateUnitsName(){
		super.updateUnitsName();
		
		// For a heart-rate type, once the base class has run, the stored secondary value is
		// rendered again through getSecondaryValueString.
		if(type == TrainingType.HeartRate)
			secondaryValueView.setText(getSecondaryValueString(secondaryValue));
	}
	
    public void setMaxGraphValue(int maxGraphValue){
    	// Before onCreateView the titles do not exist, so the value is only stored, and
    	// onCreateView applies it.
    	if(avgColorTitle!=null){
    		avgColorTitle.setMaxValue(maxGraphValue);
    		maxColorTitle.setMaxValue(maxGraphValue);
    	}
    	this.maxGraphValue = maxGraphValue;
    }
    
    @Override
    public void setGradientConfig(GradientConfig gradientConfig){
    	this.gradientConfig = gradientConfig;
    	// The views exist only after onCreateView. In either case the config's maxValue becomes
    	// the graph max.
    	if(zoneView != null){
    		zoneView.setGradientConfig(gradientConfig);
    		avgColorTitle.setGradientConfig(gradientConfig);
    		maxColorTitle.setGradientConfig(gradientConfig);
    	}
    	
    	setMaxGraphValue(gradientConfig.maxValue);
    }    
	
	public void setShowPrimaryValue(boolean showPrimaryValue){		
		this.showPrimaryValue = showPrimaryValue;
		// getView() is null before onCreateView; in that case only the flag is stored.
		final View view = getView();

		if(view!=null){						
			view.findViewById(R.id.parentTimeLayout).setVisibility(!showPrimaryValue?View.VISIBLE:View.GONE);
			view.findViewById(R.id.primaryValueLayout).setVisibility(!showPrimaryValue?View.GONE:View.VISIBLE);
		}
	}
	
	public static void setOnViewCreatedListener(OnViewCreatedListener onViewCreatedListener){TrainingValuesFragment.onViewCreatedListener = onViewCreatedListener;}
	
	@Override
	public void clear(){
		// The integer zeros resolve to the overload taking a long time, and the empty array then
		// hides the zone chart.
		fillValues(0,0,0,0);
		fillValues(new float[0]);
	}
}
