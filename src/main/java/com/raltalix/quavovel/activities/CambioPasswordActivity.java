/*
 * Lets a signed-in user change their password through three text fields, each of which can toggle
 * between masked and plain text. cambioPassword first checks that the new and confirm values match
 * on the device, then runs ContentDownloader.changePassword on an AsyncTask and reads the JSON
 * reply on the UI thread. An error reply is turned into a localized alert, and an
 * insecure-password reply becomes a list of the rules the password failed. A success reply stores
 * the new password and the expiry date, then opens the activity named by the "clazz" extra, or
 * SplashActivity if that fails. The user id passed to the server comes from the "idUser" extra,
 * which onCreate reads.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.synchro.ContentDownloader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CambioPasswordActivity extends DeaActivity {

	private EditText etOldPassword, etNewPassword, etConfirmPassword;
	private Button btnLogin,btnCancel;

	private long mIdUser;

	/**
	 * Toggles the field between plain and masked text: a field currently shown with
	 * SingleLineTransformationMethod gets masked, and any other transformation, including the
	 * masked one, switches to plain single-line text.
	 */
	private void showPassword(EditText et) {

		if (et.getTransformationMethod() instanceof SingleLineTransformationMethod) {
			et.setTransformationMethod(PasswordTransformationMethod.getInstance());

		} else {
			et.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_cambio_password);

		// Defaults to 0 when the extra is absent, and the value is sent unchanged to
		// changePassword.
		mIdUser = getIntent().getLongExtra("idUser", 0);

		etOldPassword = (EditText) findViewById(R.id.etOldPassword);
		etNewPassword = (EditText) findViewById(R.id.etNewPassword);
		etConfirmPassword = (EditText) findViewById(R.id.etConfermaPassword);

		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		View root = findViewById(android.R.id.content).getRootView();
		Utility.setAppFont((ViewGroup) root, this);

		// The same button Drawable instance is set on both buttons, and the same cell Drawable on
		// all three fields.
		Drawable buttons = ThemeSettings.Buttons.getBackgroundDrawable(getQuavovelContext());
		Drawable cell = ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext());

		btnLogin.setBackground(buttons);
		btnCancel.setBackground(buttons);

		etOldPassword.setBackground(cell);
		etNewPassword.setBackground(cell);
		etConfirmPassword.setBackground(cell);

		btnLogin.setTextColor(ThemeSettings.Buttons.textColor(getQuavovelContext()));
		btnCancel.setTextColor(ThemeSettings.Buttons.textColor(getQuavovelContext()));

		etOldPassword.setTextColor(ThemeSettings.Cell.textColor(getQuavovelContext()));
		etNewPassword.setTextColor(ThemeSettings.Cell.textColor(getQuavovelContext()));
		etConfirmPassword.setTextColor(ThemeSettings.Cell.textColor(getQuavovelContext()));

		// When the event id is 353 the cancel button is hidden, so the user can only leave through
		// a successful change or the system back key.
		if (this.getApplicationData().ID_EVENTO() == 353L)
			findViewById(R.id.btnCancel).setVisibility(View.GONE);

	}

	/**
	 * The match check is exact and case-sensitive, so "abc" and "ABC" are rejected, while two
	 * empty fields pass; the old password is not checked here.
	 */
	public void cambioPassword(View v) {

		final String oldP = etOldPassword.getText().toString();
		final String newP = etNewPassword.getText().toString();
		String conf = etConfirmPassword.getText().toString();

		if (!newP.equals(conf)) {
			Utility.showToast(this, getString(R.string.password_no_match));
			return;
		}

		// onPreExecute and onPostExecute run on the UI thread, around the network call in
		// doInBackground; oldP and newP are final so the task can capture them.
		new AsyncTask<Void, Void, Object>() {

			private ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				progress = ProgressDialog.show(CambioPasswordActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
			}

			@Override
			protected Object doInBackground(Void... params) {
				return ContentDownloader.changePassword(getQuavovelContext(), mIdUser, oldP, newP);
			}

			@Override
			protected void onPostExecute(Object object) {

				progress.dismiss();

				// A null reply from changePassword is treated as a download or connection failure.
				if (object == null) {
					String download = CambioPasswordActivity.this.getString(R.string.download_error);
					Utility.showToast(CambioPasswordActivity.this, download);
				} else {

					try {
						JSONObject obj = new JSONObject(object.toString());
						// On Android, getString returns the text "null" for a JSON null value, and
						// it throws JSONException when the key is missing; the empty catch below
						// then shows nothing.
						String error = obj.getString("error");

						// An error counts only when it is non-empty and not the literal "null";
						// otherwise the reply is handled as a success.
						if (error != null && !error.isEmpty() && !error.equalsIgnoreCase("null")) {

							if (error.equalsIgnoreCase("USER NOT FOUND")) {
								error = CambioPasswordActivity.this.getString(R.string._003);
							} else {
								if (error.equalsIgnoreCase("USER NOT FOUND"))
									error = CambioPasswordActivity.this.getString(R.string.password_must_be_different);
								else if (error.toUpperCase().startsWith("INSECURE PASSWORD")) {

									// Example reply "INSECURE PASSWORD;minl=8;punct=1;noweak=0":
									// chunk 0 is skipped, minl appends the minl text plus " 8",
									// punct appends its text, noweak=0 adds nothing, and unknown
									// keys are ignored.
									String[] chunks = error.split(";");
									error = CambioPasswordActivity.this.getString(R.string.insecure_password);
									for (int i = 1; i < chunks.length; i++) {

										String[] fields = chunks[i].split("=");
										if (fields[0].equalsIgnoreCase("minl")) {
											error += CambioPasswordActivity.this.getString(R.string.minl) + " " + fields[1];
										} else if (fields[0].equalsIgnoreCase("punct")) {
											if (fields[1].equalsIgnoreCase("1"))
												error += CambioPasswordActivity.this.getString(R.string.punct);
										} else if (fields[0].equalsIgnoreCase("lowerupper")) {
											if (fields[1].equalsIgnoreCase("1"))
												error += CambioPasswordActivity.this.getString(R.string.lowerupper);
										} else if (fields[0].equalsIgnoreCase("lettersnumbers")) {
											if (fields[1].equalsIgnoreCase("1"))
												error += CambioPasswordActivity.this.getString(R.string.lettersnumbers);
										} else if (fields[0].equalsIgnoreCase("noweak")) {
											if (fields[1].equalsIgnoreCase("1"))
												error += CambioPasswordActivity.this.getString(R.string.noweak);
										}
									}
								}
							}
							// Any error text that matches no known case is shown word for word.
							Utility.showAlert(CambioPasswordActivity.this, error);
						} else {

							// A reply without "result" leaves the screen open with no message.
							if (obj.has("result")) {

								// The new password is stored before the result is parsed, so it
								// stays saved even if the date parse below fails.
								CambioPasswordActivity.this.getApplicationData().PASSWORD(newP);

								obj = obj.getJSONObject("result");

								if (obj.has("DataScadenzaPassword")) {
									// If the expiry date is missing or fails to parse, no
									// navigation happens and the screen stays open.
									SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");
									try {
										Date dataS = df.parse(obj.getString("DataScadenzaPassword"));
										CambioPasswordActivity.this.getApplicationData().USER_SCAD_PWD(dataS);

										Intent goalActivity = getIntent();
										try {
											// A missing "clazz" extra or an unknown class name
											// makes this throw; the Throwable catch then opens
											// SplashActivity instead.
											Intent i = new Intent(CambioPasswordActivity.this, Class.forName(goalActivity.getStringExtra("clazz")));
											try {
												// Every extra is copied with its own type.
												Bundle bundle = CambioPasswordActivity.this.getIntent().getExtras();
												// Passing the whole extras bundle forwards idUser,
												// clazz and any other caller extras to the target.
												i.putExtras(bundle);
											} catch (Exception ex) {
											}
											CambioPasswordActivity.this.startActivity(i);
										} catch (Throwable t) {
											Intent i = new Intent(CambioPasswordActivity.this, SplashActivity.class);
											// NEW_TASK together with CLEAR_TASK clears the back
											// stack, so the splash screen becomes the only
											// activity.
											i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
											CambioPasswordActivity.this.startActivity(i);
										}

									} catch (ParseException e) {
										e.printStackTrace();
									}
								}
							}
						}
					} catch (JSONException e) {
					}
				}
			}
		}.execute();
	}

	/**
	 * These handlers look the field up by id again; it is the same view held in the matching
	 * field.
	 */
	public void showOldPassword(View v) {
		EditText et = (EditText) findViewById(R.id.etOldPassword);
		showPassword(et);
	}

	public void showNewPassword(View v) {
		EditText et = (EditText) findViewById(R.id.etNewPassword);
		showPassword(et);
	}

	public void showConfirmPassword(View v) {
		EditText et = (EditText) findViewById(R.id.etConfermaPassword);
		showPassword(et);
	}

	/**
	 * Cancel behaves exactly like the back key.
	 */
	public void cancel(View v) {
		this.onBackPressed();
	}
}
