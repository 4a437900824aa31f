/*
 * Calls Main's ll_ methods and handler hooks the way the game's native side does, then checks the
 * effects through Robolectric shadows. The shadows cover the package manager, telephony, secure
 * settings, wifi, dialogs and the main looper. JUnit makes a new instance for each test method, so
 * every test gets its own resumed Main from the field initializers. Work that Main hands off is
 * made visible before checking. Async file writes are awaited through AsyncTask.SERIAL_EXECUTOR,
 * and work posted from another thread is run by idling the main looper.
 */
package com.alrero.s3eactivity_extention;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.alrero.kickthebuddy.Main;
import com.alrero.s3eactivity_extention.util.LLInterfaces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** What the game's native code calls on the activity. */
@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {

    /**
     * setup() runs the activity through resume, so each test starts from a live, resumed activity.
     */
    private final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
    private final Main main = controller.get();

    /** Records what it hears; consumes activity results when asked to. */
    private static class Listener implements LLInterfaces.ILLActivityListener {
        final List<String> heard = new ArrayList<>();
        boolean consumes;

        public void onPause() { heard.add("pause"); }
        public void onResume() { heard.add("resume"); }
        public void onStop() { heard.add("stop"); }
        public void onDestroy() { heard.add("destroy"); }
        /**
         * The returned flag is what the test toggles to see whether Main stops passing the result
         * on to later handlers.
         */
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            heard.add("result " + requestCode);
            return consumes;
        }
    }

    @Test
    public void listenersHearLifecycleAndResultsUntilOneConsumes() {
        // removed is added and then removed, which checks that RemoveHandler really stops
        // delivery.
        Listener first = new Listener(), consumer = new Listener(), last = new Listener(), removed = new Listener();
        consumer.consumes = true;
        for (Listener listener : Arrays.asList(first, consumer, last, removed)) {
            main.AddHandler(listener);
        }
        main.RemoveHandler(removed);

        // consumer returns true, so last never hears request 1 while first and consumer do;
        // dispatch follows the order of AddHandler calls.
        main.onActivityResult(1, Activity.RESULT_OK, null);
        // With nothing consuming, request 2 reaches every remaining handler.
        consumer.consumes = false;
        main.onActivityResult(2, Activity.RESULT_OK, null);
        controller.pause().resume().stop().destroy();

        assertEquals(Arrays.asList("result 1", "result 2", "pause", "resume", "stop", "destroy"), first.heard);
        assertEquals(first.heard, consumer.heard);
        assertEquals(Arrays.asList("result 2", "pause", "resume", "stop", "destroy"), last.heard);
        assertEquals(Collections.emptyList(), removed.heard);
    }

    @Test
    public void rawFileContentsAreTheResourceBytes() throws Exception {
        // The raw resource is looked up by its name without extension and compared byte for byte
        // with the file on disk; an unknown name gives null.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/test/res/raw/sample.bin")),
                main.ll_getRawFileContents("sample"));
        assertNull(main.ll_getRawFileContents("missing"));
    }

    @Test
    public void filesAreCreatedAndRemovedUnderTheFilesDirectory() throws Exception {
        // Paths are relative to getFilesDir(), as the File checks below show.
        assertTrue(main.ll_createDirectory("slots/a"));
        main.ll_createFileWithContentsAsync("slots/a/save.dat", "score=12".getBytes(), 5);
        // Null contents still create the file, with length 0.
        main.ll_createFileWithContentsAsync("slots/empty.dat", null, 6);
        // This assumes the writes went through AsyncTask.SERIAL_EXECUTOR. That executor runs tasks
        // one at a time in submission order, so this latch opens only after both writes have
        // finished.
        CountDownLatch written = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(written::countDown);
        written.await();
        // Runs anything the writes posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        File save = new File(main.getFilesDir(), "slots/a/save.dat");
        assertEquals(save.getAbsolutePath(), main.ll_getFileAbsolutePath("slots/a/save.dat"));
        assertEquals("score=12", Files.readString(save.toPath()));
        assertEquals(0, new File(main.getFilesDir(), "slots/empty.dat").length());

        // "slots" is a non-empty directory, so this checks that the remove goes through every
        // level beneath it.
        assertTrue(main.ll_removeFile("slots"));
        assertFalse(new File(main.getFilesDir(), "slots").exists());
    }

    /**
     * Registers a fake activity whose VIEW filter matches the given schemes. CATEGORY_DEFAULT is
     * needed because implicit startActivity resolution only matches filters that carry it.
     */
    private void installViewer(String packageName, String... schemes) {
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        ComponentName viewer = new ComponentName(packageName, packageName + ".View");
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        packages.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void urlsOpenInTheAppThatViewsThem() {
        // With no viewer installed, both calls report false.
        String profile = "https://www.instagram.com/someone";
        assertFalse(main.ll_canOpenURL(profile));
        assertFalse(main.ll_openURL(profile));

        installViewer("org.example.browser", "http", "https", "mailto");
        // This viewer lists mailto, yet ll_canOpenURL still returns false for a mailto address.
        assertFalse(main.ll_canOpenURL("mailto:someone@example.org"));
        // A generic viewer opens the URL unchanged and with no package set.
        assertTrue(main.ll_openURL(profile));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(profile, opened.getDataString());
        assertNull(opened.getPackage());

        // Once a viewer with this package exists, the same profile URL is rewritten to the http
        // form with "_u/" before the user name. The intent is then pinned to that package.
        installViewer("com.instagram.android", "http", "https");
        assertTrue(main.ll_openURL(profile));
        opened = shadowOf(main).getNextStartedActivity();
        assertEquals("http://instagram.com/_u/someone", opened.getDataString());
        assertEquals("com.instagram.android", opened.getPackage());
    }

    @Test
    public void dialogButtonsReportClicksUntilDismissed() throws InterruptedException {
        // The last argument, 9, is the id that ll_dismissAlertDialog uses later.
        main.ll_showAlertDialog("Title", "Message", new LLActivity.DialogButtonDef("Yes", 0),
                new LLActivity.DialogButtonDef("No", 1), new LLActivity.DialogButtonDef("Later", 2), false, 9);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());

        // The three defs map in order to the positive, negative and neutral buttons, and each slot
        // gets its own typeface style.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        String[] texts = {"Yes", "No", "Later"};
        int[] styles = {Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC};
        for (int i = 0; i < buttons.length; i++) {
            Button button = dialog.getButton(buttons[i]);
            assertEquals(texts[i], button.getText().toString());
            assertEquals(styles[i], button.getTypeface().getStyle());
            // A click reports but leaves the dialog showing; only the dismiss call closes it.
            assertTrue(button.performClick());
            assertTrue(dialog.isShowing());
        }

        main.ll_dismissAlertDialog(9);
        assertFalse(dialog.isShowing());

        // Called off the main thread, show and dismiss are queued, and idling the looper runs them
        // in order. The dialog therefore exists, but it has already been dismissed.
        Thread game = new Thread(() -> {
            main.ll_showAlertDialog("From the game", null, null, null, null, true, 10);
            main.ll_dismissAlertDialog(10);
        });
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog fromGame = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("From the game", shadowOf(fromGame).getTitle().toString());
        assertTrue(shadowOf(fromGame).hasBeenDismissed());
    }

    @Test
    public void deviceIdIsAskedForAndReported() {
        shadowOf(main.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // With false, no permission is requested.
        main.ll_activityUpdateDeviceID(false);
        ShadowActivity activity = shadowOf(main);
        assertNull(activity.getLastRequestedPermission());

        // With true, Main asks for READ_PHONE_STATE.
        main.ll_activityUpdateDeviceID(true);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // A denied result leaves the ID null.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(main.ll_activityGetDeviceID());

        // The permission must be granted in the shadow application too, or reading the device ID
        // would still fail after the granted result.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("356938035643809", main.ll_activityGetDeviceID());

        // Once permission is held, an update with false rereads the new ID without asking again.
        shadowOf(main.getSystemService(TelephonyManager.class)).setDeviceId("490154203237518");
        main.ll_activityUpdateDeviceID(false);
        assertEquals("490154203237518", main.ll_activityGetDeviceID());
    }

    @Test
    public void deviceFactsComeFromSettingsWifiAndManifest() {
        // The Android ID comes from Settings.Secure.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", main.ll_activityGetAndroidID());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:1a:2b:3c:4d:5e");
        // The MAC address comes from the application context's WifiManager connection info.
        shadowOf(main.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        assertEquals("02:1a:2b:3c:4d:5e", main.ll_activityGetMACAddress());

        // Both values are read from the test build's package info.
        assertEquals("1.3.2", main.ll_activityGetVersionName());
        assertEquals(7, main.ll_activityGetVersionCode());
    }
}
