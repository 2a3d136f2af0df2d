/*
 * onCreate reads the shared CommonUtils, the order number and the app data from the intent extras,
 * then wires the two buttons. Upload trims the typed address and, when it isn't empty, starts an
 * UploadOrderTask. Its doInBackground builds the request through getUploadOrderDetails, posts it
 * and records a failure text in myFailureText. Its onPostExecute turns the reply into either
 * deletion of the order's files or a toast. comUtils and myPendingOrderNumber are set once in
 * onCreate and read by the task, so no upload can start before onCreate has set them.
 */
package com.valviria.mxpro.mobilexpressprolib;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Uploads one pending order for the e-mail address typed in. When the server answers Success the
 * order's files are deleted and the screen finishes with RESULT_OK; otherwise the order stays.
 */
public class PendingOrderSignInActivity extends ActionBarActivity {

    /**
     * Gives the PendingOrders folder where the order's .zip and .complete files are read and
     * deleted.
     */
    private CommonUtils comUtils;
    private String myPendingOrderNumber;
    private EditText myEditTextEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_order_sign_in);
        Bundle extras = getIntent().getExtras();
        // The folder paths come from the CommonUtils passed in, so this screen makes no folders of
        // its own.
        comUtils = (CommonUtils) extras.getSerializable("com.valviria.mxpro.mobilexpressprolib.COMMONUTILS_EXTRA");
        myPendingOrderNumber = extras.getString("PendingOrderNumber");
        JSONObject datajsonobject;
        // A missing or malformed app data string ends the screen here; the return keeps the rest
        // of onCreate from running.
        try {
            datajsonobject = new JSONObject(extras.getString("datajsonobjectString"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "1811 - Error : The Product JSON Object creation error. Could not continue.",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        TextView textViewHeader = (TextView) findViewById(R.id.textViewPendingOrderSignInHeader);
        // Header text comes from MyPendingOrderTitle in the app data, empty when the key is
        // missing.
        textViewHeader.setText(CommonUtils.getStringFromJson(datajsonobject, "MyPendingOrderTitle", ""));
        TextView textViewOrderNo = (TextView) findViewById(R.id.textViewPendingOrderSignInOrderNo);
        textViewOrderNo.setText("Order No: " + myPendingOrderNumber);
        myEditTextEmail = (EditText) findViewById(R.id.editTextPendingOrderSignInEmail);

        Button buttonUpload = (Button) findViewById(R.id.buttonPendingOrderSignInUpload);
        buttonUpload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimmed so an address of only spaces counts as empty and starts no task.
                String email = myEditTextEmail.getText().toString().trim();
                if (email.isEmpty()) {
                    Toast.makeText(PendingOrderSignInActivity.this,
                            "1812 - Please enter your e-mail address.", Toast.LENGTH_LONG).show();
                    return;
                }
                new UploadOrderTask(PendingOrderSignInActivity.this, email).execute();
            }
        });

        Button buttonBack = (Button) findViewById(R.id.buttonPendingOrderSignInBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // RESULT_CANCELED tells the caller the order was not uploaded.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Builds the upload request: the same Content as the list's cancel request, with OrderStatus
     * Upload and the e-mail address. Throws when the order's .complete file can't be read.
     */
    private JSONObject getUploadOrderDetails(String email) throws Exception {
        // Parsing and re-serialising the .complete file means invalid JSON throws here too, and
        // the text sent is the compact toString form rather than the file's own layout.
        String completeFileString = new JSONObject(
                comUtils.readFile(comUtils.myDestZipPath + "/" + myPendingOrderNumber + ".complete")).toString();
        // Halves by character count: a 9-character text gives portion 4, so CompleteFile carries
        // characters 0 to 3 and CompleteFile1 characters 4 to 8; each half is then hex-encoded
        // byte by byte, so each field is at least twice its half's length.
        int portion = completeFileString.length() / 2;

        JSONObject jsonContent = new JSONObject();
        CommonUtils.putStringToJson(jsonContent, "VersionNumber", "4.0");
        CommonUtils.putStringToJson(jsonContent, "Quuid", CommonUtils.QuuId);
        CommonUtils.putStringToJson(jsonContent, "App", CommonUtils.AppName);
        CommonUtils.putStringToJson(jsonContent, "CompleteFile",
                CommonUtils.stringToHexString(completeFileString.substring(0, portion)));
        CommonUtils.putStringToJson(jsonContent, "CompleteFile1",
                CommonUtils.stringToHexString(completeFileString.substring(portion)));
        CommonUtils.putStringToJson(jsonContent, "OrderStatus", "Upload");
        CommonUtils.putStringToJson(jsonContent, "Email", email);

        JSONObject jsonDataService = new JSONObject();
        CommonUtils.putStringToJson(jsonDataService, "Content", jsonContent);
        return jsonDataService;
    }

    private class UploadOrderTask extends RunAsyncTask<Void, String> {
        private final String myEmail;
        /**
         * Set on each path where doInBackground gives up before a reply; onPostExecute shows it
         * when the result is null.
         */
        private String myFailureText;

        UploadOrderTask(Context ctx, String email) {
            super(ctx, "Uploading order...");
            myEmail = email;
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject jsonDataService;
            try {
                // A read failure gets its own message, apart from a network failure.
                jsonDataService = getUploadOrderDetails(myEmail);
            } catch (Exception e) {
                e.printStackTrace();
                myFailureText = "1813 - Error : The order could not be read.";
                return null;
            }
            try {
                // The service path is appended directly to the photodudeURL string resource, so
                // that resource supplies the trailing separator.
                HttpPost httpPost = new HttpPost(getString(R.string.photodudeURL)
                        + "OrderInt.svc/OrderSolutionIntimation");
                StringEntity s = new StringEntity(jsonDataService.toString(), "UTF-8");
                s.setContentType("application/json");
                httpPost.setEntity(s);
                httpPost.addHeader("accept", "application/json");
                HttpResponse response = new DefaultHttpClient().execute(httpPost);
                // Any HTTP status is accepted here; only the body is returned and judged in
                // onPostExecute.
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                myFailureText = "1814 - Error : Could not connect to the server. Please try again.";
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Starts as the failure text, which stands when no reply came back.
            String errorText = myFailureText;
            if (result != null) {
                try {
                    // The reply must hold Head.ErrorText; a body without it, or not JSON, yields
                    // the 1815 message instead.
                    errorText = new JSONObject(result).getJSONObject("Head").getString("ErrorText");
                } catch (Exception e) {
                    errorText = "1815 - Error : The server reply could not be read.";
                }
                // Compared ignoring case, so "SUCCESS" also counts; any other text, such as a
                // server error message, becomes the toast and the files stay.
                if (errorText.equalsIgnoreCase("Success")) {
                    // A plain file has no children to list, so only deleteItself takes effect; a
                    // file already gone is skipped.
                    CommonUtils.DeleteRecursiveFolder(
                            new File(comUtils.myDestZipPath, myPendingOrderNumber + ".zip"), true, true);
                    // Removing the .complete file drops the order from
                    // getPendingOrderItemforStatusArrayList, which lists only .complete files.
                    CommonUtils.DeleteRecursiveFolder(
                            new File(comUtils.myDestZipPath, myPendingOrderNumber + ".complete"), true, true);
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
            }
            Toast.makeText(PendingOrderSignInActivity.this, errorText, Toast.LENGTH_LONG).show();
        }
    }
}
