package com.bribetor.commonutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.View;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Draws the bearing on a view within a frame
 */
public class BearingView extends View {
    private static final String WARNING_COMPASS_ACCURACY_POOR = "Warning, compass accuracy poor";
    private static final String NO_BEARING_AVAILABLE = "No bearing available at present... please wait";
    private static final String BEARING_TAKEN_FROM_GPS = "Bearing taken from GPS... try to walk in straight line and do not rotate device";

    // Reusable paint class for all rendering
    private final Paint paint = new Paint();
    private final BearingRenderer bearingRender = new BearingRenderer();

    // Owning activity that this view is being shown on
    private final Activity owningActivity;
    // Activity helper
    private final ActivityHelper activityHelper;
    // How much to scale the bearing
    private final float widthDivisor;
    // The size of the text
    private final int textSize;
    /** The type of bearing to show **/
    private int bearingMode;
    /** Location that user selected, if any **/
    private final Location selectedLocation;
    /** Name associated with location user selected **/
    private final String locationName;

	/**
	 * These flags make each warning appear only once per view.
	 */
	private final AtomicBoolean firstBadAccuracyReading = new AtomicBoolean(true);
	/** The number of times we've used GPS bearing **/
	private final AtomicInteger gpsBearings = new AtomicInteger(0);
	private final AtomicBoolean firstNoBearingAvailable = new AtomicBoolean(true);
	
	/** When last updated; used to limit how often the invalidate method redraws **/
	private volatile long lastUpdate=0;
	private AlertDialog lastMessage;
	private final boolean isOnWearApp;

    /**
     * Construct bearing view
     * @param owningActivity - owning activity that this view is being shown on
     * @param activityHelper - activity helper
     * @param selectedLocation -locattion that user selected, if any
     * @param locationName - Name associated with location user selected, if any
     * @param widthDivisor - how much to scale the bearing
     * @param textSize - size of font to use
     * @param isOnWearApp - whether on wear app type display with less metadata to show
     */
    public BearingView(Activity owningActivity, 
    		           ActivityHelper activityHelper,
    		           Location selectedLocation,
    		           String locationName,
    		           float widthDivisor, int textSize,
			           boolean isOnWearApp) {
        // The screen is kept on while this view is shown.
        super(owningActivity);
        this.owningActivity = owningActivity;
        this.activityHelper = activityHelper;
        this.selectedLocation = selectedLocation;
        this.locationName = locationName;
        this.widthDivisor = widthDivisor;
        this.textSize = textSize;
        this.isOnWearApp = isOnWearApp;
        setBackgroundColor(Color.BLACK);
        setKeepScreenOn(true);
    }//ctor

    @Override
    protected void onDraw(Canvas canvas) {
    	try {
    		// If we don't have an initial location then we can't render
    		if (this.activityHelper.getPresentLocation()==null) return;
    	
	    	// Sized from the view width on the first draw; a later change in size does not rescale
	    	// the image.
	    	if (!bearingRender.isInitialised()) {
	    		bearingRender.init(this.getContext(), canvas, paint, R.mipmap.compass, (int) (getWidth() / widthDivisor), textSize);
	    	}//if
    	
	    	// -1 means no compass bearing. CompassBearing also reports -1 when it has none, which
	    	// falls back to the location bearing.
	    	float bearing=CompassBearing.NO_COMPASS_BEARING_AVAILABLE;
	    	
	    	// We use the compass if available (bearing mode 4)
	    	if (bearingMode==MapBehaviour.MENU_BEARING_COMPASS) {
	    		// Only mode 4 uses the compass, and setBearingMode turns 6 into 4.
	    		bearing = activityHelper.getCompassBearing().getOrientation();
	 	
	 	    	// The paint colour will vary depending on the reported accuracy of the compass
		    	if (!MiscUtils.isCompassBearingAccurate(this.activityHelper.getCompassBearing())) {
		    		// The warning waits for a real accuracy report, so the start-up value of 0
		    		// raises none.
		    		if (activityHelper.getCompassBearing().getHaveAccuracyReading()) {
		    			// If accuracy poor then we show the user
		    			if (firstBadAccuracyReading.compareAndSet(true,false)) {
		    				showMessage(WARNING_COMPASS_ACCURACY_POOR);		    				
		    			}//if
		    		}//if
		    		paint.setColor(Color.GRAY);
		    	} else {
		    		// Colour follows the GPS accuracy in metres.
		    		paint.setColor(MiscUtils.getColor(this.activityHelper.getPresentLocation().getAccuracy()));
		    	}//else
	    	}//if
	    	
	    	// Otherwise we use the bearing provided by the location
	    	if (bearing==CompassBearing.NO_COMPASS_BEARING_AVAILABLE) {
	    		if (activityHelper.hasBearingFromLocation()) {
	    			bearing=activityHelper.getBearingFromLocation();
	    			// We display this to the user in white to indicate GPS bearing used
	    			paint.setColor(Color.WHITE);
	    			// Counts every draw that uses the GPS bearing. The hint shows only on exactly
	    			// the second draw.
	    			int usages=gpsBearings.incrementAndGet();
	    			if (usages==2) {
	    				// After two results from GPS we show the user to walk in a straight line
	    				showMessage(BEARING_TAKEN_FROM_GPS);
	    			}//if
	    		} else {
	    			// No bearing available so show in red and tell the user once
	    			paint.setColor(Color.RED);
	    			if (firstNoBearingAvailable.compareAndSet(true,false)) {
	    				showMessage(NO_BEARING_AVAILABLE);		    				
	    			}//if
	    			// 0 still lets the arrow be drawn, with the heading taken as north.
	    			bearing=0;
		    	}//else
	    	}//if
	    	
	        // getCompassBearing is only non-null after doStart has run.
	        bearingRender.renderBearing(canvas, bearing, this.activityHelper.getPresentLocation().getAccuracy(), activityHelper.getPresentLocation(), this.selectedLocation, locationName, activityHelper.getCompassBearing().getAccuracy(), isOnWearApp);
    	} catch (Exception e) {
    		activityHelper.handleException(e, owningActivity);
    	}//catch
    }//onDraw

    /** Display a message to the user
	 * @param message - message to show
	 * **/
    private void showMessage(String message) {
    	// The wear app uses a toast. Otherwise the previous dialog is closed first so only one is
    	// open; displayAlert may return null.
    	if (isOnWearApp) {
			// Wear app
			Toast.makeText(owningActivity.getBaseContext(), message, Toast.LENGTH_SHORT).show();
		} else {
			if (lastMessage!=null) lastMessage.cancel();
			lastMessage = activityHelper.displayAlert(message,owningActivity);
		}//else
    }//showMessage

    @Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}//onAttachedToWindow

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}//onDetachedFromWindow

	/** We don't refresh as often (which uses up battery life) **/
	@Override
	public void invalidate() {
		// Redraws at most once a second. Calls in between are dropped, not deferred: with calls at
		// 0 ms and 500 ms the second does nothing.
		if (isDueForUpdate()) {
			lastUpdate=System.currentTimeMillis();
			super.invalidate();
		}//if
	}//invalidate

	/**
	 * Whether the view is due for update
	 * @return true if due for update
	 */
	private boolean isDueForUpdate() {
		// Update can proceed if 1 second passed since last updated
		return((System.currentTimeMillis())-lastUpdate>1000);
	}//isDueForUpdate

	/** The mode used to draw the bearing - regular bearing like a regular compass or by centring the position **/
	public void setBearingMode(int bearingMode) {
		// After setting 6, getBearingMode returns 4.
		if (bearingMode==MapBehaviour.MENU_BEARING_NONE) {
			// Mode 6 is drawn the same way as mode 4
			bearingMode=MapBehaviour.MENU_BEARING_COMPASS;
		}//if

		this.bearingMode=bearingMode;
	}//setBearingMode

	/** The mode used to draw the bearing - regular bearing like a regular compass or by centring the position **/
	public int getBearingMode() {
        return bearingMode;
	}
}//BearingView
