/*
 * Drives Main's loading screen through the calls the game makes and checks it with Robolectric's
 * controllable main-looper clock. Hint rotation is timed against the hint_delay_millis string
 * resource by running looper tasks one at a time until the hint text changes. The helpers read
 * views from whatever activity controller holds. recreate() and the orientation loop replace that
 * activity, so the checks always see the current one. Other tests cover visibility toggles from
 * another thread, layout scaled to the loader's size, and the back key.
 */
package com.alrero.s3eactivity_extention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrero.kickthebuddy.Main;
import com.alrero.kickthebuddy.MainStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The loading screen as the game's native code drives it. */
@RunWith(RobolectricTestRunner.class)
public class LoadingScreenTest {

    // Size of the loader placeholder in src/main/assets.
    private static final float LOADER_WIDTH = 768, LOADER_HEIGHT = 1024;
    // Robolectric's clock moves on by a frame while a new hint is laid out.
    private static final double FRAME_MILLIS = 16;

    /**
     * Left non-final because the layout test swaps in a new controller for each orientation.
     */
    private ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();

    private View child(int index) {
        return MainStartTest.topLevel(controller.get()).getChildAt(index);
    }

    private String hint() {
        return ((TextView) child(2)).getText().toString();
    }

    /**
     * The delay is stored as a string resource; Integer.parseInt throws if it is not a plain
     * integer.
     */
    private int delay() {
        Main main = controller.get();
        return Integer.parseInt(main.getString(
                main.getResources().getIdentifier("hint_delay_millis", "string", main.getPackageName())));
    }

    /**
     * idleFor moves the clock forward and runs every task due by then; 0 runs only what is already
     * due.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper's tasks one by one until the hint changes; returns the time it took. */
    private long untilNextHint() {
        String shown = hint();
        long start = SystemClock.uptimeMillis();
        // The cap of 100 tasks makes a hint that never changes fail at the assert below instead of
        // looping forever.
        for (int i = 0; i < 100 && shown.equals(hint()); i++) {
            shadowOf(Looper.getMainLooper()).runToNextTask();
        }
        assertNotEquals(shown, hint());
        return SystemClock.uptimeMillis() - start;
    }

    /** One round of hints, each shown for the delay, starting just after a switch. */
    private List<String> hintCycle() {
        String[] texts = MainStartTest.hintTexts(controller.get());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            shown.add(hint());
            // A switch counts if it lands within one frame of the delay; for a delay of 3000, any
            // time from 2984 to 3016 passes.
            assertEquals(delay(), untilNextHint(), FRAME_MILLIS);
        }
        // shown has one entry per text and its set equals the set of texts. With distinct texts,
        // the round is therefore a permutation.
        assertEquals(new HashSet<>(Arrays.asList(texts)), new HashSet<>(shown));
        return shown;
    }

    @Test
    public void hintsRotateThroughAPermutationAndWrapRound() {
        // This first wait lines the clock up with a switch, since the time left on the start hint
        // is unknown.
        untilNextHint();
        List<String> cycle = hintCycle();
        assertEquals(cycle.get(0), hint());
    }

    @Test
    public void recreationKeepsScreenStateHintAndPermutation() {
        untilNextHint();
        List<String> cycle = hintCycle();
        // Steps through the round again so that its last hint is the one showing before
        // recreation.
        for (int i = 1; i < cycle.size(); i++) {
            untilNextHint();
        }
        Main main = controller.get();
        main.ll_activitySetLoaderVisible(false);
        main.ll_activitySetHintsVisible(false);
        main.ll_activitySetLoadingViewVisible(true);
        // Runs the visibility changes those calls posted.
        idle(0);

        controller.recreate();
        assertEquals(View.INVISIBLE, child(0).getVisibility());
        for (int i = 1; i <= 3; i++) {
            assertEquals(View.INVISIBLE, child(i).getVisibility());
        }
        assertEquals(View.VISIBLE, child(4).getVisibility());
        String last = cycle.get(cycle.size() - 1);
        assertEquals(last, hint());
        // With hints hidden, a full delay passes with no change.
        idle(delay());
        assertEquals(last, hint());

        controller.get().ll_activitySetHintsVisible(true);
        untilNextHint();
        // After recreation the next hint is the first of the recorded round, so the order carries
        // across.
        assertEquals(cycle.get(0), hint());
        // The old TextView is kept to show that, after a second recreate, only the new activity's
        // hint moves on to the second entry.
        TextView destroyedHint = (TextView) child(2);
        controller.recreate();
        untilNextHint();
        assertEquals(cycle.get(1), hint());
        assertEquals(cycle.get(0), destroyedHint.getText().toString());
    }

    @Test
    public void preDrawPlacesHintAndLogoByLoaderScale() {
        for (String orientation : new String[] {"port", "land"}) {
            // The new qualifiers apply only to activities built afterwards, hence a fresh
            // controller each pass.
            RuntimeEnvironment.setQualifiers(orientation);
            controller = Robolectric.buildActivity(Main.class).setup();
            idle(0);
            View loader = child(0), logo = child(1);
            TextView hint = (TextView) child(2);
            float width = loader.getWidth(), height = loader.getHeight();
            // The loader scales to cover. For a 480x800 view, 0.6 < 0.75, so scale = 800/1024 =
            // 0.78125. The logo is then (int)(200*0.78125/1.25) = 125 wide and
            // (int)(100*0.78125/1.25) = 62 high.
            float scale = width / height > LOADER_WIDTH / LOADER_HEIGHT ? width / LOADER_WIDTH : height / LOADER_HEIGHT;
            // A measure spec of 0 is UNSPECIFIED, so this gives the hint's natural height.
            hint.measure(0, 0);
            assertEquals((int) (height / 2 + 464 * scale - hint.getMeasuredHeight()),
                    ((RelativeLayout.LayoutParams) hint.getLayoutParams()).topMargin);
            assertEquals((int) (200 * scale / 1.25f), logo.getLayoutParams().width);
            assertEquals((int) (100 * scale / 1.25f), logo.getLayoutParams().height);
        }
    }

    @Test
    public void gameControlsLoaderHintsAndOverlayFromItsThread() throws InterruptedException {
        Main main = controller.get();
        // Calls come from a non-main thread, so nothing changes until the looper is idled.
        Thread game = new Thread(() -> {
            main.ll_activitySetLoaderVisible(false);
            main.ll_activitySetHintsVisible(false);
            main.ll_activitySetLoadingViewVisible(true);
        });
        game.start();
        game.join();
        idle(0);
        for (int i = 0; i <= 3; i++) {
            assertEquals(View.INVISIBLE, child(i).getVisibility());
        }
        assertEquals(View.VISIBLE, child(4).getVisibility());
        assertTrue(((ViewGroup) child(4)).getChildAt(0) instanceof ProgressBar);
        String hidden = hint();
        // While hints are hidden, rotation stops.
        idle(delay());
        assertEquals(hidden, hint());

        main.ll_activitySetLoaderVisible(true);
        main.ll_activitySetHintsVisible(true);
        main.ll_activitySetLoadingViewVisible(false);
        idle(0);
        for (int i = 0; i <= 3; i++) {
            assertEquals(View.VISIBLE, child(i).getVisibility());
        }
        // A hidden overlay is GONE, not INVISIBLE like the other children.
        assertEquals(View.GONE, child(4).getVisibility());
        idle(delay());
        // Showing hints again restarts rotation within one delay.
        assertNotEquals(hidden, hint());
    }

    @Test
    public void backReachesGameAndDoublePressMovesTaskBack() {
        Main main = controller.get();
        // Without the back setting, a back press finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());

        Main other = Robolectric.buildActivity(Main.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With the setting on, one press leaves the task in place and a second press moves it
        // back.
        other.ll_activitySetBackFunctionalEnabled(true);
        try {
            other.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertFalse(shadowOf(other).isTaskMovedToBack());
            other.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertTrue(shadowOf(other).isTaskMovedToBack());
        } finally {
            // Turned off again in finally, whether or not the asserts pass.
            other.ll_activitySetBackFunctionalEnabled(false);
        }
    }
}
