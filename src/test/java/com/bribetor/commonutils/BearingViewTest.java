package com.bribetor.commonutils;

import static com.bribetor.locations.BearingMapTest.draw;
import static com.bribetor.locations.BearingMapTest.home;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;

import com.bribetor.locations.BearingMapTest.Recording;
import com.bribetor.locations.Locations;
import com.bribetor.locations.ShowBearing;
import com.bribetor.locations.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Which heading BearingView draws the arrow against, and in which colour. */
@RunWith(RobolectricTestRunner.class)
public class BearingViewTest {

    @Before
    public void startWithoutDatabase() {
        TestHost.clearStorage();
    }

    /** The heading the arrow was drawn against, 0 to 360. */
    private static float heading(Recording canvas) {
        return ((-canvas.turn) % 360 + 360) % 360;
    }

    @Test
    public void compassInMode4ElseTheFixesElseNorthInRedAndMode6IsDrawnAs4() throws Exception {
        TestHost.addCompass();
        ActivityController<Locations> home = home();
        TestHost.fix(50.79, -0.1, 5);
        TestHost.contextItem(home.get(), 0, "Bearing");
        ActivityController<ShowBearing> screen = TestHost.startNext(home.get());
        BearingView view = (BearingView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);

        // Location mode with one fix: no bearing, so north in red, and the user is told
        Recording canvas = draw(screen.get());
        assertEquals(Color.RED, canvas.arrowColour);
        assertEquals(0, heading(canvas), 0.01);
        assertEquals("No bearing available at present... please wait",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A second fix, due south of the first: the bearing between them, in white
        TestHost.fix(50.789, -0.1, 5);
        canvas = draw(screen.get());
        assertEquals(Color.WHITE, canvas.arrowColour);
        assertEquals(180, heading(canvas), 0.01);
        assertEquals("1.22 km \u25B2", canvas.texts.get(4));

        // Compass mode, but the compass gives no bearing (-1): the fixes' bearing again
        view.setBearingMode(4);
        SensorManager sensors = (SensorManager) TestHost.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 9.81f}).build());
        ShadowLooper.idleMainLooper();
        canvas = draw(screen.get());
        assertEquals(Color.WHITE, canvas.arrowColour);
        assertEquals(180, heading(canvas), 0.01);

        // The compass reads east: its heading, grey as its accuracy is unknown
        TestHost.compass(-20, 0);
        canvas = draw(screen.get());
        assertEquals(Color.GRAY, canvas.arrowColour);
        assertEquals(90, heading(canvas), 0.5);

        // "None" (6) is drawn as compass
        view.setBearingMode(6);
        assertEquals(4, view.getBearingMode());
        assertEquals(90, heading(draw(screen.get())), 0.5);
    }
}
