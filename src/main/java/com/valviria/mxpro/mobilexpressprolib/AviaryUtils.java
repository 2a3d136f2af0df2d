/*
 * Starts the imported photo editor on an image and writes a JPEG result to a given file path. It
 * first checks that external storage is mounted and shows dialog id EXTERNAL_STORAGE_UNAVAILABLE
 * if not. An empty output path gives an alert instead. The constructor tries to use the activity
 * as a TaskDelegate and leaves delegate null when the cast fails.
 */
package com.valviria.mxpro.mobilexpressprolib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.aviary.android.feather.sdk.AviaryIntent;
import com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels;

public class AviaryUtils {

	/**
	 * This id is passed to Activity.showDialog, so the host activity's onCreateDialog must build a
	 * dialog for it.
	 */
	static final int EXTERNAL_STORAGE_UNAVAILABLE = 1;
	private final Activity myActivity;

	private String TAG = "DgAviary Utils";
	String mOutputFilePath;
	private String mApiKey;
	
	private TaskDelegate delegate;

	public interface TaskDelegate {
		void taskCompletionResult(String dgResults);
	}
	
	public AviaryUtils(Activity theActivity) {
		this.myActivity = theActivity;
		
		delegate = null;
		// If the activity does not implement TaskDelegate, the ClassCastException is swallowed and
		// delegate stays null.
		try {
			this.delegate = (TaskDelegate) myActivity;
		} catch (Exception e) {
		}
	}

	private boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public void startAviaryFeather(Uri theUri, String theOutFilePath, float theMaxSize) {
		Log.d(TAG, "uri: " + theUri);
		
		if (!isExternalStorageAvailable()) {
			myActivity.showDialog(EXTERNAL_STORAGE_UNAVAILABLE);
			
		} else {
			if(!theOutFilePath.isEmpty())
			{
				mOutputFilePath = theOutFilePath;
				Intent newIntent = new AviaryIntent.Builder(myActivity).setData(theUri)
						.withOutput(Uri.parse("file://" + mOutputFilePath))
						.withOutputFormat(Bitmap.CompressFormat.JPEG)
						.withOutputSize(MegaPixels.Mp5)
						.withNoExitConfirmation(true)
						.saveWithNoChanges(true)
						.withPreviewSize(1024)
						.build();

					// The host activity receives the edited result in onActivityResult with
					// request code 1020.
					myActivity.startActivityForResult(newIntent, 1020);
			}
			else
			{
				new AlertDialog.Builder(myActivity)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage("Failed to create a new File")
				.show();
			}
		}
	}
}
