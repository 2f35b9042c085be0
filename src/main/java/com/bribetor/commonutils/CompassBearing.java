package com.bribetor.commonutils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Handles the compass
 * This class manages accelerometer and magnetic field activity
 * to emit values for the current compass bearing.
 */
public class CompassBearing {
    /**
     * Reported as the orientation when no rotation matrix can be formed.
     */
    public static final float NO_COMPASS_BEARING_AVAILABLE = -1;
    // Compass orientation in degrees
    private volatile float orientation=0;
    /** The accuracy of the sensor that was last received **/
    private volatile int latestAccuracy = 0;
    /** Whether an initial reading has now been given **/
    private volatile boolean haveAccuracyReading=false;

    private final SensorManager sensorManager;
    private final Sensor sensorAccelerometer;
    private final Sensor sensorMagneticField;
    private final CompassListener compassListener;

// Memory for sensor values 
    private final float[] valuesAccelerometer = new float[3];
    private final float[] valuesMagneticField = new float[3];
    private final float[] matrixR = new float[9];
    private final float[] matrixI = new float[9];
    private final float[] matrixValues = new float[3];

    public CompassBearing(SensorManager sensorManager, CompassListener compassListener) {
        this.sensorManager = sensorManager;
        this.compassListener = compassListener;
        sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }//ctor

    public void onResume() {
        sensorManager.registerListener(sensorEventListener, sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorEventListener, sensorMagneticField, SensorManager.SENSOR_DELAY_NORMAL);
    }//onResume

    public void onPause() {
        sensorManager.unregisterListener(sensorEventListener, sensorAccelerometer);
        sensorManager.unregisterListener(sensorEventListener, sensorMagneticField);
    }//onPause
    
    /** The accuracy of the sensor that was last received 
     * @return value as passed by {@link SensorEventListener#onAccuracyChanged}**/
    public int getAccuracy() {
    	return(latestAccuracy);
    }//getAccuracy

    /** Whether a reading as to accuracy has been received **/
    public boolean getHaveAccuracyReading() {
        return(haveAccuracyReading);
    }//getHaveAccuracyReading

	/** The direction that the compass is pointing **/
    public float getOrientation() {
        return orientation;
    }//getOrientation

    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
        	orientation = event.values[0];
            switch (event.sensor.getType()) {
            	case Sensor.TYPE_ACCELEROMETER:
                    for (int i = 0; i < 3; i++) {
                        valuesAccelerometer[i] = event.values[i];
                    }//for
                    break;            
            	case Sensor.TYPE_MAGNETIC_FIELD:
                    for (int i = 0; i < 3; i++) {
                        valuesMagneticField[i] = event.values[i];
                    }//for
                    break;
            }//switch

            // Fails until both sensors have reported (the arrays start at zero), or when the
            // device is in free fall.
            if (SensorManager.getRotationMatrix(matrixR, matrixI, valuesAccelerometer, valuesMagneticField)) {
                SensorManager.getOrientation(matrixR, matrixValues);
                // Azimuth in radians becomes degrees from -180 to 180; for example -π/2 gives -90.
                orientation = (float) Math.toDegrees(matrixValues[0]);
            }//if
            else {
            	// Stays unreliable until the next onAccuracyChanged.
            	latestAccuracy=SensorManager.SENSOR_STATUS_UNRELIABLE;
            	orientation = NO_COMPASS_BEARING_AVAILABLE;
            }//else
            
            // Called on every event from either sensor.
            compassListener.bearingUpdated(orientation, latestAccuracy);

        }//onSensorChanged

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        	// Holds the accuracy of whichever sensor reported last, not one value per sensor.
        	latestAccuracy=accuracy;
        	haveAccuracyReading=true;
        }//onAccuracyChanged
    };
}//CompassBearing
