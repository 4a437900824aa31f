/*
 * Runs a loading screen on top of the native engine's activity: a full-screen loader image, a
 * rotating hint label, a logo, a "Loading..." caption and an overlay loading view, all built in
 * onCreate and restored from the saved bundle after recreation. Native code drives it through the
 * public ll_ methods, which post view changes to the UI thread, and gets results back through the
 * private native callbacks for file creation, dialog clicks, device ID and back presses. Lifecycle
 * events and activity results go to registered listeners in the order they were added. A pre-draw
 * listener repositions the hint and logo whenever the loader's width or the hint text changes,
 * scaling them by how the loader image fills the screen. Hints cycle in a shuffled order, driven
 * by a main-looper runnable that reposts itself.
 */
package com.alrero.s3eactivity_extention;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.UnityPlayerup;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytelor.marmalade.LoaderActivity;
import com.alrero.s3eactivity_extention.util.LLInterfaces;
import com.savegame.SavesRestoring;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Adds its views to the inherited m_TopLevel container and hooks layout through the inherited
 * m_FrameLayout; both are set up by super.onCreate, so the create* methods must run after it.
 */
public class LLActivity extends LoaderActivity {
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate and the create*
	 * methods; K_HINT_VISIBILITY is shared by the hint, the logo and the loading caption because
	 * those three always change visibility together.
	 */
	private static final String K_LOADER_VISIBILITY = "K_LOADER_VISIBILITY", 
			K_HINT_VISIBILITY = "K_HINT_VISIBILITY", 
			K_HINT_PERMUTATION = "K_HINT_PERMUTATION", 
			K_HINT_ACTIVE_IDX = "K_HINT_ACTIVE_IDX", 
			K_HINT_SWITCH_ENABLED = "K_HINT_SWITCH_ENABLED", 
			K_LOADING_VIEW_VISIBILITY = "K_LOADING_VIEW_VISIBILIY";

	/**
	 * Request code sent with the READ_PHONE_STATE request and matched in
	 * onRequestPermissionsResult; results with other codes are ignored.
	 */
	private static final int RC_READ_PHONE_STATE = 3721;

	private static final String TAG = "LLActivity";
	
	/**
	 * Button indices passed to native onDialogClicked, so native code must use the same numbering:
	 * positive 0, negative 1, neutral 2.
	 */
	private static final int DIALOG_BTN_POSITIVE = 0, 
			DIALOG_BTN_NEGATIVE = 1, 
			DIALOG_BTN_NEUTRAL = 2;
	
	/**
	 * Milliseconds within which a second back key, counted from the last reported press, sends the
	 * task to the back instead of notifying native code.
	 */
	private static final int DOUBLE_TAP_DELAY = 200;
	
	
	/**
	 * Static, so the setting outlives activity recreation; only
	 * ll_activitySetBackFunctionalEnabled writes it and only onKeyDown reads it.
	 */
	private static boolean 			_isBackFunctionalEnabled = false;
	/**
	 * Time of the last back press reported to native code; starting at 0 means the first press can
	 * never count as a double tap.
	 */
	static private long				_backPressed;
	private ImageView               _loaderImageView;
	/**
	 * Pixel size of the decoded loader bitmap, the reference for loaderScale in
	 * relayoutLoaderScaleDependentViews; it stays 0 if the asset fails to load.
	 */
	private float                   _loaderImageWidth, _loaderImageHeight;
	private ImageView               _logoImageView;
	private float                   _logoImageWidth, _logoImageHeight;
	private TextView                _hintTextView;
	private int                     _hintSwitchDelayMillis;
	/**
	 * Entry i holds the _hintTexts index shown at step i; _hintActiveIdx walks through it from 0
	 * to length-1 and then wraps.
	 */
	private int[]                   _hintsPermutation;
	private int                     _hintActiveIdx;
	private String[]                _hintTexts;
	private Handler                 _hintSwitchHandler;
	/**
	 * Non-null exactly while a hint switch is pending, so it doubles as the on/off flag saved
	 * under K_HINT_SWITCH_ENABLED and tested by setEnabledHintSwitch.
	 */
	private Runnable                _hintSwitchActiveRunnable;
	private TextView				_loadingTextView;
	private LLOverlayLoadingView    _loadingView;
	/**
	 * Loader width used by the last relayout; together with _layoutIsHintDirty it decides whether
	 * the pre-draw pass must recompute positions.
	 */
	private float                   _layoutImageViewWidth;
	private boolean                 _layoutIsHintDirty;
	/**
	 * Shown dialogs keyed by the native context value; showing a second dialog with the same
	 * context replaces the map entry.
	 */
	private HashMap<Integer, AlertDialog> _showingDialogsByContext;
	
	/**
	 * Listeners added from native code; every dispatch below walks them in insertion order.
	 */
	private List<LLInterfaces.ILLActivityListener> _handlers;
	
	/**
	 * Points at the most recently created instance; the version getters read the package through
	 * it.
	 */
	public static LLActivity selfInstance;

	/**
	 * Static cache of the telephony device ID; it stays null until a permission-granted path has
	 * read it.
	 */
	private static String _deviceID = null;
	
	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SavesRestoring.DoSmth(this);
		super.onCreate(savedInstanceState);
		
		// Only hides the navigation bar at start; the full immersive flag set is applied once the
		// window gains focus.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		
		selfInstance = this;
		_handlers = new ArrayList<LLInterfaces.ILLActivityListener>();

		Log.d(TAG, "Start LLActivity");
		
		_hintSwitchHandler = new Handler(Looper.getMainLooper());
		// Restored before setHintText below, so a recreated activity shows the same hint it showed
		// when saved.
		_hintActiveIdx = savedInstanceState != null ? savedInstanceState.getInt(K_HINT_ACTIVE_IDX) : 0;
		
		// Views are added to m_TopLevel in this order, so the loader image draws underneath and
		// the overlay loading view on top; the hint view must also exist before setHintText below.
		createLoaderImageView(savedInstanceState);
		createLogoImageView(savedInstanceState);
		createHintTextView(savedInstanceState);
		createLoadingTextView(savedInstanceState);
		createLoadingView(savedInstanceState);
		
		// Hint switch delay:
		int hintSwitchDelayId = getResources().getIdentifier("hint_delay_millis", "string", getPackageName());
		// The resource must hold a plain integer string; a missing resource or non-numeric text
		// throws here and aborts onCreate.
		_hintSwitchDelayMillis = Integer.parseInt(getResources().getString(hintSwitchDelayId));
		// Hint strings:
		int hintTextsId = getResources().getIdentifier("hint_texts", "array", getPackageName());
		_hintTexts = getResources().getStringArray(hintTextsId);
		// Hint permutation:
		_hintsPermutation = savedInstanceState != null ? (int[]) savedInstanceState.getSerializable(K_HINT_PERMUTATION): null;
		if (_hintsPermutation == null) {
			// Generate new permutation:
			ArrayList<Integer> numbersBucket = new ArrayList<Integer>(_hintTexts.length);
			for (int i = 0; i < _hintTexts.length; ++i) {
				numbersBucket.add(i);
			}
			Random random = new Random();
			_hintsPermutation = new int[_hintTexts.length];
			for (int i = 0; i < _hintTexts.length; ++i) {
				// Each round draws one remaining index at random and removes it, giving a shuffle;
				// with 3 hints, drawing 1 from [0,1,2], then 0 from [0,2], then 2 from [2] gives
				// [1,0,2].
				int idx = Math.abs(random.nextInt()) % numbersBucket.size();
				_hintsPermutation[i] = numbersBucket.get(idx);
				numbersBucket.remove(idx);
			}
		}
		// Apply hint text(if it was not empty apply the same text which was at the moment of saving):
		setHintText(_hintTexts[_hintsPermutation[_hintActiveIdx]]);
		// Enable hint switching:
		setEnabledHintSwitch(savedInstanceState == null || savedInstanceState.getBoolean(K_HINT_SWITCH_ENABLED));
		
		_showingDialogsByContext = new HashMap<Integer, AlertDialog>();
		
		// Runs before every frame; returning true lets the frame draw, and the relayout it calls
		// returns early unless the width or hint text changed.
		m_FrameLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				relayoutLoaderScaleDependentViews();
				return true;
			}
		});

		// Keeps the display awake for as long as this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        UnityPlayerup.c(this, 25563);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatch event to the handlers in order, the first handler which processes 
		// the event stops the dispatching:
        for (LLInterfaces.ILLActivityListener handler : _handlers) {
			if (handler.onActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}
		// Reached only when no listener returned true for this result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		// Listeners hear about pause before the base class pauses, and about resume only after the
		// base class has resumed.
		for (LLInterfaces.ILLActivityListener handler: _handlers) {
			handler.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (LLInterfaces.ILLActivityListener handler: _handlers) {
			handler.onResume();
		}
	}
	
	@Override
	protected void onStop() {
		for (LLInterfaces.ILLActivityListener handler: _handlers) {
			handler.onStop();
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy() { 
		for (LLInterfaces.ILLActivityListener handler: _handlers) {
			handler.onDestroy();
		}
		// Clearing the list after the last dispatch stops this activity from holding listeners
		// once it is destroyed.
		_handlers.clear();
		// Stops the hint switch chain, which would otherwise hold this activity for good.
		setEnabledHintSwitch(false);
		super.onDestroy();
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplies the immersive flags each time focus returns, because the system can bring the
		// bars back while the window is unfocused.
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(K_LOADER_VISIBILITY, _loaderImageView.getVisibility());
		outState.putInt(K_HINT_VISIBILITY, _hintTextView.getVisibility());
		outState.putSerializable(K_HINT_PERMUTATION, _hintsPermutation);
		outState.putInt(K_HINT_ACTIVE_IDX, _hintActiveIdx);
		// Saves whether a switch was pending rather than the runnable itself; onCreate restarts
		// the chain from this flag.
		outState.putBoolean(K_HINT_SWITCH_ENABLED, _hintSwitchActiveRunnable != null);
		outState.putInt(K_LOADING_VIEW_VISIBILITY, _loadingView.getVisibility());
	}
	
	@Override
	public void onBackPressed()
	{
		// Native code is notified before the default handling, which finishes the activity.
		onBackButtonPressed();
		super.onBackPressed();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Example with the flag on: a press at 1000 ms is reported and recorded; a press at 1150
		// ms satisfies 1000+200 > 1150 and moves the task back without updating the time; a press
		// at 1300 ms is reported again. super.onKeyDown runs in every case.
		if (_isBackFunctionalEnabled) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if ((_backPressed + DOUBLE_TAP_DELAY) > System.currentTimeMillis()){
					ll_activityMoveToBack();
				} else {
					_backPressed = System.currentTimeMillis();
					onBackButtonPressed();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
			case RC_READ_PHONE_STATE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					_deviceID = getDeviceIDGranted();
					onDeviceIDUpdated(true, _deviceID);
				} else {
					onDeviceIDUpdated(false, null);
				}
			} break;
	    }
	}

	@SuppressWarnings("unused") // called from C++ code
	public void AddHandler(LLInterfaces.ILLActivityListener listener) {
		// Duplicates are allowed, so a listener added twice gets every event twice; List.remove in
		// RemoveHandler drops only the first match.
		_handlers.add(listener);
	}

    @SuppressWarnings("unused") // called from C++ code
	public void RemoveHandler(LLInterfaces.ILLActivityListener listener) {
		_handlers.remove(listener);
	}
	
	@SuppressWarnings("unused") // called from C++ code
    public void ll_activitySetLoaderVisible(final boolean isVisible) {
        // Native calls may arrive on any thread, so the view change is posted to the UI thread;
        // INVISIBLE keeps the loader laid out, so relayout still reads its real size.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _loaderImageView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }
	
	public void ll_activitySetBackFunctionalEnabled(boolean enabled) {
		_isBackFunctionalEnabled = enabled;
	}
	
	public void ll_activityMoveToBack() {
		// Passing true moves the whole task to the back even when this activity is not the task's
		// root.
		moveTaskToBack(true);
	}
	
	@SuppressWarnings("unused") // called from C++ code
	public void ll_activitySetHintsVisible(final boolean isVisible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The logo and the caption follow the hint's visibility; switching stops while
                // hidden and resumes from the next index when shown.
                _hintTextView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
				_logoImageView.setVisibility(_hintTextView.getVisibility());
				_loadingTextView.setVisibility(_hintTextView.getVisibility());
                setEnabledHintSwitch(isVisible);
            }
        });
    }
	
	@SuppressWarnings("unused") // called from C++ code
	public void ll_activitySetLoadingViewVisible(final boolean isVisible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Uses GONE, unlike the loader and hints, so the hidden overlay takes no layout
				// space.
				_loadingView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	/** Read raw resource file, return as array of bytes */
	@SuppressWarnings("unused") // called from C++ code
	public byte[] ll_getRawFileContents(String fileName) {
		byte[] result = null;
		
		// Check if the resource exists.
		int resId = getResources().getIdentifier(fileName, "raw", getPackageName());
		if (resId != 0) {
			// Read resource into byte array which will be returned:
			InputStream input = getResources().openRawResource(resId);
	        ByteArrayOutputStream os = new ByteArrayOutputStream();
	        // Copies the stream in chunks of up to 1 MB until read returns -1; on an IOException
	        // it logs and falls through to return null.
	        byte[] data = new byte[1024 * 1024];
	        int nRead;
	        try {
				while ((nRead = input.read(data, 0, data.length)) != -1) {
					os.write(data, 0, nRead);
				}
				os.flush();
				input.close();
				return  os.toByteArray();
	        } catch (IOException e) {
		        Log.e(TAG, "Can't read raw file " + fileName, e);
	        }
		} else {
			Log.d(TAG, "Raw file " + fileName + " not found.");
		}
		
		return result;
	}
	
	/** Simple asynchronous file creation method:
	 *  When the task completes, the onFileCreated native method is called with 
	 *  the file name, its absolute path, an error code (0 on success) and the 
	 *  passed context.
	 */
	@SuppressWarnings("unused") // called from C++ code
	public void ll_createFileWithContentsAsync(final String fileName, final byte[] contents, final int context) {
		// Names are resolved against the app's internal files directory; the native callback later
		// gets back the same name, the absolute path and the caller's context value.
		File fileToWrite = new File(getFilesDir(), fileName);
		FileCreateTask fileCreateTask = new FileCreateTask(fileToWrite, contents, new FileCreateTask.Callback() {
			@Override
			public void onFileCreateResult(FileCreateTask task, int errCode) {
				onFileCreated(fileName, task.getFile().getAbsolutePath(), errCode, context);
			}
		});
		// AsyncTask.execute runs tasks one after another on a background thread, and the result
		// comes back on the UI thread through onPostExecute.
		fileCreateTask.execute();
	}
	
	/** Simple directory creation method:
	 */
	@SuppressWarnings("unused") // called from C++ code
	public boolean ll_createDirectory(String directoryName) {
		File dir = new File(getFilesDir(), directoryName);
		// mkdirs returns false when the directory already exists, so isDirectory makes that case a
		// success; it is false when a regular file occupies the path or creation fails.
		return dir.mkdirs() || dir.isDirectory();
	}
	
	/**
	 * Method to remove file, including directories (recursive, no matter if
	 * directory is empty)
	 * @param path Relative name of a file or directory
	 * @return False if removal fails
	 */
	@SuppressWarnings("unused") // called from C++ code
	public boolean ll_removeFile(String path) {
		File file = new File(getFilesDir(), path);
		// Calls the private recursive deleteFile below, not the Context method of the same name.
		return deleteFile(file);
	}
	
	/** Return absolute path for relative */
	@SuppressWarnings("unused") // called from C++ code
	public String ll_getFileAbsolutePath(String path) {
		File file = new File(getFilesDir(), path);
		return file.getAbsolutePath();
	}

	/** Checks if a device can open an URL with a corresponding application */
	public boolean ll_canOpenURL(String url) {
		boolean result = true;
		Uri uri = Uri.parse(url);
		// Defers the decision to LLUrlHelper.canOpenURI for the parsed URI.
		if (uri == null || !LLUrlHelper.getInstance().canOpenURI(uri, this)) {
			result = false;
		}
		return result;
	}
	
	/** Makes the system open a specified URL with a corresponding application */
	public boolean ll_openURL(String url) {
		boolean result = true;
		if (!ll_canOpenURL(url)) {
			result = false;
		} else {
			// Returns true once the URI is handed to LLUrlHelper.openURI; the outcome of opening
			// it is not reported back.
			LLUrlHelper.getInstance().openURI(Uri.parse(url), this);
		}
		return result;
	}

    /** Shows alert dialog with three optional buttons, last parameter(context) is used to keep track
     * of showing alerts: it's needful if you show another dialog and previous isn't hidden yet.
     * Therefore a C++ code should choose a dialog to dismiss in that case by its corresponding
     * context and then dismiss it */
	@SuppressWarnings("unused") // called from C++ code
	public void ll_showAlertDialog(final String title, final String message, final DialogButtonDef positiveButtonDef,
								   final DialogButtonDef negativeButtonDef, final DialogButtonDef neutralButtonDef,
								   final boolean isCancelable, final int context) {
		// Native callers may be on another thread; the dialog must be built and shown on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    AlertDialog.Builder builder = new AlertDialog.Builder(LLActivity.this);

				builder.setCancelable(isCancelable);
				if (title != null) builder.setTitle(title);
				if (message != null) builder.setMessage(message);
				// Setup stub click listener - it will be replaced later by our content:
		        DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				};
				// A button only exists if it is set on the builder, so each requested one gets
				// placeholder text and a no-op listener; its real text and style are applied after
				// show, since getButton returns null before the dialog is shown.
				if (positiveButtonDef != null) builder.setPositiveButton("sampleText", emptyListener);
				if (negativeButtonDef != null) builder.setNegativeButton("sampleText", emptyListener);
				if (neutralButtonDef != null) builder.setNeutralButton("sampleText", emptyListener);
		
				final AlertDialog dialog = builder.create();
				// Registered under its context before showing so that ll_dismissAlertDialog,
				// posted later on the same thread, can find it.
				_showingDialogsByContext.put(context, dialog);
			    dialog.show();
			    if (positiveButtonDef != null) positiveButtonDef.applyToButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
			    if (negativeButtonDef != null) negativeButtonDef.applyToButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
			    if (neutralButtonDef != null) neutralButtonDef.applyToButton(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));

		        // Setting a View listener on the button after show bypasses AlertDialog's
		        // automatic dismissal, so a click only reports to native code and the dialog stays
		        // up until ll_dismissAlertDialog.
		        View.OnClickListener clickListener = new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                // One listener serves all buttons and tells them apart by comparing the
		                // clicked view with each button.
		                if (v == dialog.getButton(DialogInterface.BUTTON_POSITIVE)) {
		                    onDialogClicked(DIALOG_BTN_POSITIVE, context);
		                } else if (v == dialog.getButton(DialogInterface.BUTTON_NEGATIVE)) {
		                    onDialogClicked(DIALOG_BTN_NEGATIVE, context);
		                } else if (v == dialog.getButton(DialogInterface.BUTTON_NEUTRAL)) {
		                    onDialogClicked(DIALOG_BTN_NEUTRAL, context);
		                }
		            }
		        };
				if (positiveButtonDef != null) dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(clickListener);
				if (negativeButtonDef != null) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(clickListener);
				if (neutralButtonDef != null) dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(clickListener);
			}
		});
	}
	
	/** See ll_showAlertDialog */
	@SuppressWarnings("unused") // called from C++ code
	public void ll_dismissAlertDialog(final int context) {
		// Runs after any ll_showAlertDialog posted before it, on the thread that fills the map.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Needs a dialog registered for this context; the entry is removed after
				// dismissing, so each context can be dismissed once per show.
				_showingDialogsByContext.get(context).dismiss();
				_showingDialogsByContext.remove(context);
			}
		});
	}
	
	@SuppressWarnings("unused") // called from C++ code
	public void ll_activityUpdateDeviceID(boolean canBeUserInteractive) {
		// With permission already granted the ID is read at once; otherwise an interactive caller
		// gets the system prompt, answered in onRequestPermissionsResult, and a non-interactive
		// one gets an immediate failure callback.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (canBeUserInteractive) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, RC_READ_PHONE_STATE);
			} else {
				onDeviceIDUpdated(false, null);
			}
		} else {
			_deviceID = getDeviceIDGranted();
			onDeviceIDUpdated(true, _deviceID);
		}
	}

	@SuppressWarnings("unused") // called from C++ code
	public String ll_activityGetDeviceID() {
		// Returns the cached value from the last successful update, or null if none has happened
		// yet.
		return _deviceID;
	}

	@SuppressLint("HardwareIds")
	@SuppressWarnings("unused") // called from C++ code
	public String ll_activityGetAndroidID() {
		// ANDROID_ID comes from Settings.Secure and needs no runtime permission.
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@SuppressLint({"MissingPermission", "HardwareIds"})
	@SuppressWarnings("unused") // called from C++ code
	public String ll_activityGetMACAddress() {
		String macAddress = null;
		// Uses the application context for WifiManager; the result is null when the service or the
		// connection info is missing.
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo connInfo = wm.getConnectionInfo();
			if (connInfo != null) {
				macAddress = connInfo.getMacAddress();
			}
		}
		return macAddress;
	}

	@SuppressWarnings("unused") // called from C++ code
	public String ll_activityGetVersionName() {
		String ret;
		try {
			// Reads through selfInstance rather than this; if the package lookup fails it logs and
			// returns "1.0".
			ret = selfInstance.getPackageManager().getPackageInfo(selfInstance.getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException e) {
			Log.e(TAG, "ll_activityGetVersionName error", e);
			ret = "1.0";
		}
		return ret;
	}

	@SuppressWarnings("unused") // called from C++ code
	public int ll_activityGetVersionCode() {
		int ret;
		try {
			ret = selfInstance.getPackageManager().getPackageInfo(selfInstance.getPackageName(), 0).versionCode;
		}
		catch(PackageManager.NameNotFoundException e) {
			Log.e(TAG, "ll_activityGetVersionCode error", e);
			// Fixed fallback returned when the package lookup fails.
			ret = 42;
		}
		return ret;
	}
	
	/**
	 * Deletes children depth-first and ignores their results, so the final delete of a directory
	 * fails if any child remains; it also returns false for a path that does not exist.
	 */
	private boolean deleteFile(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	private void createLoaderImageView(Bundle savedInstanceState) {
			// Fills its parent with CENTER_CROP, which relayoutLoaderScaleDependentViews mirrors
			// when it computes loaderScale.
			_loaderImageView = new ImageView(this);
			_loaderImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			_loaderImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			m_TopLevel.addView(_loaderImageView);
			try {
				// The asset path comes from the loader_name string resource; on an IOException the
				// view stays empty and both sizes stay 0.
				int loaderNameId = getResources().getIdentifier("loader_name", "string", getPackageName());
				String loaderName = getResources().getString(loaderNameId);
				BitmapFactory.Options options   = new BitmapFactory.Options();
				options.inTargetDensity = DisplayMetrics.DENSITY_MEDIUM;
				InputStream loaderStream = getAssets().open(loaderName);
				Bitmap bmp = BitmapFactory.decodeStream(loaderStream);
				loaderStream.close();
				_loaderImageView.setImageBitmap(bmp);
				_loaderImageWidth = bmp.getWidth();
				_loaderImageHeight = bmp.getHeight();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (savedInstanceState != null) {
				// Hide status panel BEFORE creating a visual frame:
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
				
				// Restores the saved visibility, so a loader hidden before recreation stays
				// hidden.
				_loaderImageView.setVisibility(savedInstanceState.getInt(K_LOADER_VISIBILITY));
			}
	}

	private void createLogoImageView(Bundle savedInstanceState) {
		_logoImageView = new ImageView(this);

		try {
			int logoNameId = getResources().getIdentifier("logo_name", "string", getPackageName());
			String logoName = getResources().getString(logoNameId);
			BitmapFactory.Options options   = new BitmapFactory.Options();
			options.inTargetDensity = DisplayMetrics.DENSITY_MEDIUM;
			InputStream logoStream = getAssets().open(logoName);
			Bitmap bmp = BitmapFactory.decodeStream(logoStream);
			logoStream.close();
			_logoImageView.setImageBitmap(bmp);
			_logoImageWidth = bmp.getWidth();
			_logoImageHeight = bmp.getHeight();

			// Added only when the asset loads; otherwise the view exists but is never attached,
			// and later layout or visibility calls change nothing on screen.
			m_TopLevel.addView(_logoImageView);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (savedInstanceState != null) {
			// The logo uses the hint visibility key because it always mirrors the hint.
			_logoImageView.setVisibility(savedInstanceState.getInt(K_HINT_VISIBILITY));
		}
	}

    @SuppressWarnings("deprecation")
	private void createHintTextView(Bundle savedInstanceState) {
    	_hintTextView = new TextView(this);
        _hintTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        int hintColorId = getResources().getIdentifier("hint_color", "string", getPackageName());
        // Color.parseColor needs a color string such as #RRGGBB or #AARRGGBB and throws on
        // anything it cannot parse.
        _hintTextView.setTextColor(Color.parseColor(getResources().getString(hintColorId)));
        int hintTypefaceId = getResources().getIdentifier("hint_typeface", "string", getPackageName());
        Typeface typeface = Typeface.createFromAsset(getAssets(), getResources().getString(hintTypefaceId));
        _hintTextView.setTypeface(typeface);
        int hintSizeId = getResources().getIdentifier("hint_size", "string", getPackageName());
        // hint_size is read as a float in scaled pixels, so the hint follows the user's font size
        // setting.
        _hintTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getResources().getString(hintSizeId)));
        
        m_TopLevel.addView(_hintTextView);
        if (savedInstanceState != null) {
        	_hintTextView.setVisibility(savedInstanceState.getInt(K_HINT_VISIBILITY));
        }
    }

	@SuppressWarnings("deprecation")
	private void	createLoadingTextView(Bundle savedInstanceState)
	{
		_loadingTextView = new TextView(this);
		_loadingTextView.setTextColor(Color.WHITE);
		int hintTypefaceId = getResources().getIdentifier("hint_typeface", "string", getPackageName());
		Typeface typeface = Typeface.createFromAsset(getAssets(), getResources().getString(hintTypefaceId));
		_loadingTextView.setTypeface(typeface);
		int hintSizeId = getResources().getIdentifier("hint_size", "string", getPackageName());
		_loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getResources().getString(hintSizeId)));

		// Measured once with this fixed text, and the measured size becomes the fixed width and
		// height of its layout parameters.
		_loadingTextView.setText("Loading...");
        _loadingTextView.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned bottom-left with 16 px margins, mirroring the logo's bottom-right placement in
        // the relayout.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.bottomMargin = 16;
		params.leftMargin = 16;
		params.width = _loadingTextView.getMeasuredWidth();
		params.height = _loadingTextView.getMeasuredHeight();

        m_TopLevel.addView(_loadingTextView, params);
        if (savedInstanceState != null) {
        	_loadingTextView.setVisibility(savedInstanceState.getInt(K_HINT_VISIBILITY));
        }
	}

    private void createLoadingView(Bundle savedInstanceState) {
    	_loadingView = new LLOverlayLoadingView(this, null);
    	_loadingView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    	m_TopLevel.addView(_loadingView);
    	if (savedInstanceState != null) {
    		_loadingView.setVisibility(savedInstanceState.getInt(K_LOADING_VIEW_VISIBILITY));
    	} else {
    		// A fresh start keeps the overlay hidden until native code calls
    		// ll_activitySetLoadingViewVisible.
    		_loadingView.setVisibility(View.GONE);
    	}
    }
    
    private void setHintText(CharSequence hintText) {
    	_hintTextView.setText(hintText);
    	// Marks the layout dirty so the next pre-draw pass measures the new text height and moves
    	// the label.
    	_layoutIsHintDirty = true;
    }
    
    private void setEnabledHintSwitch(boolean isEnabled) {
    	// Does nothing when asked to enable while a switch is pending, or to disable when none is,
    	// so onCreate, ll_activitySetHintsVisible and onDestroy can call it repeatedly.
    	if (isEnabled && _hintSwitchActiveRunnable == null) {
    		switchHint();
    	} else if (!isEnabled && _hintSwitchActiveRunnable != null) {
    		_hintSwitchHandler.removeCallbacks(_hintSwitchActiveRunnable);
    		_hintSwitchActiveRunnable = null;
    	}
    }
    
    private void switchHint() {
    	// Each run moves the index forward modulo the hint count, shows that hint and posts a
    	// fresh runnable; with permutation [1,0,2] and index 2, the next step is index 0 and shows
    	// hint 1.
    	_hintSwitchActiveRunnable = new Runnable() {
            @Override
            public void run() {
            	_hintActiveIdx = (_hintActiveIdx + 1) % _hintTexts.length;
            	setHintText(_hintTexts[_hintsPermutation[_hintActiveIdx]]);
            	switchHint();
            }
        };
    	// The first switch waits a full delay, so the current hint stays for a whole period;
    	// replacing the field on each post lets removeCallbacks always hit the pending runnable.
    	_hintSwitchHandler.postDelayed(_hintSwitchActiveRunnable, _hintSwitchDelayMillis);
    }

    private void relayoutLoaderScaleDependentViews() {
    	float displayWidth = _loaderImageView.getWidth();
        float displayHeight = _loaderImageView.getHeight();
    	// Check if we really need to update layout:
        if (_layoutImageViewWidth != displayWidth || _layoutIsHintDirty) {
        	_layoutImageViewWidth = displayWidth;
	        _layoutIsHintDirty = false;
	        
		    // Dynamically change position of the hint label:
		    float screenAspect = displayWidth / displayHeight;
		    float loaderAspect = _loaderImageWidth / _loaderImageHeight;
		    float loaderScale;
		    // Picks the larger scale, as CENTER_CROP does; for a 1080x1920 screen (aspect 0.5625)
		    // and a 768x1024 loader (0.75) the else branch gives 1920/1024 = 1.875.
		    if (screenAspect > loaderAspect) {
		    	// Undimmed screen space on left and right is present
		    	loaderScale = displayWidth / _loaderImageWidth;
		    } else {
		    	// Undimmed screen space on top and bottom is present
		    	loaderScale = displayHeight / _loaderImageHeight;
		    }
		    // A zero measure spec is UNSPECIFIED, so the label reports its natural height for the
		    // current text.
		    _hintTextView.measure(0, 0);
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        /* Hint label appearing depending on a loading progress, for this purpose 
	         * the loader progress constants are used(464 is the bottom edge of the filled 
	         * region):
	         * topMargin = displayHeight / 2 + 464 * loaderScale - hintHeight */
	        params.topMargin = (int) (displayHeight / 2 + 464 * loaderScale - _hintTextView.getMeasuredHeight());
	        Log.d(TAG, "pos: " + params.topMargin + "; dw: " + displayWidth 
					+ "; dh: " + displayHeight + "; scale: " + loaderScale 
					+ "; mh: " + _hintTextView.getMeasuredHeight());
	        _hintTextView.setLayoutParams(params);


	        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			logoParams.bottomMargin = 16;
			logoParams.rightMargin = 16;
			// The logo is drawn at loaderScale divided by 1.25; a 200x100 bitmap at scale 1.875
			// becomes 300x150.
			logoParams.width = (int)(_logoImageWidth * loaderScale / 1.25f);
			logoParams.height = (int)(_logoImageHeight * loaderScale / 1.25f);
			_logoImageView.setLayoutParams(logoParams);
        }
	}
    
    @SuppressWarnings("UnusedParameters")
	private native void onFileCreated(String fileName, String filePath, int errCode, int context);
    @SuppressWarnings("UnusedParameters")
    private native void onDialogClicked(int buttonIndex, int context);
	@SuppressWarnings("UnusedParameters")
	private native void onBeforeActivityDestroyed();
	private native void onBackButtonPressed();
	@SuppressWarnings("UnusedParameters")
	private native void onDeviceIDUpdated(boolean isDeviceIDChanged, String newDeviceID);
	
	@SuppressLint("MissingPermission")
	private String	getDeviceIDGranted()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Needs READ_PHONE_STATE, which both callers check or have just been granted.
		return telephonyManager.getDeviceId();
	}
	
	/**
	 * Creates the file if it is absent and, when contents is non-null, overwrites it; the error
	 * code reaches the callback on the UI thread.
	 */
	private static class FileCreateTask extends AsyncTask<Void, Void, Integer> {
		private File newFile;
		private byte[] contents;
		private Callback completionHandler;
		
		static final int ERR_NO_ERR = 0, ERR_CANT_CREATE_FILE = 1, ERR_UNKNOWN_ERR = 2; 
		
		interface Callback {
			void onFileCreateResult(FileCreateTask task, int errCode);
		}
		
		FileCreateTask(File _newFile, byte[] _contents, Callback _completionHandler) {
			newFile = _newFile;
			contents = _contents;
			completionHandler = _completionHandler;
		}
		
		File getFile() {
			return newFile;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int result = ERR_NO_ERR;
			try {
				// createNewFile returning false for an existing file is ignored; FileOutputStream
				// then truncates and rewrites it, while null contents leave an existing file as it
				// was.
				newFile.createNewFile();
				if (contents != null) {
					FileOutputStream fos = new FileOutputStream(newFile);
					try {
						fos.write(contents);
					} finally {
						fos.close();
					}
				}
			} catch (FileNotFoundException e) {
				result = ERR_CANT_CREATE_FILE;
			} catch (IOException e) {
				Log.e(TAG, "Can't write to file " + newFile, e);
				result = ERR_UNKNOWN_ERR;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
            if (completionHandler != null) {
                completionHandler.onFileCreateResult(this, result);
            }
		}
	}
	
	/** Dialog button definition binding. */
	static public class DialogButtonDef {
		
		private String text;
		private int typefaceStyle;
		
		/**
		 * Native style codes; any other value leaves typefaceStyle at 0, which is Typeface.NORMAL.
		 */
		private final int V_STYLE_DEFAULT = 0, V_STYLE_BOLD = 1, V_STYLE_ITALIC = 2;

		DialogButtonDef(String _text, int _nativeStyle) {
			this.text = _text;
			switch (_nativeStyle) {
				case V_STYLE_DEFAULT:
					typefaceStyle = Typeface.NORMAL;
					break;
				case V_STYLE_BOLD:
					typefaceStyle = Typeface.BOLD;
					break;
				case V_STYLE_ITALIC:
					typefaceStyle = Typeface.ITALIC;
					break;
			}
		}
		
		void applyToButton(Button target) {
			target.setText(text);
			// Passing a style with Typeface.DEFAULT makes the button text bold or italic when the
			// default face has no such variant.
			target.setTypeface(Typeface.DEFAULT, typefaceStyle);
		}
	}
}
