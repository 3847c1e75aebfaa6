/*
 * Fetches user records through the shared export flow, and calls the authentication service to log
 * in and to save extra user data. get must receive the user id as its first argument: it stores
 * the id in idUser, and getUrl, which the base export calls later, reads it to build the query.
 * login and saveExtraDati run their Retrofit calls synchronously with execute, so they block the
 * calling thread until the service answers.
 */
package com.raltalix.quavovel.gateways;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserExtra;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class EvtUserGateway extends Gateway<EvtUser> {
    private String idUser;

    private EvtUserGateway(Context applicationContext) {
        super(applicationContext, EvtUser.class);
    }

    /**
     * idUser must be stored before delegating, because super.get leads to getUrl. With no
     * arguments, args[0] throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public List<EvtUser> get(String... args) throws Exception {
        this.idUser = args[0];
        return super.get(args);
    }

    /**
     * Returns the base result, which is null, so export always takes the getFileNoCache branch.
     */
    @Override
    protected CacheControl getCacheResult() throws Exception {
        return super.getCacheResult();
    }

    /**
     * Sends the stored auth cookie and the current event id along with the credentials and the
     * push token. If the service returns an error string, it becomes the message of the thrown
     * Exception; otherwise the returned user is passed back.
     */
    public EvtUser login(String user, String pass, String pushNotificationToken) throws Exception {
        String cookie = getCookie();
        Call<ServiceResponse<EvtUser>> call = ServiceFactory.getService().authenticateUser(cookie, getQuavovelContext().getApplicationData().ID_EVENTO(), user, pass, pushNotificationToken);
        ServiceResponse<EvtUser> response = call.execute().body();

        if (response.error != null)
            throw new Exception(response.error);

        EvtUser authUser = response.result;

        return authUser;
    }

    public boolean saveExtraDati(EvtUser authUser, List<EvtUserExtra> extras) throws Exception {
        LinkedTreeMap<String, Object> datiInfoMap = new LinkedTreeMap<String, Object>();
        datiInfoMap.put("IdEvento", getQuavovelContext().getApplicationData().ID_EVENTO());
        datiInfoMap.put("User", authUser.getUser());
        datiInfoMap.put("Pass", authUser.getPass());
        datiInfoMap.put("Id", authUser.getId());
        datiInfoMap.put("ExtraDati", extras);

        String cookie = Utility.loadUserPreference(getApplicationContext(), "AUTH_COOKIE");

        Call<ServiceResponse<EvtUser>> saveUserExtraCall = ServiceFactory.getService().saveUserExtra(cookie, datiInfoMap);
        Response<ServiceResponse<EvtUser>> response = saveUserExtraCall.execute();
        ServiceResponse serviceResponse = response.body();

        // fallback: save the whole user with the new extras attached
        if (serviceResponse != null && serviceResponse.error != null && serviceResponse.error.toLowerCase().contains("object reference not set to an instance of an object")) {
            // The fallback replaces the user's extras in place with the new list, so the caller's
            // authUser changes too. It then sends the whole user to saveUser, and that response
            // decides the result.
            authUser.extraDati().clear();
            for (EvtUserExtra extra: extras) {
                authUser.extraDati().add(extra);
            }
            Call<ServiceResponse<EvtUser>> saveUserCall = ServiceFactory.getService().saveUser(cookie, authUser);
            serviceResponse = saveUserCall.execute().body();
        }

        // True only when the final response exists and its status equals ok in any letter case. A
        // null body from either call gives false.
        return serviceResponse != null && "ok".equalsIgnoreCase(serviceResponse.status);
    }

    @Override
    protected String getUrl() {
        Map<String, String> extra = new HashMap<>();
        extra.put("Gruppo", getQuavovelContext().getApplicationData().GROUPS());
        extra.put("Id", idUser);
        // The query uses parser release 3, fixed here rather than taken from
        // RELEASE_PARSER_ENGINE, plus the group list and the user id stored by get.
        return buildExportUrl(getQuavovelContext(), 3, "EvtUser", extra);
    }

    /**
     * Each call makes a new gateway, so idUser is never shared between instances.
     */
    public static EvtUserGateway instance(Context applicationContext) {
        return new EvtUserGateway(applicationContext);
    }
}
