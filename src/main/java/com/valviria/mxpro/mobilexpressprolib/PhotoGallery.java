/*
 * Shows the device's external image store in a grid and lets the user pick photos or take a new
 * one with the camera, then hands the choice back to the calling activity as an ImageDataListInfo
 * whose path and id strings end each entry with "|". onCreate reads the caller's extras, builds
 * the adapter and starts a loader whose MediaStore cursor fills the grid. As each cell is drawn,
 * getView copies its path, id and checked flag into three lists indexed by grid position. The Next
 * button, or a single tap in single-selection mode, reads those lists to build the result. A
 * camera shot goes to a file whose Uri survives activity recreation through the saved Bundle and
 * is handled in onActivityResult.
 */
package com.valviria.mxpro.mobilexpressprolib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class PhotoGallery extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    GridView myImageGrid;

    /**
     * True gives multi-selection with check marks and a Next button; false makes one tap, or one
     * camera shot, end the activity with a result.
     */
    private boolean showCheckBox;
    /**
     * File the camera is asked to write to; it stays null until a file has been made for a shot.
     */
    private Uri myCameraFileUri;
    /**
     * This value and mySelectedPosition are sent back unchanged as "Position" and
     * "SelectedPosition" in single-selection results.
     */
    private int myCoverPicturePosition;
    private int mySelectedPosition = 0;
    private ImageSimpleCursorAdapter imageAdapter;
    /**
     * Zero means no limit, because the check in the click handler skips the limit when this is 0.
     */
    private int myMaxSelectionAllowed = 0;
    private int myTotalSelectedImages = 0;
    private ImageDataListInfo myImageDataListInfo;
    /**
     * arrPath, arrId and thumbnailsselection are parallel lists indexed by grid position and
     * filled lazily in getView, so a picture never scrolled into view has no entry and can't be
     * returned.
     */
    private ArrayList<String> arrPath;
    private ArrayList<Long> arrId;
    private ArrayList<Boolean> thumbnailsselection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera file after recreation so onActivityResult can still find the
        // shot.
        if (savedInstanceState != null) {
            myCameraFileUri = savedInstanceState.getParcelable("myCameraFileUri");
        }

        setContentView(R.layout.activity_photo_gallery);

        Bundle myBundle = getIntent().getExtras();
        // The caller must supply extras; showCheckBox defaults to true, while the int extras read
        // as 0 when absent.
        showCheckBox = myBundle.getBoolean("showCheckBox", true);
        myCoverPicturePosition = myBundle.getInt("Position");
        mySelectedPosition = myBundle.getInt("selectedPosition");
        myMaxSelectionAllowed = myBundle.getInt("maxSelection");
        myImageDataListInfo = (ImageDataListInfo) myBundle.getSerializable("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA");
        CommonUtils.setLandscapeViewValue(this);

        myImageGrid = (GridView) findViewById(R.id.gridViewPhotogallery);

        Button buttonPhotoGalleryBack = (Button) findViewById(R.id.buttonPhotogalleryBack);
        buttonPhotoGalleryBack.setText(getResources().getString(R.string.commontuils_back_title));
        buttonPhotoGalleryBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //instantiation of variable used to store checked image info    
        arrPath = new ArrayList<String>();
        // The lists must exist before loadGalleryElements, because getView writes into them as
        // soon as cells are drawn.
        arrId = new ArrayList<Long>();
        thumbnailsselection = new ArrayList<Boolean>();

        //Load images on gallery
        loadGalleryElements();

        Button buttonPhotogalleryNext = (Button) findViewById(R.id.buttonPhotogalleryNext);
        if (showCheckBox == true) {
            buttonPhotogalleryNext.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Collects every checked position in order; flags [false, true, true] with
                    // paths a, b, c give "b|c|", and the ids are joined the same way.
                    final int len = thumbnailsselection.size();
                    int cnt = 0;
                    String strSelectedImages = "";
                    String strSelectedId = "";

                    for (int i = 0; i < len; i++) {
                        if (thumbnailsselection.get(i) == true) {
                            cnt++;
                            strSelectedImages = strSelectedImages + arrPath.get(i) + "|";
                            strSelectedId = strSelectedId + String.valueOf(arrId.get(i)) + "|";
                        }
                    }
                    // Unlike single selection, this result carries no position extras, only the
                    // updated info object.
                    Intent myIntent = new Intent();
                    myImageDataListInfo.setImageList(strSelectedImages);
                    myImageDataListInfo.setImageId(strSelectedId);
                    myIntent.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", myImageDataListInfo);
                    setResult(RESULT_OK, myIntent);

                    finish();
                }
            });
        } else {
            // In single-selection mode a tap on a cell finishes instead, so the Next button is
            // hidden.
            buttonPhotogalleryNext.setVisibility(View.INVISIBLE);
        }

        View imageViewPhotoGalleryCamera = findViewById(R.id.imageViewPhotoGalleryCamera);
        imageViewPhotoGalleryCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri myCamUri = null;

                // The Uri is kept in a field before the camera starts, because the camera app
                // writes to that file and onActivityResult reads it back, possibly in a recreated
                // activity.
                File file = CommonUtils.getOutputMediaFile(1);
                if (file == null) {
                    Toast.makeText(PhotoGallery.this, getResources().getString(R.string.photoUriError), Toast.LENGTH_LONG).show();
                } else {
                    myCamUri = Uri.fromFile(file);
                    myCameraFileUri = myCamUri;
                }

                Intent iCam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                iCam.putExtra(MediaStore.EXTRA_OUTPUT, myCamUri);
                startActivityForResult(iCam, 1001);
            }
        });

        // Locks portrait unless CommonUtils reports that landscape is allowed.
        setOrientation();
    }

    void loadGalleryElements() {
        // The adapter starts with no cursor; rows appear once onLoadFinished swaps one in. The
        // DATA column (file path) and _ID are bound into two text views that getView reads back as
        // the path and id.
        imageAdapter = new ImageSimpleCursorAdapter(getBaseContext(), R.layout.photo_gallery_item_layout, null,
                new String[]{
                        MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID
                },
                new int[]{
                        R.id.textViewPhotoGalleryItemPath, R.id.textViewPhotoGalleryItemId
                }, 0);

        myImageGrid.setAdapter(imageAdapter);
        // initLoader with id 0 reuses an existing loader across recreation instead of querying
        // again.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Records the new orientation in shared CommonUtils state, then reapplies the portrait
        // lock.
        CommonUtils.Orientation = newConfig.orientation;
        setOrientation();
    }

    void setOrientation() {
        if (!CommonUtils.MyIsLandscapeMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may still be running when this activity is recreated.
        outState.putParcelable("myCameraFileUri", myCameraFileUri);
    }

    /**
     * The request code is not checked, so any result that reaches here is treated as coming from
     * the camera.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // With no file made for the shot there is no photo to hand back.
        if (resultCode == RESULT_OK && myCameraFileUri != null) {
            // The shot's file path goes through two CommonUtils helpers before it is returned or
            // shown.
            CommonUtils.rotateJpegBitmap(myCameraFileUri.getPath(), null);
            CommonUtils.updateMedia(this, myCameraFileUri.getPath());

            if (showCheckBox == false) {
                // The new photo has no id from the image store here, so its id string is "0|".
                myImageDataListInfo.setImageList(myCameraFileUri.getPath() + "|");
                myImageDataListInfo.setImageId("0|");
                Intent intent = new Intent();
                intent.putExtra("Position", myCoverPicturePosition);
                intent.putExtra("SelectedPosition", mySelectedPosition);
                intent.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", myImageDataListInfo);
                setResult(RESULT_OK, intent);
                finish();
            } else
                myImageGrid.setSelection(imageAdapter.getCount() - 1);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_gallery, menu);
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // No projection, filter or sort order is given, so every column of every external image
        // comes back in the provider's default order.
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each newly loaded cursor replaces the adapter's data, and the grid redraws through
        // getView.
        imageAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Declared as an inner class so getView and its click handlers can read and change the
     * activity's lists and counters directly.
     */
    public class ImageSimpleCursorAdapter extends SimpleCursorAdapter {
        private Context myContex;

        public ImageSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            myContex = context;
            // One ImageLoader per adapter fetches each cell's picture from its file path.
            imageLoader = new ImageLoader(context, 0, 0, R.drawable.damaged_image, "");
            // A newly built adapter starts with no checked images.
            myTotalSelectedImages = 0;
        }

        public ImageLoader imageLoader;


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView binds the cursor row into the text views first, so the path and id can
            // be read from them below.
            View v = super.getView(position, convertView, parent);
            if (v != null) {
                // The position is stored as a string tag because the click listener receives only
                // the view.
                v.setTag(String.valueOf(position));

                final ImageView checkImageView = (ImageView) v.findViewById(R.id.imageViewPhotoGalleryItemChecked);
                final int thumbnailsSize = thumbnailsselection.size();
                if ((position + 1) <= thumbnailsSize) {
                    if (thumbnailsselection.get(position) == true) {
                        checkImageView.setVisibility(View.VISIBLE);
                    } else checkImageView.setVisibility(View.INVISIBLE);

                } else {
                    // Pads the list up to this position; with size 3 and position 5, false is
                    // added at 3, 4 and 5.
                    for (int i = thumbnailsSize; i <= position; i++) {
                        thumbnailsselection.add(i, false);
                    }
                    checkImageView.setVisibility(View.INVISIBLE);

                }

                final int arrPathSize = arrPath.size();
                if ((position + 1) <= arrPath.size()) {
                    // Overwrites on every draw, so a recycled view always leaves its freshly bound
                    // path at this position.
                    arrPath.set(position, ((TextView) v.findViewById(R.id.textViewPhotoGalleryItemPath)).getText().toString()
                    );
                } else {
                    for (int i = arrPathSize; i <= position; i++) {
                        arrPath.add(i, "");
                    }
                    arrPath.set(position, ((TextView) v.findViewById(R.id.textViewPhotoGalleryItemPath)).getText().toString()
                    );
                }

                final int arrIdSize = arrId.size();
                if ((position + 1) <= arrId.size()) {
                    // The id text must parse as a long, since it is converted with Long.valueOf.
                    arrId.set(position, Long.valueOf(((TextView) v.findViewById(R.id.textViewPhotoGalleryItemId)).getText().toString()));
                } else {
                    for (int i = arrIdSize; i <= position; i++) {
                        arrId.add(i, 0L);
                    }
                    arrId.add(position, Long.valueOf(((TextView) v.findViewById(R.id.textViewPhotoGalleryItemId)).getText().toString()));
                }

                final ImageView imageViewPhotoGalleryItem = (ImageView) v.findViewById(R.id.imageViewPhotoGalleryItem);
                if ((position + 1) <= arrPath.size()) {
                    // Loads the picture for the path just recorded into this cell's image view.
                    imageLoader.DisplayImage(arrPath.get(position), imageViewPhotoGalleryItem);
                }

                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Recovers the position stored in the tag by getView.
                        String str_id = (String) v.getTag();
                        final int intid = Integer.parseInt(str_id);
                        Log.d("Debug - id - intid", str_id + " : " + String.valueOf(intid));

                        if (showCheckBox) {

                            ImageView checkImageView = (ImageView) v.findViewById(R.id.imageViewPhotoGalleryItemChecked);
                            // A tap on a checked cell unchecks it and lowers the count.
                            if (((intid + 1) <= thumbnailsselection.size()) && thumbnailsselection.get(intid) == true) {
                                checkImageView.setVisibility(View.INVISIBLE);
                                thumbnailsselection.set(intid, false);
                                myTotalSelectedImages--;
                            } else {
                                // With a maximum of 3 and 3 already checked, the tap only shows a
                                // toast; a maximum of 0 never blocks.
                                if (myTotalSelectedImages >= myMaxSelectionAllowed && myMaxSelectionAllowed != 0) {
                                    Toast.makeText(myContex, getResources().getString(R.string.maxPhotoSelectionError), Toast.LENGTH_LONG).show();
                                } else {
                                    checkImageView.setVisibility(View.VISIBLE);
                                    if ((intid + 1) <= thumbnailsselection.size()) {
                                        thumbnailsselection.set(intid, true);
                                        myTotalSelectedImages++;
                                    } else {
                                        thumbnailsselection.add(intid, true);
                                        myTotalSelectedImages++;
                                    }
                                }

                            }
                        } else {
                            //Single selection
                            // Single selection returns one path and one id, each followed by "|",
                            // along with the positions passed in.
                            String strSelectedImages = arrPath.get(intid) + "|";
                            // The id comes from arrId at the same position, so both strings
                            // describe one picture.
                            String strSelectedId = String.valueOf(arrId.get(intid)) + "|";

                            Intent myIntent = new Intent();
                            myIntent.putExtra("Position", myCoverPicturePosition);
                            myIntent.putExtra("SelectedPosition", mySelectedPosition);
                            myImageDataListInfo.setImageList(strSelectedImages);
                            myImageDataListInfo.setImageId(strSelectedId);
                            myIntent.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", myImageDataListInfo);
                            setResult(RESULT_OK, myIntent);
                            finish();
                        }

                    }
                });
            }
            // Returns the bound cell, with its tag, check mark and click listener set for this
            // position.
            return v;
        }
    }
}
