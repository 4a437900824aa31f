/*
 * Builds Main under Robolectric and checks two things about its start. The first is the loading
 * screen it lays out. The second is the save files it has in its files directory on a first start.
 * topLevel and hintTexts are public static so that LoadingScreenTest can reach the same five views
 * and hint strings. startShowsLoadingScreen prints what each view shows before asserting, so a
 * failing run still shows the screen. The second test starts Main twice against the same files
 * directory, which shows that a later start does not overwrite what the player changed.
 */
package com.alrero.kickthebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrero.s3eactivity_extention.LLOverlayLoadingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The start: Main as Robolectric builds and runs it. It prints what the loading screen shows. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    /** The engine's top-level layout that LLActivity fills: content, then its frame, then this. */
    public static ViewGroup topLevel(Activity activity) {
        // Both casts assume that the content view's first child, and that child's first child, are
        // ViewGroups. Any other layout throws ClassCastException here rather than returning a
        // wrong view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The hint_texts array that onCreate looks up by name. */
    public static String[] hintTexts(Activity activity) {
        // getIdentifier returns 0 when no array named hint_texts exists, and getStringArray(0)
        // then throws Resources.NotFoundException.
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier("hint_texts", "array", activity.getPackageName()));
    }

    @Test
    public void startShowsLoadingScreen() {
        // setup() drives the activity through create, start and resume, so the layout exists
        // before it is read.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // Gives the window focus as a device would after resume; the immersive-flag check at the
        // end reads the state after this call.
        controller.windowFocusChanged(true);

        ViewGroup top = topLevel(main);
        // The casts fix the child order: loader, logo, hint, loading text, overlay. Reordering the
        // children breaks these lines before any assert runs.
        ImageView loader = (ImageView) top.getChildAt(0);
        ImageView logo = (ImageView) top.getChildAt(1);
        TextView hint = (TextView) top.getChildAt(2);
        TextView loading = (TextView) top.getChildAt(3);
        View overlay = top.getChildAt(4);
        // These lines only print; the asserts below decide the outcome.
        System.out.println("Loading screen of " + main.getString(R.string.app_name) + ":");
        System.out.println("  loader image " + shown(loader) + ", logo " + shown(logo));
        System.out.println("  hint \"" + hint.getText() + "\" " + shown(hint));
        System.out.println("  \"" + loading.getText() + "\" " + shown(loading));
        System.out.println("  loading overlay " + shown(overlay));

        assertEquals(5, top.getChildCount());
        assertNotNull(loader.getDrawable());
        assertNotNull(logo.getDrawable());
        // Any entry of hint_texts passes, because the first hint shown is not fixed.
        assertTrue(Arrays.asList(hintTexts(main)).contains(hint.getText().toString()));
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("Loading...", loading.getText().toString());
        assertTrue(overlay instanceof LLOverlayLoadingView);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Masking with these three bits checks only them, so other system UI flags may also be set
        // without failing the test.
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(immersive, main.getWindow().getDecorView().getSystemUiVisibility() & immersive);
    }

    @Test
    public void firstStartRestoresShippedSavesAndLaterStartsKeepThem() throws Exception {
        // Robolectric gives each test a fresh files directory, so this is a first start.
        Main first = Robolectric.buildActivity(Main.class).setup().get();
        File progress = new File(first.getFilesDir(), "progress.txt");
        assertEquals("level=3\n", Files.readString(progress.toPath()));
        assertEquals("name=player\n", Files.readString(new File(first.getFilesDir(), "profile/user.txt").toPath()));

        // Overwrites the restored save, then starts a second activity against the same files; the
        // unchanged text shows that the second start copied nothing.
        Files.writeString(progress.toPath(), "level=9\n");
        Robolectric.buildActivity(Main.class).setup();
        assertEquals("level=9\n", Files.readString(progress.toPath()));
    }

    /**
     * INVISIBLE and GONE both print as hidden.
     */
    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}
