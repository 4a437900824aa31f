/*
 * Nests a listener interface for activity lifecycle events and results; its onActivityResult
 * returns a boolean rather than void.
 */
package com.alrero.s3eactivity_extention.util;

import android.content.Intent;

public class LLInterfaces {

	public interface ILLActivityListener {
		public void onPause();
        public void onResume();
        public void onStop();
        public void onDestroy();
        public boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
