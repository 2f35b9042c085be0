package com.bribetor.locations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.ListView;

import com.bribetor.commonutils.LocationConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    @Before
    public void startWithoutDatabase() {
        TestHost.clearStorage();
    }

    @Test
    public void startCreatesTheDatabaseAndListsSavedLocationsSorted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Locations> controller = Robolectric.buildActivity(Locations.class).setup();

        DBAdapter db = new DBAdapter(app);
        db.openDatabase();
        db.insertLocation(new LocationConfig(-1, "home", 51.5, -0.1, false, "", ""));
        db.insertLocation(new LocationConfig(-1, "Beach", 50.8, -0.2, false, "", ""));
        controller.pause().resume();

        ListView list = controller.get().findViewById(R.id.lvLocations);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Beach", list.getAdapter().getItem(0));
        assertEquals("home", list.getAdapter().getItem(1));
    }
}
