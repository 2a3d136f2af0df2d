/*
 * Drives the app's photo gallery and print-edit activities under Robolectric and checks the result
 * intent each one finishes with. openGallery puts two JPEGs in the shadow MediaStore and opens
 * PhotoGallery. startEdit writes a JPEG of a chosen size and opens PhotoPrintEdit with print
 * extras, then waits until that activity starts the editor or finishes. handBack delivers a result
 * for the activity's pending request, and result requires the activity to be finishing with
 * RESULT_OK before it returns the result intent. Every test starts with mounted external storage
 * and a fixed app folder name set in setUp, and keeps its input files in a per-test temporary
 * folder.
 */
package com.valviria.mxpro.mobilexpressprolib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.aviary.android.feather.sdk.EditorStandInActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static com.valviria.mxpro.mobilexpressprolib.MainLooper.idle;
import static com.valviria.mxpro.mobilexpressprolib.MainLooper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Picking and editing photos through the real activities and the editor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFlowTest {
    /**
     * The same key carries an empty ImageDataListInfo into the gallery and the selection back out
     * of it.
     */
    private static final String INFO = "com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This static field is set before any test builds a CommonUtils.
        CommonUtils.AppFolderName = "PhotoFlowTest";
    }

    @Test
    public void multiSelectionStopsAtMaximumAndNextReturnsIt() throws Exception {
        // openGallery passes maxSelection 1, so only the first tap can select and the second tap
        // must be refused.
        PhotoGallery gallery = openGallery(true);
        GridView grid = gallery.findViewById(R.id.gridViewPhotogallery);
        View first = grid.getChildAt(0);

        first.performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.imageViewPhotoGalleryItemChecked).getVisibility());
        grid.getChildAt(1).performClick();
        assertEquals(gallery.getString(R.string.maxPhotoSelectionError), ShadowToast.getTextOfLatestToast());

        gallery.findViewById(R.id.buttonPhotogalleryNext).performClick();
        ImageDataListInfo info = (ImageDataListInfo) result(gallery).getSerializableExtra(INFO);
        // Each list ends every entry with '|', so one selected path p comes back as "p|".
        assertEquals(text(first, R.id.textViewPhotoGalleryItemPath) + "|", info.getImageList());
        assertEquals(text(first, R.id.textViewPhotoGalleryItemId) + "|", info.getImageId());
    }

    @Test
    public void singleSelectionReturnsTheTappedPhoto() throws Exception {
        PhotoGallery gallery = openGallery(false);
        View second = ((GridView) gallery.findViewById(R.id.gridViewPhotogallery)).getChildAt(1);

        second.performClick();
        Intent data = result(gallery);
        // openGallery sends Position 3 and "selectedPosition" 2, and the result carries them back
        // under "Position" and "SelectedPosition".
        assertEquals(3, data.getIntExtra("Position", -1));
        assertEquals(2, data.getIntExtra("SelectedPosition", -1));
        assertEquals(text(second, R.id.textViewPhotoGalleryItemPath) + "|", ((ImageDataListInfo) data.getSerializableExtra(INFO)).getImageList());
    }

    @Test
    public void singleSelectionReturnsACameraShot() throws Exception {
        PhotoGallery gallery = openGallery(false);
        gallery.findViewById(R.id.imageViewPhotoGalleryCamera).performClick();

        Intent capture = shadowOf(gallery).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The test writes the JPEG at the capture's EXTRA_OUTPUT path, in the camera's place.
        String shot = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        jpeg(new File(shot), 640, 480);

        // The gallery is recreated while the camera runs; the new one still hands the shot back.
        Bundle state = new Bundle();
        // Saving state and building a new gallery from the same intent and bundle checks that the
        // pending shot path survives recreation.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(gallery, state);
        PhotoGallery recreated = Robolectric.buildActivity(PhotoGallery.class, gallery.getIntent()).setup(state).get();
        // The result goes to the recreated activity, with the original capture intent and an empty
        // data intent.
        shadowOf(recreated).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // Runs queued main-looper work so the result is handled before the assertions.
        idle();
        ImageDataListInfo info = (ImageDataListInfo) result(recreated).getSerializableExtra(INFO);
        assertEquals(shot + "|", info.getImageList());
        // A camera shot has no MediaStore row, and its id comes back as "0|".
        assertEquals("0|", info.getImageId());
    }

    @Test
    public void editorOutputBecomesTheEditedPhoto() throws Exception {
        PhotoPrintEdit edit = startEdit();
        Intent request = shadowOf(edit).peekNextStartedActivityForResult().intent;
        ShadowActivity editor = shadowOf(Robolectric.buildActivity(EditorStandInActivity.class, request).create().get());

        Intent data = handBack(edit, editor.getResultCode(), editor.getResultIntent());
        // An empty myLastError means the edit succeeded.
        assertEquals("", data.getStringExtra("myLastError"));
        assertTrue(new File(data.getStringExtra("textPhotoprintItemPathEdited")).isFile());
    }

    @Test
    public void tooSmallOrCancelledEditLeavesNoEditedPhoto() throws Exception {
        Uri small = Uri.fromFile(jpeg(tmp.newFile("small.jpg"), 300, 200));  // under the 600x400 minimum
        // This imitates an editor that reports a changed bitmap but returns an image below the
        // minimum, so the error code is 2102.
        Intent data = handBack(startEdit(), Activity.RESULT_OK, new Intent().setData(small).putExtra("bitmap-changed", true));
        assertTrue(data.getStringExtra("myLastError").startsWith("2102"));
        assertEquals("", data.getStringExtra("textPhotoprintItemPathEdited"));

        // A cancelled edit with null data must also leave the edited path empty.
        data = handBack(startEdit(), Activity.RESULT_CANCELED, null);
        assertEquals("", data.getStringExtra("textPhotoprintItemPathEdited"));
    }

    @Test
    public void emptyOutputPathOrRemovedStorageShowsAlertInsteadOfEditor() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty output path makes startAviaryFeather show an alert instead of starting the
        // editor.
        new AviaryUtils(activity).startAviaryFeather(Uri.fromFile(jpeg(tmp.newFile("in.jpg"), 60, 40)), "", 1800);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Storage is removed before PhotoPrintEdit starts, so the test waits for the "External
        // storage" alert and not for an editor request.
        PhotoPrintEdit edit = startEdit(2400, 1600, () -> "External storage".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertNull(shadowOf(edit).peekNextStartedActivityForResult());
        // Pressing the positive button and then idling lets the activity finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void failedPrintCopyEmptiesTheCacheButKeepsEditedPhotos() throws Exception {
        CommonUtils comUtils = new CommonUtils(context);
        File edited = jpeg(new File(comUtils.myValviRiaAviaryPath, "aviary_1.jpg"), 64, 48);
        File cached = jpeg(new File(comUtils.myCachePath, "scrap.jpg"), 64, 48);

        // Here the input itself is below the 600x400 minimum, which gives code 2101 and not 2102.
        // The activity still finishes with RESULT_OK, carrying the error text.
        Intent data = result(startEdit(200, 150, null));  // under the 600x400 minimum
        assertTrue(data.getStringExtra("myLastError").startsWith("2101"));
        assertTrue(edited.isFile());
        // The failure deletes the cache file but leaves the edited file in the edit folder.
        assertFalse(cached.exists());
    }

    // A gallery showing two device images. The fake MediaStore picks their paths (it refuses given ones).
    private PhotoGallery openGallery(boolean multi) throws Exception {
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri row = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // Only the DATA column read back from the new row gives the path the shadow chose, and
            // the file is written there.
            try (Cursor c = context.getContentResolver().query(row, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                c.moveToFirst();
                File file = new File(c.getString(0));
                // The parent folder may not exist yet, and FileOutputStream needs it.
                file.getParentFile().mkdirs();
                jpeg(file, 64, 48);
            }
        }
        Intent intent = new Intent(context, PhotoGallery.class)
                .putExtra("showCheckBox", multi).putExtra("maxSelection", 1)
                .putExtra("Position", 3).putExtra("selectedPosition", 2)
                .putExtra(INFO, new ImageDataListInfo());
        PhotoGallery gallery = Robolectric.buildActivity(PhotoGallery.class, intent).setup().get();
        GridView grid = gallery.findViewById(R.id.gridViewPhotogallery);
        // The grid may fill after setup returns, so the test waits until both cells are present.
        waitFor(() -> grid.getChildCount() == 2);
        return gallery;
    }

    // PhotoPrintEdit on a photo for a 1800x1200 print, once it has started the editor or finished.
    private PhotoPrintEdit startEdit() throws Exception {
        return startEdit(2400, 1600, null);
    }

    private PhotoPrintEdit startEdit(int width, int height, BooleanSupplier started) throws Exception {
        // These are key/value pairs, added by the loop below. With the default 2400x1600 image,
        // both sides are above the 1800x1200 print and the 6:4 ratio fits exactly.
        String[] extras = {"PhotoPrintId", "P1", "textPhotoprintItemSizeId", "S1", "textPhotoprintItemSize", "6x4",
                "textPhotoprintItemDisplayName", "6x4 Print", "printWidth", "1800", "printHeight", "1200",
                "printMinWidth", "600", "printMinHeight", "400", "printRatioWidth", "6", "printRatioHeight", "4",
                "textViewPhotoprintItemPath", jpeg(File.createTempFile("print", ".jpg", tmp.getRoot()), width, height).getPath()};
        Intent intent = new Intent(context, PhotoPrintEdit.class).putExtra("intPhotoprintIndex", 0)
                .putExtra("com.valviria.mxpro.mobilexpressprolib.COMMONUTILS_EXTRA", new CommonUtils(context));
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        PhotoPrintEdit edit = Robolectric.buildActivity(PhotoPrintEdit.class, intent).setup().get();
        // Without a caller's condition, the wait ends once the editor request is started or the
        // activity is finishing.
        waitFor(started != null ? started : () -> shadowOf(edit).peekNextStartedActivityForResult() != null || edit.isFinishing());
        return edit;
    }

    // Hands a result back for the activity's last started one.
    private Intent handBack(Activity activity, int code, Intent data) {
        // getNextStartedActivityForResult removes the request it returns, unlike peek. A second
        // handBack on the same activity would need a new request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, code, data);
        idle();
        return result(activity);
    }

    private static Intent result(Activity activity) {
        // Error paths also finish with RESULT_OK, so tests read the outcome from the extras and
        // not from the result code.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap content is blank. Only its width and height matter to the code under
            // test, and quality 90 is arbitrary.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
