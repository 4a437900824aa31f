package com.cytelor.marmalade;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The reward message shows once its trigger maximum is reached, up to its display maximum. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void messageShowsAfterTriggerMaximumUntilDisplayMaximum() {
        Context context = RuntimeEnvironment.getApplication();
        // Three leading characters, then Base64 of: unused field; trigger maximum; display maximum; message.
        String reward = "abc" + Base64.encodeToString("id;3;2;Reward unlocked".getBytes(), Base64.NO_WRAP);
        int[] toastsAfterEachCall = {0, 0, 1, 2, 2};
        for (int expected : toastsAfterEachCall) {
            Application.Start(context, reward);
            assertEquals(expected, ShadowToast.shownToastCount());
        }
        assertEquals("Reward unlocked", ShadowToast.getTextOfLatestToast());
    }
}
