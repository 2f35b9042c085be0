/*
 * Drives the phone app and then the watch app through Robolectric as a user would, printing each
 * screen's visible text and saving a PNG of it. Each test starts from cleared storage, with
 * location permission, compass sensors and one geocoder answer set up beforehand.
 * savePresentLocation feeds the phone's home screen a fix and a compass reading, waits for its
 * background work, then taps the plus button and saves on the edit screen. watchApp reuses it so
 * the phone holds a location before the watch starts. show is the shared reporter: it walks the
 * view tree with print, reports a dialog or toast at most once through the two static fields, and
 * writes the picture with save.
 */
package com.bribetor.locations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: runs both apps from their launchers as a device would, prints what each
 * screen shows and saves a screenshot of each under target/screens/. Left out of the plain test
 * run; run it with mvn -q test -Dtest=StartApps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestHost.ShadowAnsweringGeocoder.class)
public class StartApps {
    /**
     * The dialog show reported last, so that the same latest dialog is not printed and saved again
     * under a later screen's name.
     */
    private static AlertDialog shownDialog;
    /**
     * The toast text reported last; it is compared by reference, so only a new text object counts
     * as a new toast.
     */
    private static CharSequence shownToast;

    @Before
    public void startWithoutDatabase() {
        // Clearing must come first: it also empties the geocoder's addresses, which would remove
        // the one added below.
        TestHost.clearStorage();
        TestHost.grantLocation();
        TestHost.addCompass();
        // Same coordinates as the fix given below, so any reverse look-up of that fix answers with
        // this address.
        TestHost.ShadowAnsweringGeocoder.address("Royal Observatory, Blackheath Avenue, London", 51.4769, -0.0005);
    }

    @Test
    public void phoneApp() throws Exception {
        savePresentLocation(true);
    }

    /** Starts the phone app, and saves the present fix under its place name with the plus button. */
    private static ActivityController<Locations> savePresentLocation(boolean showScreens) throws Exception {
        ActivityController<Locations> phone = launch(Locations.class);
        // The accuracy is 8 m; TestHost.fix moves the clock 11 s before delivering it.
        TestHost.fix(51.4769, -0.0005, 8);
        TestHost.compass(0, 30);
        // Runs what the fix and the reading set off in the background, and what that posted,
        // before the screen is captured.
        TestHost.awaitBackground();
        if (showScreens) {
            show(phone.get(), "phone-home");
        }
        phone.get().findViewById(R.id.add_feed).performClick();
        ActivityController<EditLocation> edit = TestHost.startNext(phone.get());
        if (showScreens) {
            show(edit.get(), "phone-edit-location");
        }
        edit.get().findViewById(R.id.buttonSaveLoc).performClick();
        // Pausing then resuming runs the home screen's resume path, as returning from the edit
        // screen would.
        phone.pause().resume();
        if (showScreens) {
            show(phone.get(), "phone-home-saved");
        }
        // Returned so that watchApp can pause and stop the phone before starting the watch.
        return phone;
    }

    @Test
    public void watchApp() throws Exception {
        // The phone app has been used: it holds a location
        savePresentLocation(false).pause().stop();

        ActivityController<MainActivity> watch = launch(MainActivity.class);
        show(watch.get(), "watch-main");
        // The watch's request reaches the phone's listener, whose answer comes back to the watch
        TestHost.deliverServices();
        ActivityController<SelectLocation> select = TestHost.startNext(watch.get());
        show(select.get(), "watch-select-location");
    }

    /** Starts the launcher activity of that class, as the launcher does. */
    private static <T extends Activity> ActivityController<T> launch(Class<T> launcher) {
        // MAIN with the LAUNCHER category is the intent a launcher sends, so the activity sees the
        // same start.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(TestHost.app(), launcher);
        ActivityController<T> controller = Robolectric.buildActivity(launcher, intent).setup();
        // setup() runs the lifecycle up to resume; idling then runs what was posted during start
        // before the caller looks.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Prints the screen's texts, list rows, latest dialog and toast, and saves its picture. */
    private static void show(Activity activity, String name) throws Exception {
        // Idles first so anything posted by the last click or fix has run before the screen is
        // read.
        ShadowLooper.idleMainLooper();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ": " + activity.getTitle() + ")");
        View decor = activity.getWindow().getDecorView();
        print(decor);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reported only when showing, owned by this activity and not reported already. For
        // example, a dialog from the home screen that is still the latest one is skipped on the
        // edit screen, because its owner differs.
        if (dialog != null && dialog.isShowing() && ownerOf(dialog.getContext()) == activity && dialog != shownDialog) {
            System.out.println("   dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
            shownDialog = dialog;
            // The dialog has its own window, so it gets its own picture, named after the screen
            // plus "-dialog".
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() != shownToast) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            shownToast = ShadowToast.getTextOfLatestToast();
        }
        save(decor, name);
    }

    /**
     * Unwraps ContextWrapper layers, such as those a dialog's context is built from, until it
     * reaches an Activity or a context that is not a wrapper, and returns that, which need not be
     * an Activity.
     */
    private static Context ownerOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /** Saves a picture of the window whose decor view this is. */
    private static void save(View decor, String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // Sized to the decor view's laid-out size; createBitmap throws on a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The class runs with NATIVE graphics, so draw paints real pixels into the bitmap.
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Rows are read from the adapter, not from the child views, so rows that are not laid out
        // still print, each by its item's toString.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // The loop condition checks the adapter each pass; a list without an adapter prints no
            // rows.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                System.out.println("   row: " + list.getAdapter().getItem(i));
            }
        } else if (view instanceof CheckBox) {
            System.out.println("   [" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText().toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
