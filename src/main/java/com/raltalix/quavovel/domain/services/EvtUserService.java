/*
 * Handles the signed-in user: login, lookup by id, the chat switch, profile save and download of
 * the user list. Login and save write the user's credentials, id and full record into the shared
 * application data. enableChat later reads and updates that record, so it has no user to change
 * until a login or save has run. Each blocking method has a variant that runs it on a new thread.
 * The TaskCompleteHandler variants always end with notifyComplete; the AsyncCallback variants
 * report either the result or the error.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.garvezo.pushnotifications.dto.PushParams;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.gateways.EvtUserGateway;
import com.raltalix.quavovel.gateways.ExportGateway;
import com.raltalix.quavovel.gateways.MediolanumGateway;
import com.raltalix.quavovel.repositories.EvtUserRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class EvtUserService extends DomainService<EvtUser> {
    public EvtUserService(Context context) {
        super(EvtUser.class, context);
    }

    /**
     * Requires a connection; the user returned by the gateway is used directly for groups, id,
     * dates and push settings.
     */
    public EvtUser login(final String usr, final String pwd, final String udid, final boolean saveGroups) throws Exception {
        IoUtils.checkInternetConnection(getApplicationContext());

        EvtUser evtUser = EvtUserGateway.instance(getApplicationContext()).login(usr, pwd, udid);

        // Application data is written before the push and statistics steps, so a failure in those
        // steps still leaves the user stored and marked as logged in.
        getQuavovelContext().getApplicationData().LOGGED = true;
        getQuavovelContext().getApplicationData().GROUPS(evtUser.getGroups(), saveGroups);
        getQuavovelContext().getApplicationData().USER(usr);
        getQuavovelContext().getApplicationData().PASSWORD(pwd);
        getQuavovelContext().getApplicationData().ID_USER(evtUser.getId());
        getQuavovelContext().getApplicationData().USER_SCAD_PWD(evtUser.getDataScadenzaPassword());
        getQuavovelContext().getApplicationData().USER_CESS(evtUser.getDataCessazioneUtente());
        getQuavovelContext().getApplicationData().USER_FULL(evtUser);

        // The push parameters always get the user id and channels. Channels are subscribed only
        // when a device id is stored and push is enabled; otherwise every channel is unsubscribed.
        PushParams pushParams = getQuavovelContext().getPushProvider().getPushParams();
        pushParams.setUserId(evtUser.getId());
        List<String> channels = Utility.buildPushChannel(getApplicationContext());
        pushParams.setPushChannels(channels);
        String deviceId = getQuavovelContext().getPrefHelper().pushClientDeviceId();
        if (!deviceId.isEmpty() && getQuavovelContext().getPrefHelper().pushEnabled())
            getQuavovelContext().getPushProvider().subscribeChannels(deviceId, channels);
        else
            getQuavovelContext().getPushProvider().unsubscribeAllChannels();

        // Records a login statistic with zero ids and UNKNOWN as the second type.
        Statistica stat = new Statistica(getQuavovelContext(), 0, StatsManager.StatsType.USERLOGIN, 0, StatsManager.StatsType.UNKNOWN);
        StatsManager.getInstance().addStats(stat);

        // The extra steps run only for event id 453; any failure in them is ignored, so login
        // still returns the user.
        if (getQuavovelContext().getApplicationData().ID_EVENTO() == 453) {
            try {
                MediolanumGateway.traceRegistration(getQuavovelContext(), getApplicationData().ID_EVENTO(), pwd);

                MediolanumWowButtonService mwbs = MediolanumWowButtonService.instance(getApplicationContext());
                mwbs.checkForMediaDownload();
                mwbs.updateWowTimestamp();
            } catch (Exception ex) {
            }
        }

        return evtUser;
    }

    /**
     * The handler gets notifySuccess or notifyError, then notifyComplete in every case.
     */
    public void login(final String usr, final String pwd, final String udid, final boolean saveGroups, final TaskCompleteHandler<EvtUser> handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EvtUser evtUser = login(usr, pwd, udid, saveGroups);
                    handler.notifySuccess(evtUser);
                } catch (Exception ex) {
                    handler.notifyError(ex);
                } finally {
                    handler.notifyComplete();
                }
            }
        }).start();
    }

    /**
     * Fetches the user by id online, stores and saves the result list in the repository before
     * calling back, then passes the first item or null for an empty result.
     */
    public void find(final long evtUserId, final AsyncCallback<EvtUser> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<EvtUser> lst = EvtUserGateway.instance(getApplicationContext()).get(String.valueOf(evtUserId));
                    EvtUserRepository.instance(getQuavovelContext()).setData(lst);
                    EvtUserRepository.instance(getQuavovelContext()).save();

                    if (lst == null || lst.isEmpty())
                        callback.notifyComplete(null);
                    else
                        callback.notifyComplete(lst.get(0));
                } catch (Exception ex) {
                    callback.notifyError(ex);
                }
            }
        }).start();
    }

    /**
     * Throws with the download_error text when offline. With no stored full user it changes
     * nothing but still returns true.
     */
    public boolean enableChat(boolean enabled) throws Exception {
        if (!IoUtils.isNetworkConnected(getApplicationContext()))
            throw new Exception(getApplicationContext().getString(R.string.download_error));

        EvtUser evtUser = getQuavovelContext().getApplicationData().USER_FULL();
        if (evtUser != null) {
            // The server status is set first; the local copy changes only if that call does not
            // throw.
            getQuavovelContext().getPushProvider().setChatStatus(evtUser.getId(), enabled);
            evtUser.setChat(enabled);
            getQuavovelContext().getApplicationData().USER_FULL(evtUser);
        }

        return true;
    }

    public void enableChat(final boolean enabled, final AsyncCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    enableChat(enabled);
                    // Passes back the requested state, not a value read from the server.
                    callback.notifyComplete(enabled);
                } catch (Exception ex) {
                    callback.notifyError(ex);
                }
            }
        }).start();
    }

    public void save(final EvtUser evtUser, final TaskCompleteHandler<EvtUser> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EvtUser resUser = save(evtUser);
                    callback.notifySuccess(resUser);
                } catch (Exception ex) {
                    callback.notifyError(ex);
                } finally {
                    callback.notifyComplete();
                }
            }
        }).start();
    }

    /**
     * Sends the profile with the auth cookie through a synchronous call and turns the response
     * into either an updated user or an exception.
     */
    public EvtUser save(EvtUser evtUser) throws Exception {
        String authCookie = getQuavovelContext().getPrefHelper().authCookie();

        EvtUser resUser;
        Response<ServiceResponse<EvtUser>> res = ServiceFactory.getServiceForUserSave().saveUser(authCookie, evtUser).execute();
        ServiceResponse<EvtUser> sRes = res.body();
        // An error starting with INSECURE PASSWORD, in any case, is split on ';'. The first part
        // is skipped and each remaining part is a key=value rule. For example 'INSECURE
        // PASSWORD;minl=8;punct=1' gives the insecure_password text plus the minl text with ' 8',
        // then the punct text. Unknown keys, and flags other than 1, add nothing.
        if (sRes.result == null && sRes.error.toUpperCase().startsWith("INSECURE PASSWORD")) {
            String[] splitRes = sRes.error.split(";");
            String outError = getQuavovelContext().getString(R.string.insecure_password);
            for (int i = 1; i < splitRes.length; i++) {
                String[] splitEl = splitRes[i].split("=");
                if (splitEl[0].equalsIgnoreCase("minl"))
                    outError = outError + getQuavovelContext().getString(R.string.minl) + " " + splitEl[1];
                else if (splitEl[0].equalsIgnoreCase("punct") && splitEl[1].equalsIgnoreCase("1"))
                    outError = outError + getQuavovelContext().getString(R.string.punct);
                else if (splitEl[0].equalsIgnoreCase("lowerupper") && splitEl[1].equalsIgnoreCase("1"))
                    outError = outError + getQuavovelContext().getString(R.string.lowerupper);
                else if (splitEl[0].equalsIgnoreCase("lettersnumbers") && splitEl[1].equalsIgnoreCase("1"))
                    outError = outError + getQuavovelContext().getString(R.string.lettersnumbers);
                else if (splitEl[0].equalsIgnoreCase("noweak") && splitEl[1].equalsIgnoreCase("1"))
                    outError = outError + getQuavovelContext().getString(R.string.noweak);
            }
            throw new Exception(outError);
        } else {
            // On success the stored full user keeps its other fields and takes only login,
            // password, name, company, role, email and social links from the server. With no
            // stored user, the server result is stored as is.
            if (sRes.result != null) {
                resUser = getQuavovelContext().getApplicationData().USER_FULL();
                if (resUser != null) {
                    resUser.setUser(sRes.result.getUser());
                    resUser.setPass(sRes.result.getPass());
                    resUser.setNome(sRes.result.getNome());
                    resUser.setCognome(sRes.result.getCognome());
                    resUser.setAzienda(sRes.result.getAzienda());
                    resUser.setRuolo(sRes.result.getRuolo());
                    resUser.setEmail(sRes.result.getEmail());
                    resUser.setInstagram(sRes.result.getInstagram());
                    resUser.setTwitter(sRes.result.getTwitter());
                    resUser.setLinkedin(sRes.result.getLinkedin());
                    resUser.setFacebook(sRes.result.getFacebook());
                } else
                    resUser = sRes.result;
                // Credentials and id come from the server result, so a changed login or password
                // replaces the stored one.
                getQuavovelContext().getApplicationData().LOGGED = true;
                getQuavovelContext().getApplicationData().USER(sRes.result.getUser());
                getQuavovelContext().getApplicationData().PASSWORD(sRes.result.getPass());
                getQuavovelContext().getApplicationData().ID_USER(sRes.result.getId());
                getQuavovelContext().getApplicationData().USER_FULL(resUser);
            } else
                throw new Exception(sRes.error);
        }

        // Returns the raw server result, not the merged resUser. Any other server error is thrown
        // with the server's text.
        return sRes.result;
    }

    /**
     * Online, exports all users with the auth cookie as the Cookie header and replaces the
     * repository contents; offline, loads the saved repository.
     */
    public static void download(Context ctx) throws Exception {
        EvtUserRepository evtUserRepository = EvtUserRepository.instance(((Quavovel) ctx.getApplicationContext()));

        if (IoUtils.isNetworkConnected(ctx)) {
            String authCookie = ((Quavovel) ctx.getApplicationContext()).getPrefHelper().authCookie();

            Map<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Cookie", authCookie);

            List<EvtUser> lst = ExportGateway.export(((Quavovel) ctx.getApplicationContext()), EvtUser.class, httpHeaders, null);

            // Clearing before setting the new list keeps users absent from this export out of the
            // repository.
            evtUserRepository.clear();
            evtUserRepository.setData(lst);
            evtUserRepository.save();
        } else {
            evtUserRepository.load();
        }
    }
}
