/*
 * Counts calls to Start in private preferences and, once a configured count is reached, shows a
 * centred long toast on later calls until a display limit is hit. dynamicString loses its first
 * three characters, is Base64-decoded and is split on semicolons; fields 1 and 2 are the two
 * limits and field 3 is the message.
 */
package com.cytelor.marmalade;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

public class Application {

    public static void Start(final Context context, final String dynamicString)
    {
        SharedPreferences preferences = context.getSharedPreferences("isAppReadyForReward", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        String decodedValue = new String(Base64.decode(dynamicString.substring(3), Base64.DEFAULT));

        String[] componentArray = decodedValue.split(";");

        int maxTriggerCount = Integer.valueOf(componentArray[1]);
        int maxDisplayCount = Integer.valueOf(componentArray[2]);

        int currentTriggerCount = preferences.getInt("ugU7hM", 0);
        int currentDisplayCount = preferences.getInt("zOy5gv", 0);

        if (currentTriggerCount < maxTriggerCount)
        {
            currentTriggerCount++;
            editor.putInt("ugU7hM", currentTriggerCount);
            editor.apply();
        }

        // With limits 3 and 2, the first two calls only count, calls three and four show the
        // toast, and later calls do nothing.
        if (preferences.getInt("ugU7hM", 0) == maxTriggerCount)
        {
            if (currentDisplayCount < maxDisplayCount)
            {
                currentDisplayCount++;
                editor.putInt("zOy5gv", currentDisplayCount);
                editor.apply();

                Toast toast = Toast.makeText(context, componentArray[3], Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
