/*
 * Runs one photo print item through the Aviary image editor and hands the outcome back to the
 * calling activity. onCreate reads the item's print bounds, aspect ratio and earlier crop from the
 * intent extras. EditAsyncTask then builds a resized input copy on a background thread and starts
 * the editor on the UI thread. The editor's result arrives in onActivityResult, which checks a
 * changed image through taskCompletionResult and validateEditedImage and deletes any output it
 * does not use. Editing outcomes end in startIntentWithData, which always sets RESULT_OK and
 * finishes, so a failure reaches the caller only as the myLastError extra.
 */
package com.valviria.mxpro.mobilexpressprolib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.aviary.android.feather.sdk.AviaryIntent;
import com.aviary.android.feather.sdk.utils.AviaryIntentConfigurationValidator;

import java.io.File;

public class PhotoPrintEdit extends Activity implements AviaryUtils.TaskDelegate {

	/**
	 * Crop rectangle from the earlier options screen; it is passed to the resize step and returned
	 * unchanged unless an edited image replaces it.
	 */
	private int myCropPosX;
	private int myCropPosY;
	private int myCropWidth;
	private int myCropHeight;
	private CommonUtils comUtils;
	private int myMaxWidth;
	private int myMaxHeight;
	private int myMinWidth;
	private int myMinHeight;
	private float ratioWidth;
	private float ratioHeight;
	private String textPhotoprintItemId;
	private String textPhotoprintItemSize;
	private String textPhotoprintItemSizeId;
	private String textPhotoprintItemDisplayName;
	private int imageHeight;
	private int imageWidth;
	private int imageMinWidth;
	private int imageMinHeight;
	private float imageRatioWidth;
	private float imageRatioHeight;
	private String textPhotoprintItemPath;
	private String textPhotoprintItemPathEdited;
	private int intPhotoprintIndex;
	private final String TAG = "Photo Print Edit";
	private String myLastError;
	private static int TIME_OUT = 100;
	private AviaryUtils aviaryUtils;
	/**
	 * Path of the resized copy that is given to the editor; each new task run deletes the previous
	 * copy before choosing a new path.
	 */
	private String myAviaryInputFilePath = "";
	/**
	 * Where the editor writes its result; onActivityResult may replace it with the returned URI's
	 * path and clears it once the result is handled.
	 */
	private String myAviaryOutputFilePath = "";
	private ProgressBar myProgressPhotoprintEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_print_edit);

		Bundle bundle = getIntent().getExtras();
		myProgressPhotoprintEdit = (ProgressBar)findViewById(R.id.progressPhotoprintEdit);
		comUtils = (CommonUtils)bundle.getSerializable("com.valviria.mxpro.mobilexpressprolib.COMMONUTILS_EXTRA");
		aviaryUtils = new AviaryUtils(this);
		textPhotoprintItemId =bundle.getString("PhotoPrintId");
		textPhotoprintItemSizeId = bundle.getString("textPhotoprintItemSizeId");
		textPhotoprintItemSize = bundle.getString("textPhotoprintItemSize");
		textPhotoprintItemDisplayName =bundle.getString("textPhotoprintItemDisplayName");
		// Print bounds and ratio arrive as strings in the extras and are parsed here; all six must
		// be present and numeric.
		imageHeight = Integer.parseInt(bundle.getString("printHeight"));
		imageWidth = Integer.parseInt(bundle.getString("printWidth"));
		imageMinWidth =Integer.parseInt(bundle.getString("printMinWidth"));
		imageMinHeight =Integer.parseInt(bundle.getString("printMinHeight"));
		imageRatioWidth = Float.valueOf( bundle.getString("printRatioWidth"));
		imageRatioHeight = Float.valueOf( bundle.getString("printRatioHeight"));
		textPhotoprintItemPath = bundle.getString("textViewPhotoprintItemPath");
		textPhotoprintItemPathEdited = textPhotoprintItemPath;
		intPhotoprintIndex = bundle.getInt("intPhotoprintIndex");
		CommonUtils.setLandscapeViewValue(this);

		// If any crop value is missing or not a number, all four fall back to 0 together, so a
		// partial crop is never kept.
		try {
			myCropPosX =	Integer.parseInt(bundle.getString("textPhotoprintOptionsCropPosX"));
			myCropPosY =	Integer.parseInt(bundle.getString("textPhotoprintOptionsCropPosY"));
			myCropWidth =	Integer.parseInt(bundle.getString("textPhotoprintOptionsCropWidth"));
			myCropHeight =	Integer.parseInt(bundle.getString("textPhotoprintOptionsCropHeight"));

		} catch (Exception e) {
			myCropPosX = 0;
			myCropPosY = 0;
			myCropWidth = 0;
			myCropHeight =0;
		}


		try {
			myMaxWidth = imageWidth;
			myMaxHeight = imageHeight;

			myMinWidth = imageMinWidth;
			myMinHeight = imageMinHeight;
			ratioWidth = imageRatioWidth;
			ratioHeight = imageRatioHeight;

		} catch (Exception e) {
			System.out.println(e);
			myMinWidth = 0;
			myMinHeight = 0;
			myMaxWidth = 0;
			myMaxHeight = 0;
			ratioWidth = 4.0f;
			ratioHeight = 6.0f;
		}


		// Starts the editor SDK's service from its init intent before the editor is launched
		// further down.
		Intent cdsIntent = AviaryIntent.createCdsInitIntent(getBaseContext());
		startService(cdsIntent);

		// validate aviary
		try {
			// A configuration problem only shows a dialog; the edit task below still runs.
			AviaryIntentConfigurationValidator.validateConfiguration(this);
		} catch (Throwable e) {
			new AlertDialog.Builder(this).setTitle("Error").setMessage(e.getMessage()).show();
		}

		new EditAsyncTask().execute( );

		setOrientation();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Remember the new orientation of the screen
		CommonUtils.Orientation = newConfig.orientation;
		setOrientation();
	}

	void setOrientation() {
		if (!CommonUtils.MyIsLandscapeMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void taskCompletionResult(String result) {
		// An empty result means the editor produced a changed image; any other value is kept as
		// the error to return.
		myLastError = result;
		if (myLastError.isEmpty()) {
			// The edited image already holds the chosen framing, so the old crop is reset to zero
			// before validation.
			myCropPosX = 0;
			myCropPosY = 0;
			myCropWidth = 0;
			myCropHeight =0;
			validateEditedImage(myAviaryOutputFilePath);
		}


		// This returns to the caller with either the validated path or the error.
		startIntentWithData(); 
	}
	class EditAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// The bar is hidden in onPostExecute, which can run before the posted editor start has
			// finished on the UI thread.
			myProgressPhotoprintEdit.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			System.gc();
			// Reset so that a URI left over from an earlier run cannot start the editor when the
			// resize step fails.
			myAviaryPhotoEditFileUri = null; 
			String theExtension = ""; 
			File theOriginalFile = new File(textPhotoprintItemPathEdited);
			// The extension is taken only when a dot follows at least one character; "photo.jpg"
			// gives ".jpg", while ".hidden" and "photo" give "".
			if (theOriginalFile.getName().lastIndexOf(".")>0) {
				theExtension = theOriginalFile.getName().substring(theOriginalFile.getName().lastIndexOf("."));
			}
			CommonUtils.DeleteRecursiveFolder(new File(myAviaryInputFilePath), true, true);

			// The new input path is the Aviary folder, then the item id, then the extension, for
			// example "<folder>/<id>.jpg".
			myAviaryInputFilePath = String.format("%s/%s%s", comUtils.myValviRiaAviaryPath,textPhotoprintItemId,theExtension);

			// The resize step receives the source path, the size bounds, the ratio, the crop and
			// the target path; its file is used only if it is not null and exists on disk.
			final File myFileForPrinting = comUtils.getCorrectResolutionImageFile (PhotoPrintEdit.this, textPhotoprintItemPathEdited, myMinWidth, myMinHeight, myMaxWidth, myMaxHeight, ratioWidth, ratioHeight,  myCropPosX, myCropPosY, myCropWidth, myCropHeight, myAviaryInputFilePath);
			if ((myFileForPrinting != null) && (myFileForPrinting.exists())) {
				myAviaryPhotoEditFileUri = Uri.fromFile(myFileForPrinting);
			}
			if (myAviaryPhotoEditFileUri!=null) {
				File file = new File(comUtils.myValviRiaAviaryPath, "aviary_" + System.currentTimeMillis() + ".jpg");
				myAviaryOutputFilePath = file.getAbsolutePath();
				// Edit size is the larger print dimension, capped at 4000 px
				float theFinalToEdit = Math.max(imageWidth, imageHeight);
				// For a 6000 by 4000 print the size becomes 4000; for 1800 by 1200 it stays 1800.
				theFinalToEdit = Math.min(theFinalToEdit, 4000);
				final float theMaxSize = theFinalToEdit;
				// The editor start may show a dialog, so it runs on the UI thread.
				PhotoPrintEdit.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						aviaryUtils.startAviaryFeather(myAviaryPhotoEditFileUri, myAviaryOutputFilePath, theMaxSize);
					}
				});
			} else {
				// When no usable input exists, application data is cleared and the activity
				// returns at once with error 2101, without opening the editor.
				PhotoPrintEdit.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						comUtils.clearApplicationData();
						myLastError = "2101 : Please Try the Followings : \n 1. Remove and Add the same photo from Collection. \n 2. Separately order in another batch. \n 3. If the above options doesn't work then this photo may be much bigger to be handled by this device.";
						startIntentWithData();
					}
				});
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			myProgressPhotoprintEdit.setVisibility(View.GONE);
		}
	}  
	/**
	 * Written on the background thread in doInBackground and read by the runnable it posts to the
	 * UI thread.
	 */
	Uri myAviaryPhotoEditFileUri = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cleared first so that the caller gets an empty edited path unless validateEditedImage
		// accepts the new image.
		textPhotoprintItemPathEdited = "";

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1020:

				// retrieve the output-uri and the "bitmap-changed"
				// flag from the the returned intent
				boolean changed = true;
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						changed = extras.getBoolean("bitmap-changed");
						Uri outputImage = data.getData();
						// A path from the returned URI replaces the output path that was chosen
						// before the editor started.
						if (outputImage.getPath() != null) {
							myAviaryOutputFilePath = outputImage.getPath();

						}
					}
				}

				// now we check if the bitmap has been changed
				if (!changed) {
					Log.w(TAG, "User did not modify the image, but just clicked on 'Done' button");
					// An unchanged image leaves the output file unused, so it is deleted.
					if (myAviaryOutputFilePath != null) {

						File myFileForDeleteing = new File(myAviaryOutputFilePath);
						CommonUtils.DeleteRecursiveFolder(myFileForDeleteing, true, true);
						myAviaryOutputFilePath = "";
					}
				} else {
					// or if it's changed we validate and return the edited image
					taskCompletionResult("");
				}
				myAviaryOutputFilePath = "";
				break;

			default:
				break;
			}

		}
		else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case 1020:
				// On cancel, any partly written output file is removed.
				if (myAviaryOutputFilePath != null) {

					File myFileForDeleteing = new File(myAviaryOutputFilePath);
					CommonUtils.DeleteRecursiveFolder(myFileForDeleteing, true, true);
					myAviaryOutputFilePath = "";
				}
			default:
				break;
			}
		}
		// Each result, whatever its code, ends by returning the current error, path and crop to
		// the caller.
		startIntentWithData(); 
	}



	@Override
	protected Dialog onCreateDialog(int id) {
		// AviaryUtils shows this dialog when external storage is not mounted.
		if (id == AviaryUtils.EXTERNAL_STORAGE_UNAVAILABLE) {
			return new AlertDialog.Builder(this)
					.setTitle("External storage")
					.setMessage("External storage is not available. Please insert or mount the storage and try again.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.create();
		}
		return super.onCreateDialog(id);
	}

	private void validateEditedImage(String theOutputPath) {
		Log.w("Edit Output",theOutputPath);

		// Checks the edited file against the print's minimum width and height; on failure the
		// edited path stays as it was.
		if (comUtils.isMinValidQualityPhoto(myMinWidth, myMinHeight, theOutputPath)==false) {
			myLastError = String.format("2102 - Error : The edited Photo can not be used for printing in '%s' size, as it is smaller than accepted printable size.", textPhotoprintItemDisplayName);
		}
		else {
			textPhotoprintItemPathEdited = theOutputPath;
		}
	}

	private void startIntentWithData() {
		// The crop is sent back as decimal strings under the same keys that onCreate reads, so the
		// caller can pass them in again.
		Intent intentData = new Intent();
		intentData.putExtra("myLastError", myLastError);
		intentData.putExtra("textPhotoprintItemPathEdited", textPhotoprintItemPathEdited);
		intentData.putExtra("intPhotoprintIndex", intPhotoprintIndex);
		intentData.putExtra("textPhotoprintItemSizeId", textPhotoprintItemSizeId);
		intentData.putExtra("textPhotoprintOptionsCropPosX", String.format("%d", myCropPosX));
		intentData.putExtra("textPhotoprintOptionsCropPosY", String.format("%d", myCropPosY));
		intentData.putExtra("textPhotoprintOptionsCropWidth",String.format("%d", myCropWidth));
		intentData.putExtra("textPhotoprintOptionsCropHeight",String.format("%d", myCropHeight));


		setResult(RESULT_OK, intentData);
		finish();
	}
}
