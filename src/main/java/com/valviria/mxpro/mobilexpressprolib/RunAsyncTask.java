/*
 * Abstract AsyncTask base that shows a non-cancelable, indeterminate progress dialog with the
 * given message while a subclass's background work runs. The dialog is built in the constructor,
 * shown in onPreExecute and dismissed in onPostExecute, so a subclass that overrides either hook
 * must call super.
 */
package com.valviria.mxpro.mobilexpressprolib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class RunAsyncTask<Params,Result> extends AsyncTask<Params,Integer,Result>{
	protected ProgressDialog progressDlg;
	protected  Context ctx;

	public RunAsyncTask(Context ctx,String info){
		this.ctx=ctx;
		
		// Built eagerly in the constructor, so the context must be able to show dialogs when
		// execute is called.
		progressDlg=new ProgressDialog(ctx, AlertDialog.THEME_HOLO_DARK);
		progressDlg.setMessage(info);
		progressDlg.setIndeterminate(true);
		progressDlg.setCancelable(false);
	}

	@Override
	protected void onPreExecute() {
		progressDlg.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Result result) {
		progressDlg.dismiss();
	}

}
