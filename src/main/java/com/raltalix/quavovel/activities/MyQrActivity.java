/*
 * Shows the user's QR code, generated on a background task behind a progress dialog, together with
 * the user's full name, company and role in black text on a white background. Labels with no value
 * are hidden, and all three are hidden when there is no user. The task and its dialog are kept in
 * fields so onDestroy can cancel the one and close the other.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.EvtUser;

public class MyQrActivity extends DeaActivity{

	/**
	 * Held so onDestroy can cancel the QR task.
	 */
	private AsyncTask<Void, Void, Bitmap> qrTask;
	/**
	 * The task's dialog, kept so onDestroy can close it if the activity ends while it is still
	 * showing.
	 */
	private ProgressDialog qrProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_myqr);
		
		//find labels
		TextView tvTitoloList=(TextView)findViewById(R.id.tvTitoloList);
        TextView tvFullName=(TextView)findViewById(R.id.tvFullName);
        TextView tvAzienda=(TextView)findViewById(R.id.tvAzienda);
        TextView tvRuolo=(TextView)findViewById(R.id.tvRuolo);
        
        //generate qr code bitmap
        AsyncTask<Void, Void, Bitmap> loadBitmap=new AsyncTask<Void, Void, Bitmap>() {

        	private ProgressDialog progress;
    		@Override
    		protected void onPreExecute() {
    			progress=ProgressDialog.show(MyQrActivity.this, MyQrActivity.this.getString(R.string.app_name), MyQrActivity.this.getString(R.string.please_wait));
    			qrProgress=progress;
    		}
			
			@Override
			protected Bitmap doInBackground(Void... params) {
				return Utility.generateMyQrCode(MyQrActivity.this);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// onPostExecute runs only if the task was not cancelled, so after onDestroy the
				// image is never set and the dialog is closed there instead.
				progress.dismiss();
				ImageView ivQrCode=(ImageView)MyQrActivity.this.findViewById(R.id.ivQrCode);
				ivQrCode.setImageBitmap(result);

			}
		};
		loadBitmap.execute();
		qrTask=loadBitmap;
        
        
		//fill labels
		EvtUser user=getApplicationData().USER_FULL();
        if (user != null) {
            // Each label is shown only for a non-empty value.
            if (user.getFullName()!=null && !user.getFullName().isEmpty())
            	tvFullName.setText(user.getFullName());
            else
            	tvFullName.setVisibility(View.GONE);
            if (user.getAzienda()!=null && !user.getAzienda().isEmpty())
            	tvAzienda.setText(user.getAzienda());
            else
            	tvAzienda.setVisibility(View.GONE);
            if (user.getRuolo()!=null && !user.getRuolo().isEmpty())
            	tvRuolo.setText(user.getRuolo());
            else
            	tvRuolo.setVisibility(View.GONE);
        } else {
        	tvFullName.setVisibility(View.GONE);
        	tvAzienda.setVisibility(View.GONE);
        	tvRuolo.setVisibility(View.GONE);
        }
        //change color
    	Window window=getWindow();
    	// Fixed white background and black text, not taken from the theme settings.
    	window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        tvTitoloList.setTextColor(Color.BLACK);
        tvFullName.setTextColor(Color.BLACK);
        tvAzienda.setTextColor(Color.BLACK);
        tvRuolo.setTextColor(Color.BLACK);
	}

	@Override
	protected void onDestroy() {
		// cancel(false) does not interrupt a generation already running; it only keeps
		// onPostExecute from being called.
		if (qrTask != null)
			qrTask.cancel(false);
		if (qrProgress != null && qrProgress.isShowing())
			qrProgress.dismiss();
		super.onDestroy();
	}

	@Override
	protected String getEventBackgroundUrl() {
		return null;
	}

}
