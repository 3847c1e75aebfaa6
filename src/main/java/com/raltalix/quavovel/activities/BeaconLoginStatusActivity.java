/*
 * Shows a user's check-in state for one check-in session, chosen by the launching intent, and lets
 * a detected beacon drive a check-in or check-out. onCreate fills the labels and builds a
 * BeaconsManager that watches the beacons of every active beacon session. onStart either asks
 * CheckInService for the last movement (when USE_NEW_CHECKIN is set) or reads the locally stored
 * beacon login flag, and then paints the status. A beacon hit stops scanning and asks for
 * confirmation; performCheckIn then records the movement through CheckInService or a legacy HTTP
 * endpoint. The checkInDone field is shared by all of these: it picks the wording, the direction
 * of the movement and the colour of the status bullet.
 */
package com.raltalix.quavovel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings.Buttons;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.application.services.BeaconsManager;
import com.raltalix.quavovel.application.services.BeaconsManager.BeaconList;
import com.raltalix.quavovel.application.services.BeaconsManager.OnBeaconDetected;
import com.raltalix.quavovel.domain.models.CarriedOutCheckIn;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.services.CheckInService;
import com.raltalix.quavovel.exceptions.InternetConnectionException;
import com.raltalix.quavovel.gateways.WebApiGateway;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.CustomCircledImageView;
import com.raltalix.quavovel.utils.PermissionsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconLoginStatusActivity extends DeaActivity {

	/**
	 * Session whose id matches the "idSessione" intent extra, or null when none matches; most
	 * methods below dereference it without checking.
	 */
	private SessioneCheckin sessione;
	/**
	 * Scanner built in onCreate; it is started from onStart, from the permission result and from
	 * handleMovementResponse, and stopped in onStop and on the first detection.
	 */
	private BeaconsManager beaconMan;
	private CustomCircledImageView ivStatus;
	private TextView tvStatus;
	private TextView tvCheckin;
	private TextView tvUsername;
    private TextView tvTag;
	private TextView tvFirstName;
	private TextView tvAdvise;
	private LinearLayout llBtnModifica;
	/**
	 * True while the user is checked in and not yet checked out; it decides whether a beacon hit
	 * offers check-in or check-out.
	 */
	private boolean checkInDone;
	private EvtUser evtUser;

    /**
     * Keeps the missing-photo prompt in showUserPicture to at most one appearance per activity
     * instance.
     */
    private boolean photoAlertShown = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_beaconloginstatus);
        ivStatus = (CustomCircledImageView) findViewById(R.id.ivStatus);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvCheckin = (TextView) findViewById(R.id.tvCheckin);
        tvUsername = (TextView) findViewById(R.id.tvUsername);
        tvTag = (TextView) findViewById(R.id.tvTagBeaconLoginStatus);
		tvFirstName = (TextView) findViewById(R.id.tvFirstName);
		tvAdvise = (TextView) findViewById(R.id.tv_advise);
		llBtnModifica = (LinearLayout) findViewById(R.id.ll_btn_modifica);
		
		// Full user record from application data; the header labels, the movement calls and the
		// post-message variable substitution all read from it.
		evtUser = getApplicationData().USER_FULL();

        sessione = findSession();
        tvUsername.setText(getString(R.string.user_beacon, evtUser.getUser()));
        if (sessione != null) {
            tvCheckin.setText(sessione.getNome());
        }
        if(evtUser != null) {
            if(!evtUser.getTag().trim().isEmpty()) {
                tvTag.setText(evtUser.getTag());
                tvTag.setVisibility(View.VISIBLE);
            } else {
                tvTag.setVisibility(View.GONE);
            }
            if(evtUser.getCognome().trim().isEmpty() && evtUser.getNome().trim().isEmpty()) {
                tvFirstName.setVisibility(View.GONE);
            } else {
                // Surname comes first, then given name; trim removes the gap when one part is
                // empty, so "" and "Anna" give "Anna" rather than " Anna".
                tvFirstName.setText((evtUser.getCognome() + " " + evtUser.getNome()).trim());
                tvFirstName.setVisibility(View.VISIBLE);
            }
        }

		// Only a first value from local storage; onStart recomputes it, and in the new flow
		// handleMovementResponse overwrites it with the server's state.
		checkInDone = sessione != null && getApplicationData().isBeaconLogged(sessione.getId());
		
		// The scan list holds the beacons of every active beacon session, not only the one shown,
		// so a beacon from any of them triggers the same dialog for this session.
		List<SessioneCheckin> sessioni = getApplicationData().getSessioniAttiveCheckinBeacon();
		BeaconList list = new BeaconList();
		for (SessioneCheckin s : sessioni) {
			// Each session adds its UUID, major and minor, with a fourth argument of 0.
			list.add(s.getBeaconsUuid(), s.getBeaconsMajor(), s.getBeaconsMinor(), 0);
		}
		beaconMan = new BeaconsManager(this, list);
		beaconMan.setOnBeaconDetected(new OnBeaconDetected() {
			
			@Override
			public void beaconDetected(BeaconList foundBeacons) {
				// Scanning stops before the confirmation is shown; it resumes only through
				// onStart, the permission result or a later movement response.
				beaconMan.stopService();
				
				onBeaconDetected();
			}
		});
		
		// Applies the app font to every view under the root view, so text set later keeps that
		// typeface.
		Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

		// Imposto il colore del testo come bianco
		tvStatus.setTextColor(Color.WHITE);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// findSession returns null when no session matches the intent id. onCreate skips the
		// session-dependent setup in that case, so this guard is reached.
		if (sessione == null) {
			// Se per qualche ragione non ho la sessione vado alla home
			goToHome();
		} else {
			// In the new flow the state comes from the server, and scanning is started only once
			// the response has been handled.
			if(getConfigConstants().USE_NEW_CHECKIN) {
				handleMonitorWithV2();
			} else {
				// Legacy flow: the state is the locally stored beacon login flag for this session.
				checkInDone = getApplicationData().isBeaconLogged(sessione.getId());

				// In the legacy flow scanning runs only while the user is not checked in.
				if (!checkInDone) {
					beaconMan.startService(false);
				}
				// The listener is never removed, so the status is repainted on every global layout
				// pass, using whatever checkInDone holds at that moment.
				ivStatus.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						if (checkInDone) {
							setCheckInDone();
						} else {
							setCheckInNotYetDone();
						}
					}
				});
			}
		}
	}

	/**
	 * Shows a modal progress dialog and asks the service for this user's last movement in this
	 * session. Success goes to handleMovementResponse, a connection failure shows its message and
	 * then returns home, and any other failure shows a mapped message. complete() dismisses the
	 * progress dialog in every case.
	 */
	private void handleMonitorWithV2() {
        CheckInService service = getQuavovelContext().getService(CheckInService.class);
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
        service.getLastMovement(sessione.getId(), evtUser.getId(), new TaskCompleteHandler<CarriedOutCheckIn>() {
            @Override
            protected void success(CarriedOutCheckIn arg) {
                handleMovementResponse(arg);
            }

            @Override
            protected void failure(Exception e) {
                if(e instanceof InternetConnectionException) {
					// Visualizzo messaggio di errore
					Utility.showAlert(BeaconLoginStatusActivity.this, getString(R.string.app_name), e.getMessage(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							goToHome();
						}
					});
				} else {
                    // Generic text, used only when the exception is not a WebApiError; a server
                    // message that none of the comparisons below recognises is shown exactly as
                    // the server sent it.
                    String message = getString(R.string._010);
                    if(e instanceof WebApiGateway.WebApiError) {
                        message = ((WebApiGateway.WebApiError) e).getErrorMessage();
                        // Known server messages are compared without regard to case and swapped
                        // for localized strings.
                        if("user not found".equalsIgnoreCase(message)) {
                            message = getString(R.string._003);
                        } else if("session not found".equalsIgnoreCase(message)) {
                            message = getString(R.string._004);
                        } else if("unauthorized user for the session".equalsIgnoreCase(message)) {
                            message = getString(R.string._005);
                        } else if("movement already registered".equalsIgnoreCase(message)) {
                            message = getString(R.string._006);
                        }
                    }
                    Utility.showAlert(BeaconLoginStatusActivity.this, message);
                }
            }

            @Override
            protected void complete() {
                progress.dismiss();
            }
        });
	}

    /**
     * Derives the state from the movement's dates; a null date and the year-one timestamp both
     * count as "no date". With no entry time the user is not checked in and scanning starts. With
     * an entry time and no exit time the user is checked in, and scanning restarts only if the
     * session allows check-out. With both times the user has checked out, checkInDone becomes
     * false and scanning restarts so that a new check-in can follow. For example, a dataIn set and
     * a dataOut equal to 0001-01-01T00:00:00 selects the second branch.
     */
    private void handleMovementResponse(CarriedOutCheckIn arg) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            // The sentinel is parsed with the same pattern and the device's default time zone, and
            // equals() on Date compares exact milliseconds.
            Date emptyDate = sdf.parse("0001-01-01T00:00:00");
            if(arg == null || arg.getDataIn() == null || arg.getDataIn().equals(emptyDate)) {
                checkInDone = false;
                setCheckInNotYetDone();
                beaconMan.startService(false);
            } else if(arg.getDataOut() == null || arg.getDataOut().equals(emptyDate)) {
                checkInDone = true;
                setCheckInDone();
                if(sessione.isCanCheckOut()) {
                    beaconMan.startService(false);
                }
            } else {
                checkInDone = false;
                setCheckOutDone();
                beaconMan.startService(false);
            }
        } catch (ParseException e) {
            // do nothing
        }
    }

    /**
     * Chooses the check-out or check-in wording from checkInDone; the positive button, labelled to
     * match, runs performCheckIn. Cancel only closes the dialog, and scanning stays stopped.
     */
    private void onBeaconDetected() {
		String message;
		int idTitle;
		
		if (checkInDone) {
			message = getString(R.string.beacon_checkout, getApplicationData().USER(), sessione.getNome());
			idTitle = R.string.checkout;
		} else {
			// The check-in text also names the event, followed by the user and the session name.
			message = getString(R.string.beacon_checkin, getApplicationData().evento().getDenominazione(), getApplicationData().USER(), sessione.getNome());
			idTitle = R.string.checkin;
		}
		
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton(idTitle, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						performCheckIn();
					}
				})
				.setNegativeButton(android.R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}

    /**
     * Records a movement in this session, either through CheckInService or, in the legacy flow,
     * through a GET request. Both paths show a progress dialog and end with an alert that reports
     * the outcome.
     */
    private void performCheckIn() {
        if(getConfigConstants().USE_NEW_CHECKIN) {
            // Captured before the call, because the success path updates checkInDone through
            // handleMovementResponse, while the failure titles need the direction that was
            // actually requested.
            final boolean isCheckIn = !checkInDone;
            CheckInService service = getQuavovelContext().getService(CheckInService.class);
            final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
            // The empty string is passed as the third argument, and the source is marked as
            // BEACON.
            service.setMovement(sessione.getId(), evtUser.getId(), "", CarriedOutCheckIn.Source.BEACON, isCheckIn, new TaskCompleteHandler<JsonElement>() {
                @Override
                protected void success(JsonElement arg) {

                    // The "Movement" object is turned back into text and parsed with the gateway's
                    // Gson into CarriedOutCheckIn; if the key is missing, an exception is thrown
                    // here.
                    String cOutString = arg.getAsJsonObject().get("Movement").getAsJsonObject().toString();

                    // Acquisizione del movimento
                    CarriedOutCheckIn cOut = WebApiGateway.gson().fromJson(cOutString, CarriedOutCheckIn.class);

                    // Runs before the alert text is built, so at this point checkInDone already
                    // holds the new state; when it is true below, a check-in has just been
                    // recorded.
                    handleMovementResponse(cOut);

                    // Parsing del messaggio
                    JsonObject obj = arg.getAsJsonObject();

                    String message = getString(R.string.user) + ": " + evtUser.getFullName();

                    // The session may arrive under an English or an Italian key; if neither is
                    // present the state is still updated, but no alert is shown.
                    JsonObject sessionObject = null;
                    if(obj.has("Session")) {
                        sessionObject = obj.get("Session").getAsJsonObject();
                    } else if(obj.has("Sessione")) {
                        sessionObject = obj.get("Sessione").getAsJsonObject();
                    } else {
                        return;
                    }

                    message += "\n" + getString(R.string.session) + ": " + sessionObject.get("Nome").getAsString();
                    String oversTitle;
                    if(checkInDone) {
                        oversTitle = getString(R.string.beacon_checkinok);

                        if (sessionObject.has("CheckinPostMessage")) {

                            JsonArray postMessages = null;
                            String pm = "";
                            // The post messages may come as a JSON array or as a string that holds
                            // a JSON array, and both forms end up as a JsonArray.
                            if(sessionObject.get("CheckinPostMessage").isJsonArray()) {
                                postMessages = sessionObject.get("CheckinPostMessage").getAsJsonArray();
                            } else {
                                postMessages = WebApiGateway.gson().fromJson(sessionObject.get("CheckinPostMessage").getAsString(), JsonArray.class);
                            }

                            // Takes the first entry whose Culture matches the app language,
                            // ignoring case. With LINGUA "it" and entries "en" and "IT", the "IT"
                            // entry is used.
                            for (int i = 0; i < postMessages.size(); i++) {
                                JsonObject message2 = postMessages.get(i).getAsJsonObject();
                                if(message2.has("Culture") && message2.get("Culture").getAsString().equalsIgnoreCase(getApplicationData().LINGUA)) {
                                    pm = Utility.replaceUserVars(getApplicationContext(), evtUser, message2.get("Valore").getAsString());
                                    break;
                                }
                            }

                            // If no culture matches, the first entry's Valore is used, so with
                            // only "en" and "de" entries the "en" text is shown.
                            if (pm.isEmpty() && postMessages.size() > 0) {
                                String val = postMessages.get(0).getAsJsonObject().get("Valore").getAsString();

                                pm = Utility.replaceUserVars(getApplicationContext(), evtUser, val);
                            }

                            if(!pm.isEmpty()) {
                                // Html.fromHtml turns the markup into plain text before it is
                                // appended under a blank line.
                                message += "\n\n" + Html.fromHtml(pm).toString();
                            }
                        }
                    } else {
                        // Same selection as for check-in, but reading CheckoutPostMessage.
                        oversTitle = getString(R.string.beacon_checkoutok);
                        if (sessionObject.has("CheckoutPostMessage")) {

                            JsonArray postMessages = null;
                            String pm = "";
                            if(sessionObject.get("CheckoutPostMessage").isJsonArray()) {
                                postMessages = sessionObject.get("CheckoutPostMessage").getAsJsonArray();
                            } else {
                                postMessages = WebApiGateway.gson().fromJson(sessionObject.get("CheckoutPostMessage").getAsString(), JsonArray.class);
                            }

                            for (int i = 0; i < postMessages.size(); i++) {
                                JsonObject message2 = postMessages.get(i).getAsJsonObject();
                                if(message2.has("Culture") && message2.get("Culture").getAsString().equalsIgnoreCase(getApplicationData().LINGUA)) {
                                    pm = Utility.replaceUserVars(getApplicationContext(), evtUser, message2.get("Valore").getAsString());
                                    break;
                                }
                            }

                            if (pm.isEmpty() && postMessages.size() > 0) {
                                String val = postMessages.get(0).getAsJsonObject().get("Valore").getAsString();

                                pm = Utility.replaceUserVars(getApplicationContext(), evtUser, val);
                            }

                            if(!pm.isEmpty()) {
                                message += "\n\n" + Html.fromHtml(pm).toString();
                            }
                        }
                    }

                    Utility.showAlert(BeaconLoginStatusActivity.this, oversTitle, message, null);
                }

                @Override
                protected void failure(Exception e) {

                    // The alert title follows the requested direction; the body defaults to the
                    // generic error text.
                    String errorTitle = getString(R.string._010);
                    String oversTitle;
                    if(isCheckIn) {
                        oversTitle = getString(R.string.beacon_checkinko);
                    } else {
                        oversTitle = getString(R.string.beacon_checkoutko);
                    }
                    if(e instanceof WebApiGateway.WebApiError) {
                        errorTitle = ((WebApiGateway.WebApiError) e).getErrorMessage();
                        if("user not found".equalsIgnoreCase(errorTitle)) {
                            errorTitle = getString(R.string._003);
                        } else if("session not found".equalsIgnoreCase(errorTitle)) {
                            errorTitle = getString(R.string._004);
                        } else if("unauthorized user for the session".equalsIgnoreCase(errorTitle)) {
                            errorTitle = getString(R.string._005);
                        } else if("movement already registered".equalsIgnoreCase(errorTitle)) {
                            errorTitle = getString(R.string._006);
                        } else if("movement not found".equalsIgnoreCase(errorTitle)) {
                            errorTitle = getString(R.string._007);
                        }
                    } else if(e instanceof InternetConnectionException) {
                        // Connection failures show the exception's own message.
                        errorTitle = e.getMessage();
                    }

                    Utility.showAlert(BeaconLoginStatusActivity.this, oversTitle, errorTitle, null);
                }

                @Override
                protected void complete() {
                    progress.dismiss();
                }
            });
        } else {
            // Legacy flow: a GET on the checkin handler with the event, user and session ids as
            // query parameters. Any exception in the background thread is printed and becomes a
            // null result.
            new AsyncTask<Void, Void, String>() {
                private ProgressDialog progress;

                @Override
                protected void onPreExecute() {
                    progress = Utility.showWaitDialog(BeaconLoginStatusActivity.this, true);
                }

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        String url = ApplicationData_V2.BASE_URL + "api/checkin/checkin.ashx?m=setMovimentoBeacon";
                        url += "&IdEvento=" + getApplicationData().ID_EVENTO();
                        url += "&idUser=" + getApplicationData().ID_USER();
                        url += "&idSessione=" + sessione.getId();

                        byte[] data = IoUtils.readRemoteFile(getQuavovelContext(), url);
                        // The bytes are decoded with the platform default charset.
                        return new String(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    progress.dismiss();

                    // A null or empty response shows the generic no-check-in alert. Success is
                    // recognised only by this exact text with one space after the colon, and any
                    // other response goes to the error branch.
                    if (result != null && result.length() != 0) {
                        //{"status": "ok"}
                        if (result.contains("\"status\": \"ok\"")) {
                            // Stores the login locally and reads the flag back, so checkInDone
                            // matches what the legacy onStart will later see.
                            getApplicationData().BEACONLOGIN(sessione.getId());
                            checkInDone = getApplicationData().isBeaconLogged(sessione.getId());
                            setCheckInDone();

                            String message = getString(R.string.user) + ": " + evtUser.getFullName();

                            // If the JSON cannot be parsed, the alert still appears, with only the
                            // user line and whatever was added before the failure.
                            try {
                                JSONObject obj = new JSONObject(result);

                                if (obj.has("result")) {

                                    JSONObject session = obj.getJSONObject("result");

                                    message += "\n" + getString(R.string.session) + ": " + session.getString("Nome");

                                    if (session.has("CheckinPostMessage")) {

                                        String pm = "";
                                        JSONArray postMessages = session.getJSONArray("CheckinPostMessage");
                                        for (int i = 0; i < postMessages.length(); i++) {
                                            JSONObject message2 = postMessages.getJSONObject(i);
                                            if(message2.has("Culture") && message2.getString("Culture").equalsIgnoreCase(getApplicationData().LINGUA)) {
                                                pm = Utility.replaceUserVars(getApplicationContext(), evtUser, message2.getString("Valore"));
                                                break;
                                            }
                                        }

                                        if (pm.isEmpty() && postMessages.length() > 0) {
                                            pm = Utility.replaceUserVars(getApplicationContext(), evtUser, postMessages.getJSONObject(0).getString("Valore"));
                                        }

                                        if(!pm.isEmpty()) {
                                            // In this flow the post message is appended as
                                            // received, without HTML conversion.
                                            message += "\n\n" + pm;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // do nothing
                            }

                            Utility.showAlert(BeaconLoginStatusActivity.this, message);
                        } else {
                            // Reads the "error" field and maps it through HomeActivity; any
                            // exception here, such as a missing field or invalid JSON, falls back
                            // to the generic no-check-in alert.
                            try {
                                JSONObject errorObj = new JSONObject(result);
                                String errorMessage = errorObj.getString("error");
                                errorMessage = HomeActivity.getStringByErrorMessage(BeaconLoginStatusActivity.this, errorMessage);

                                Utility.showAlert(BeaconLoginStatusActivity.this, errorMessage);
                            } catch (Exception e) {
                                Utility.showAlert(BeaconLoginStatusActivity.this, R.string.no_checkin);
                            }
                        }
                    } else {
                        Utility.showAlert(BeaconLoginStatusActivity.this, R.string.no_checkin);
                    }
                }
            }.execute();
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// After the beacon-permission request, scanning starts only if the permissions are now
		// granted, and the result is not passed to the superclass.
		if (requestCode == PermissionsUtils.REQUEST_CODE_FOR_PERMISSION_BEACON) {
			if (PermissionsUtils.checkForPermissionsBeacon(this)) {
				beaconMan.startService(false);
			}
			
			return;
		}
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Reads the session id from the intent, with 0 when the extra is absent, and returns the first
	 * check-in session with that id. It searches all check-in sessions, not only the active beacon
	 * ones.
	 */
	private SessioneCheckin findSession() {
		long id = getIntent().getLongExtra("idSessione", 0);
		
		List<SessioneCheckin> sessioni = getApplicationData().getSessioniCheckin();
		for (SessioneCheckin s : sessioni) {
			if (s.getId() == id) {
				return s;
			}
		}
		
		return null;
	}
	
	/**
	 * Paints the checked-out state in blue. When the session requires a user photo, the photo is
	 * shown with a blue border; otherwise the view is a plain blue disc with the check-out text.
	 */
	private void setCheckOutDone() {
		tvUsername.setVisibility(View.VISIBLE);
		
		if(sessione.isBeaconsRequiredUserPhoto()) {
			tvStatus.setVisibility(View.GONE);
			llBtnModifica.setVisibility(View.GONE);
			showUserPicture(Color.parseColor("#194fa2"));
		} else {
			ivStatus.setBitmap(null);
			ivStatus.setBorderWidth(0);
			ivStatus.setFillColor(Color.parseColor("#194fa2")); // "User" checked out
			tvStatus.setText(R.string.beacon_checkoutok);
			tvStatus.setVisibility(View.VISIBLE);
			llBtnModifica.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Paints the checked-in state in green, as either a green-bordered photo or a green disc with
	 * the check-in text.
	 */
	private void setCheckInDone() {
		tvUsername.setVisibility(View.VISIBLE);
		
		if(sessione.isBeaconsRequiredUserPhoto()) {
			tvStatus.setVisibility(View.GONE);
			llBtnModifica.setVisibility(View.GONE);
			showUserPicture(Color.parseColor("#a5c23a"));
		} else {
			ivStatus.setBitmap(null);
			ivStatus.setBorderWidth(0);
			ivStatus.setFillColor(Color.parseColor("#a5c23a")); // "User" checked in
			tvStatus.setText(R.string.beacon_checkinok);
			tvStatus.setVisibility(View.VISIBLE);
			llBtnModifica.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Paints the not-checked-in state in red. With the photo requirement, the change-photo button
	 * appears only while the count of check-ins done with a photo is 0.
	 */
	private void setCheckInNotYetDone() {
		if(sessione.isBeaconsRequiredUserPhoto()) {
			tvStatus.setVisibility(View.GONE);
			if (getApplicationData().countCheckInPerformedWithPhoto() == 0) {
				llBtnModifica.setVisibility(View.VISIBLE);
				// Imposto stile pulsante
				setButtonStyle();
			} else {
				llBtnModifica.setVisibility(View.GONE);
			}
			showUserPicture(Color.RED); // "User" not checked in
		} else {
			tvStatus.setVisibility(View.VISIBLE);
			llBtnModifica.setVisibility(View.GONE);
			ivStatus.setBitmap(null);
			ivStatus.setBorderWidth(0);
			ivStatus.setFillColor(Color.RED); // "User" not checked in
		}
	}

	// Imposta stile del pulsante
	private void setButtonStyle() {
			tvAdvise.setTextColor(Buttons.textColorDefault());
			tvAdvise.setBackgroundColor(Buttons.fillColorDefault(127));

			if (checkInDone || !sessione.isBeaconsRequiredUserPhoto()) {
				llBtnModifica.setVisibility(View.GONE);
			} else {
				Drawable normal = Buttons.getBackgroundDrawableDefault(getQuavovelContext());
				// setBackground exists only from API 16, so older devices use the deprecated
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					llBtnModifica.setBackground(normal);
				}else{
					llBtnModifica.setBackgroundDrawable(normal);
				}
				Utility.setViewGroupTextColor(llBtnModifica, Color.DKGRAY);
			}
	}
	
	/**
	 * Loads the check-in picture from its URL asynchronously. On success it draws the bitmap with
	 * a border in the given colour; failure and cancel leave the view unchanged. With an empty URL
	 * it offers once to take a photo: yes opens the camera and no returns home.
	 */
	private void showUserPicture(final int bulletFillColor) {
		String userPhoto = getApplicationData().USER_FULL().getCheckInPictureUrl();
		if(!userPhoto.isEmpty()) {
			ImageLoader.getInstance().loadImage(userPhoto, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,	FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Used as the border width, not as a radius: 30 dp converted to pixels, so a
					// density of 1.5 gives 45.
					int radius = Math.round(30 * Utility.getDensity(BeaconLoginStatusActivity.this));
					
					ivStatus.setBitmap(loadedImage);
					ivStatus.setBorderColor(bulletFillColor);
					ivStatus.setBorderWidth(radius);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
			});
		} else {
            if(!photoAlertShown) {
                String message = getString(R.string.alert_checkin_beacon_foto);
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                takePhotoAction(null);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                goToHome();
                            }
                        })
                        .show();
                // Set as soon as the dialog is shown, before any answer, so later repaints with an
                // empty URL do not show the prompt again.
                photoAlertShown = true;
            }
		}
	}
	
	private void goToHome() {
		Intent i = new Intent(this, HomeActivity.class);
		// NEW_TASK together with CLEAR_TASK empties the current task, so this screen is not left
		// in the back stack.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}
	
	/**
	 * The View parameter is not used, and this method is also called directly with null. The file
	 * name is built from the user id, and request code 1 is the code matched in onActivityResult.
	 */
	public void takePhotoAction(View view) {
			String fotoName = getApplicationData().ID_USER() + "_checkin_picture.jpg";
			startActivityForResult(new Intent(this, CameraCircleActivity.class).putExtra(CameraCircleActivity.SAVE_FILE_NAME, fotoName), 1);
	}
	
	@Override
	protected void onStop() {
		// Scanning stops whenever the screen is no longer visible; onStart starts it again
		// according to the current state.
		beaconMan.stopService();
		
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request 1 refreshes the picture, re-reading the URL from
		// USER_FULL, with green when checked in and red otherwise.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			showUserPicture(checkInDone ? Color.parseColor("#a5c23a") : Color.RED);
		}
	}
}
