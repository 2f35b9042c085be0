package com.bribetor.locations;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, which a device and its system do and Robolectric does not: the permission
 * grant, GPS fixes, compass readings, the geocoder's answers, and starting the services and
 * screens the apps ask for.
 */
public class TestHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The database and its backup live at fixed paths under target/ (ANDROID_DATA and external
     * storage), which Robolectric does not clear between tests: each test starts without them,
     * and without the geocoder's answers (Robolectric runs no resetter of a shadow from @Config).
     */
    public static void clearStorage() {
        ShadowAnsweringGeocoder.reset();
        forgetWatchList();
        delete(new File(DBAdapter.DatabaseHelper.getInternalDatabasePath()));
        delete(new File(DBAdapter.DatabaseHelper.getExternalDatabasePath()));
    }

    /**
     * The watch app's list lives in static fields, which outlast a test under Robolectric: this
     * leaves none, as in a freshly started watch app.
     */
    public static void forgetWatchList() {
        try {
            Field locations = MainActivity.class.getDeclaredField("locations");
            locations.setAccessible(true);
            ((List<?>) locations.get(null)).clear();
            Field lastGot = MainActivity.class.getDeclaredField("lastGotLocations");
            lastGot.setAccessible(true);
            lastGot.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The phone app's database, opened as the app opens it; it must exist already. */
    public static DBAdapter openDb() throws Exception {
        DBAdapter db = new DBAdapter(app());
        db.openDatabase();
        return db;
    }

    /** Gives the GPS provider a fix taken now; the clock first moves past the update interval. */
    public static Location fix(double latitude, double longitude, float accuracy) {
        return fix(latitude, longitude, accuracy, -1);
    }

    /** A fix as above, taken while moving on the given heading (none when negative). */
    public static Location fix(double latitude, double longitude, float accuracy, float bearing) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        if (bearing >= 0) {
            location.setBearing(bearing);
        }
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        return location;
    }

    /** Adds the accelerometer and magnetometer that CompassBearing listens to. */
    public static void addCompass() {
        SensorManager sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** One reading of each sensor: the device lying flat, its top pointing at the given field. */
    public static void compass(float magneticX, float magneticY) {
        SensorManager sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, 9.81f}).build());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{magneticX, magneticY, -40}).build());
        ShadowLooper.idleMainLooper();
    }

    /** Starts the screen the activity asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startNext(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Long press on that row of the list of locations, then the context menu item with that title. */
    public static void contextItem(Activity activity, int row, String title) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ListView list = activity.findViewById(R.id.lvLocations);
        assertTrue(list.getChildAt(row).performLongClick());
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), title);
    }

    /** Clicks the item of that title in the context menu shown as this dialog. */
    public static void clickItem(AlertDialog menu, String title) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("No menu item " + title);
    }

    /** The options menu the activity builds and prepares. */
    public static MenuBuilder menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The item of that title, in the menu or one of its submenus; null when there is none. */
    public static MenuItem item(Menu menu, String title) {
        MenuItem found = null;
        for (int i = 0; i < menu.size() && found == null; i++) {
            MenuItem item = menu.getItem(i);
            found = item.hasSubMenu() ? item(item.getSubMenu(), title) : title.equals(item.getTitle().toString()) ? item : null;
        }
        return found;
    }

    /** Picks the item of that title in the activity's options menu. */
    public static void optionsItem(Activity activity, String title) {
        MenuItem item = item(menu(activity), title);
        if (item == null) {
            fail("No options menu item " + title);
        }
        activity.onOptionsItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the AsyncTasks started so far (they run one at a time), then runs what they posted. */
    public static void awaitBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs every service the apps have started, as the system would, until none is left, and waits
     * for each to finish its message.
     */
    @SuppressWarnings("unchecked")
    public static List<Service> deliverServices() throws Exception {
        List<Service> services = new ArrayList<>();
        for (Intent intent; (intent = nextService()) != null; ) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + 20000;
            while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            ShadowLooper.idleMainLooper();
            services.add(controller.get());
        }
        return services;
    }

    private static Intent nextService() throws InterruptedException {
        // Messages are sent from background tasks, and what those post may start more of them.
        for (int i = 0; i < 3; i++) {
            awaitBackground();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                return intent;
            }
        }
        return null;
    }

    /** The device's geocoder: answers every look-up with the addresses set here. */
    @Implements(Geocoder.class)
    public static class ShadowAnsweringGeocoder {
        public static final List<Address> addresses = new ArrayList<>();

        public static Address address(String line, double latitude, double longitude) {
            Address address = new Address(Locale.UK);
            address.setAddressLine(0, line);
            address.setFeatureName(line);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            addresses.add(address);
            return address;
        }

        public static void reset() {
            addresses.clear();
        }

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return new ArrayList<>(addresses);
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address address : addresses) {
                if (address.getFeatureName().toLowerCase(Locale.UK).contains(locationName.toLowerCase(Locale.UK))) {
                    found.add(address);
                }
            }
            return found;
        }
    }
}
