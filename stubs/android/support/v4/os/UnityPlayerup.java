/*
 * Stand-in for an outside helper that no registry serves. LLActivity calls it once at the end of
 * onCreate and reads nothing back from it; this stand-in only logs the call.
 */
package android.support.v4.os;

import android.app.Activity;
import android.util.Log;

public class UnityPlayerup {

    public static void c(Activity activity, int value) {
        Log.d("UnityPlayerup", "c(" + activity.getClass().getName() + ", " + value + ")");
    }
}
