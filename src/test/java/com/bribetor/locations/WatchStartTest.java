/*
 * Checks the first run across both apps: with one location saved on the phone, the watch app
 * requests the phone's list and opens SelectLocation, showing that location and then the "{Save
 * current}" row.
 */
package com.bribetor.locations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.bribetor.commonutils.LocationConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WatchStartTest {

    @Before
    public void startWithoutDatabase() {
        TestHost.clearStorage();
    }

    @Test
    public void watchAsksThePhoneForItsLocationsAndOpensSelectLocation() throws Exception {
        TestHost.grantLocation();
        // The phone's home screen is started once so the phone app is set up before its database
        // is opened and filled.
        Robolectric.buildActivity(Locations.class).setup();
        DBAdapter db = TestHost.openDb();
        db.insertLocation(new LocationConfig(-1, "Pier", 50.8, -0.1, false, "bring; a coat", ""));

        ActivityController<MainActivity> watch = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the watch's request and the phone's reply through both apps' services; only after
        // this has the watch started its list screen.
        TestHost.deliverServices();

        ActivityController<SelectLocation> select = TestHost.startNext(watch.get());
        ListView list = select.get().findViewById(R.id.lvLocations);
        assertEquals("Pier", list.getAdapter().getItem(0));
        assertEquals("{Save current}", list.getAdapter().getItem(1));
    }
}
