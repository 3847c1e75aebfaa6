/*
 * Base for gateways that download an export list as XML and parse it into a model type. Subclasses
 * supply the query through getUrl and the cache decision through getCacheResult, and
 * export(String...) calls both on every run. The defaults are an empty URL and no cache control.
 * get goes straight to export, so an override of get can capture its arguments before the URL is
 * built. The application context must be the Quavovel application, because getQuavovelContext
 * casts it.
 */
package com.raltalix.quavovel.gateways;

import android.content.Context;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.XmlParseUtil;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.services.CacheControlService;
import com.raltalix.quavovel.synchro.IoUtils;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Gateway<T> {
    private Context applicationContext;
    /**
     * The model class that export(String...) passes to XmlParseUtil.parseList.
     */
    private Class<T> type;

    Gateway(Context applicationContext, Class<T> type) {
        // Holds only the application context, so a passed Activity is not retained.
        // getQuavovelContext relies on it being a Quavovel.
        this.applicationContext = applicationContext.getApplicationContext();
        this.type = type;
    }

    protected String getCookie() {
        return Utility.loadUserPreference(applicationContext, "AUTH_COOKIE");
    }

    public List<T> get(String... args) throws Exception {
        return export(args);
    }

    /**
     * Declares its own type parameter T, independent of the gateway's, and builds the URL from the
     * given parameters instead of from getUrl. Unlike export(String...), it does no network check
     * first.
     */
    public <T> List<T> export(Class<T> type, Map<String, String> params, CacheControl cacheControl) throws Exception {
        String url = buildExportUrl(getQuavovelContext(), getQuavovelContext().getConfigConstants().RELEASE_PARSER_ENGINE, type.getSimpleName(), params);
        byte[] file = null;
        // When the cache control allows the cache, the bytes come from IoUtils.getFile, and the
        // cache control is then passed to CacheControlService.aggiornaCache. Otherwise the bytes
        // come from IoUtils.getFileNoCache.
        if (cacheControl!=null && cacheControl.isUseCache()) {
            file = IoUtils.getFile(getQuavovelContext(), url);
            getQuavovelContext().getService(CacheControlService.class).aggiornaCache(cacheControl);
        }
        else
            file = IoUtils.getFileNoCache(getQuavovelContext(), url);
        ByteArrayInputStream stream = new ByteArrayInputStream(file);

        return XmlParseUtil.parseList(type, stream);
    }

    /**
     * The arguments are not read here; subclasses take what they need in get before calling it.
     */
    public List<T> export(String... args) throws Exception {
        if (!IoUtils.isNetworkConnected(getQuavovelContext()))
            throw new Exception(applicationContext.getString(R.string.download_error));

        // getUrl is evaluated only in the branch that runs, after the cache result is known.
        CacheControl cacheControl = getCacheResult();

        byte[] file = null;
        if (cacheControl != null && cacheControl.isUseCache()) {
            file = IoUtils.getFile(getQuavovelContext(), getUrl());
            getQuavovelContext().getService(CacheControlService.class).aggiornaCache(cacheControl);
        }
        else
            file = IoUtils.getFileNoCache(getQuavovelContext(), getUrl());
        ByteArrayInputStream stream = new ByteArrayInputStream(file);

        return XmlParseUtil.parseList(type, stream);
    }

    /**
     * Builds the query the same way as the export helper class, but with string values. Extras
     * replace fixed keys with the same name, and the pairs are joined with & in HashMap order. For
     * example, Tipo=EvtUser plus an extra Id=5 yields Export.ashx? followed by all six pairs, with
     * no trailing &.
     */
    protected static String buildExportUrl(Quavovel quavovelContext, int releaseParserEngine, String tipo, Map<String, String> extraParams) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("TypeDevice", "Android");
        parameters.put("ReleaseParserEngine", String.valueOf(releaseParserEngine));
        parameters.put("IdEvento", String.valueOf(quavovelContext.getApplicationData().ID_EVENTO()));
        parameters.put("Lingua", quavovelContext.getApplicationData().LINGUA);
        parameters.put("Tipo", tipo);
        if (extraParams != null)
            parameters.putAll(extraParams);

        String params = "";
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            String row = entry.getKey() + "=" + entry.getValue();
            params += row + "&";
        }

        params = params.substring(0, params.length() - 1);

        return ApplicationData_V2.BASE_URL + "Export.ashx?" + params;
    }

    protected Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Throws ClassCastException if the application context is not a Quavovel.
     */
    protected Quavovel getQuavovelContext() {
        return (Quavovel)getApplicationContext();
    }

    protected ApplicationData_V2 getApplicationData() {
        return getQuavovelContext().getApplicationData();
    }

    protected CacheControl getCacheResult() throws Exception {
        return null;
    }

    protected String getUrl() {
        return "";
    }
}
