package com.valviria.mxpro.mobilexpressprolib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values and helpers shared by every screen. An instance carries the app's folders from screen to
 * screen as the COMMONUTILS_EXTRA, so it holds no Context.
 */
public class CommonUtils implements Serializable {

	private static final long serialVersionUID = 1L;

	public static int Orientation;
	public static String AppFolderName = "";
	public static String AppName = "";
	public static String AdobeClientId = "";
	public static String AdobeSecretKey = "";
	public static String QuuId = "";

	// Both set by setLandscapeViewValue.
	public static boolean MyIsLandscapeMode = false;
	public static int cuBottomViewHeight = 0;

	// The choices the settings spinners show and store in company.json.
	public static String[] CameraType = {"Default Camera", "Front Camera"};
	public static String[] SaveFormat = {"JPEG", "PDF"};

	public static int ALERT_DAILOG_THEME = AlertDialog.THEME_HOLO_LIGHT;

	// The format of OrderDate and LastStatusDate in a saved order's .complete file.
	public static final String ORDER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String PREFERENCES_NAME = "CompanySettings";

	// Orders saved but not yet uploaded: <OrderId>.zip and <OrderId>.complete.
	public String myDestZipPath;
	// The photo editor's working folder.
	public String myValviRiaAviaryPath;
	// The app's cache folder, which clearApplicationData empties.
	public String myCachePath;

	public CommonUtils(Context context) {
		File appFolder = new File(Environment.getExternalStorageDirectory(), AppFolderName);
		File destZipFolder = new File(appFolder, "PendingOrders");
		File aviaryFolder = new File(appFolder, "Aviary");
		destZipFolder.mkdirs();
		aviaryFolder.mkdirs();
		myDestZipPath = destZipFolder.getAbsolutePath();
		myValviRiaAviaryPath = aviaryFolder.getAbsolutePath();
		myCachePath = context.getCacheDir().getAbsolutePath();
	}

	public static class OrderItemStoreStatus implements Serializable {
		private static final long serialVersionUID = 1L;
		public String StoreName;
		public String StoreAddress;
		public String City;
		public String Zip;
		public String State;
		public String Country;
		public String Telephone;
	}

	public static class OrderItemforStatus implements Serializable {
		private static final long serialVersionUID = 1L;
		public String OrderId;
		public String LabOrderNumber;
		public String TotalOrderPrice;
		public Date OrderDate;
		public Date LastStatusDate;
		public OrderItemStoreStatus Store;
	}

	private static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The asset's whole text, or "" when it can't be read.
	 */
	public static String readFileFromAssets(String theFileName, Context context) {
		try {
			return readStream(context.getAssets().open(theFileName));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public String readFile(String thePath) throws IOException {
		return readStream(new FileInputStream(thePath));
	}

	/**
	 * The company settings saved under theName, or null when nothing is saved or it isn't JSON.
	 */
	public static JSONObject loadCompanyJsonFile(Context context, String theName) {
		String json = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(theName, null);
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	public static boolean saveCompanyJsonFileToPreference(Context context, String theName, String theJson) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(theName, theJson).commit();
	}

	/**
	 * The value as text, or theDefault when the key is missing or null.
	 */
	public static String getStringFromJson(JSONObject theObject, String theKey, String theDefault) {
		if (theObject == null || theObject.isNull(theKey)) {
			return theDefault;
		}
		return theObject.optString(theKey, theDefault);
	}

	public static void putStringToJson(JSONObject theObject, String theKey, Object theValue) {
		try {
			theObject.put(theKey, theValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each UTF-8 byte as two hex digits, e.g. "{}" gives "7b7d".
	 */
	public static String stringToHexString(String theString) {
		StringBuilder hex = new StringBuilder();
		try {
			for (byte b : theString.getBytes("UTF-8")) {
				hex.append(String.format("%02x", b & 0xff));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return hex.toString();
	}

	/**
	 * An alert with one OK button. When finish is true, OK sets the activity's result and finishes
	 * it.
	 */
	public static void showAlertDialogWithFinishActivity(final Activity theActivity, String theMessage, String theTitle,
			final boolean finish, final int theResultCode, final Intent theData) {
		new AlertDialog.Builder(theActivity, ALERT_DAILOG_THEME)
		.setTitle(theTitle)
		.setMessage(theMessage)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finish) {
					theActivity.setResult(theResultCode, theData);
					theActivity.finish();
				}
			}
		})
		.show();
	}

	/**
	 * Landscape is allowed on large and extra-large screens; the button bar takes a tenth of the
	 * display's longer side.
	 */
	public static void setLandscapeViewValue(Activity theActivity) {
		int screenSize = theActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		MyIsLandscapeMode = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		DisplayMetrics metrics = theActivity.getResources().getDisplayMetrics();
		cuBottomViewHeight = Math.max(metrics.widthPixels, metrics.heightPixels) / 10;
	}

	/**
	 * The index of theValue in theValues, 0 when it is absent.
	 */
	public static int getSelectedPotisionFromTypeValue(String theValue, String[] theValues) {
		for (int i = 0; i < theValues.length; i++) {
			if (theValues[i].equals(theValue)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * For type 1 (an image) a new IMG_<yyyyMMdd_HHmmss>.jpg in the Pictures folder under
	 * AppFolderName; null for another type or when the folder can't be made.
	 */
	public static File getOutputMediaFile(int type) {
		if (type != 1) {
			return null;
		}
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppFolderName);
		if (!folder.exists() && !folder.mkdirs()) {
			return null;
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return new File(folder, "IMG_" + timeStamp + ".jpg");
	}

	private static boolean writeJpeg(Bitmap theBitmap, String thePath) {
		try {
			OutputStream out = new FileOutputStream(thePath);
			try {
				return theBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes a JPEG that EXIF says is turned upright, to theOutPath or over thePath when theOutPath
	 * is null, with the orientation reset. An upright photo is left alone.
	 */
	public static void rotateJpegBitmap(String thePath, String theOutPath) {
		int degrees;
		try {
			switch (new ExifInterface(thePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(thePath);
		if (bitmap == null) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		String outPath = theOutPath == null ? thePath : theOutPath;
		if (writeJpeg(rotated, outPath)) {
			try {
				ExifInterface exif = new ExifInterface(outPath);
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
				exif.saveAttributes();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void updateMedia(Context context, String thePath) {
		MediaScannerConnection.scanFile(context, new String[] {thePath}, null, null);
	}

	/**
	 * Deletes a folder's files, its subfolders too when recursive, and the file or folder itself
	 * when deleteItself. A missing path is no error.
	 */
	public static void DeleteRecursiveFolder(File theFile, boolean recursive, boolean deleteItself) {
		if (theFile == null || !theFile.exists()) {
			return;
		}
		File[] children = theFile.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!child.isDirectory()) {
					child.delete();
				} else if (recursive) {
					DeleteRecursiveFolder(child, true, true);
				}
			}
		}
		if (deleteItself) {
			theFile.delete();
		}
	}

	/**
	 * One entry per <OrderId>.complete in myDestZipPath, by file name; a file that isn't valid JSON
	 * is left out.
	 */
	public ArrayList<OrderItemforStatus> getPendingOrderItemforStatusArrayList() {
		ArrayList<OrderItemforStatus> orders = new ArrayList<OrderItemforStatus>();
		File[] files = new File(myDestZipPath).listFiles();
		if (files == null) {
			return orders;
		}
		Arrays.sort(files);
		SimpleDateFormat dateFormat = new SimpleDateFormat(ORDER_DATE_FORMAT, Locale.US);
		for (File file : files) {
			String name = file.getName();
			if (!name.endsWith(".complete")) {
				continue;
			}
			JSONObject orderJson;
			try {
				orderJson = new JSONObject(readFile(file.getPath()));
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			OrderItemforStatus order = new OrderItemforStatus();
			order.OrderId = name.substring(0, name.length() - ".complete".length());
			order.LabOrderNumber = getStringFromJson(orderJson, "LabOrderNumber", "");
			order.TotalOrderPrice = getStringFromJson(orderJson, "TotalOrderPrice", "0");
			order.OrderDate = dateFormat.parse(getStringFromJson(orderJson, "OrderDate", ""), new ParsePosition(0));
			order.LastStatusDate = dateFormat.parse(getStringFromJson(orderJson, "LastStatusDate", ""), new ParsePosition(0));

			JSONObject storeJson = orderJson.optJSONObject("Store");
			order.Store = new OrderItemStoreStatus();
			order.Store.StoreName = getStringFromJson(storeJson, "StoreName", "");
			order.Store.StoreAddress = getStringFromJson(storeJson, "StoreAddress", "");
			order.Store.City = getStringFromJson(storeJson, "City", "");
			order.Store.Zip = getStringFromJson(storeJson, "Zip", "");
			order.Store.State = getStringFromJson(storeJson, "State", "");
			order.Store.Country = getStringFromJson(storeJson, "Country", "");
			order.Store.Telephone = getStringFromJson(storeJson, "Telephone", "");
			orders.add(order);
		}
		return orders;
	}

	/**
	 * The image's size without decoding its pixels; -1 when it can't be read.
	 */
	static BitmapFactory.Options decodeBounds(String thePath) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(thePath, bounds);
		return bounds;
	}

	/**
	 * The power-of-two decode sample size: halved while both sides stay at least the wanted size.
	 */
	static int sampleSizeFor(int width, int height, int wantedW, int wantedH) {
		int sampleSize = 1;
		while (width / (sampleSize * 2) >= wantedW && height / (sampleSize * 2) >= wantedH) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * The print-ready copy of theSource: the crop rectangle when cropW and cropH are above 0, else
	 * the largest centred part with the print's aspect ratio; scaled down to fit the maximum size
	 * when larger. Sizes and ratio are turned to the photo's orientation. Null when the source
	 * can't be decoded or written, or the result is smaller than the minimum size.
	 */
	public File getCorrectResolutionImageFile(Context context, String theSource, int minW, int minH, int maxW, int maxH,
			float ratioW, float ratioH, int cropX, int cropY, int cropW, int cropH, String theOutPath) {
		BitmapFactory.Options bounds = decodeBounds(theSource);
		int width = bounds.outWidth;
		int height = bounds.outHeight;
		if (width <= 0 || height <= 0) {
			return null;
		}

		// Long side of the print along the long side of the photo.
		boolean landscape = width >= height;
		int printMaxW = landscape ? Math.max(maxW, maxH) : Math.min(maxW, maxH);
		int printMaxH = landscape ? Math.min(maxW, maxH) : Math.max(maxW, maxH);
		int printMinW = landscape ? Math.max(minW, minH) : Math.min(minW, minH);
		int printMinH = landscape ? Math.min(minW, minH) : Math.max(minW, minH);
		float printRatioW = landscape ? Math.max(ratioW, ratioH) : Math.min(ratioW, ratioH);
		float printRatioH = landscape ? Math.min(ratioW, ratioH) : Math.max(ratioW, ratioH);

		int partX, partY, partW, partH;
		if (cropW > 0 && cropH > 0) {
			partX = Math.max(0, Math.min(cropX, width - 1));
			partY = Math.max(0, Math.min(cropY, height - 1));
			partW = Math.min(cropW, width - partX);
			partH = Math.min(cropH, height - partY);
		} else {
			if (width * printRatioH > height * printRatioW) {
				partH = height;
				partW = Math.round(height * printRatioW / printRatioH);
			} else {
				partW = width;
				partH = Math.round(width * printRatioH / printRatioW);
			}
			partX = (width - partW) / 2;
			partY = (height - partH) / 2;
		}

		float scale = Math.min(1f, Math.min((float) printMaxW / partW, (float) printMaxH / partH));
		int outW = Math.round(partW * scale);
		int outH = Math.round(partH * scale);
		if (outW < printMinW || outH < printMinH) {
			return null;
		}

		// Decode no larger than needed: the part stays at least the output size.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSizeFor(partW, partH, outW, outH);
		Bitmap decoded = BitmapFactory.decodeFile(theSource, options);
		if (decoded == null) {
			return null;
		}
		float sampleX = (float) decoded.getWidth() / width;
		float sampleY = (float) decoded.getHeight() / height;
		int x = Math.round(partX * sampleX);
		int y = Math.round(partY * sampleY);
		Bitmap part = Bitmap.createBitmap(decoded, x, y,
				Math.max(1, Math.min(Math.round(partW * sampleX), decoded.getWidth() - x)),
				Math.max(1, Math.min(Math.round(partH * sampleY), decoded.getHeight() - y)));
		Bitmap result = Bitmap.createScaledBitmap(part, outW, outH, true);
		if (!writeJpeg(result, theOutPath)) {
			return null;
		}
		return new File(theOutPath);
	}

	/**
	 * Whether the image is at least minW x minH in either orientation; false when it can't be read.
	 */
	public boolean isMinValidQualityPhoto(int minW, int minH, String thePath) {
		BitmapFactory.Options bounds = decodeBounds(thePath);
		int width = bounds.outWidth;
		int height = bounds.outHeight;
		if (width <= 0 || height <= 0) {
			return false;
		}
		return (width >= minW && height >= minH) || (width >= minH && height >= minW);
	}

	/**
	 * Frees space after a failed edit: empties the app's cache folder, leaving the editor's folder
	 * and the edited photos in it.
	 */
	public void clearApplicationData() {
		DeleteRecursiveFolder(new File(myCachePath), true, false);
	}
}
