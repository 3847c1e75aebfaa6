/*
 * Downloads an export list for a model class and parses the XML reply into objects of that class.
 * export builds the query URL from fixed device and event parameters plus the caller's extras, and
 * adds any headers. It then runs the request synchronously on the shared OkHttp client and hands
 * the body stream to XmlParseUtil.parseList.
 */
package com.raltalix.quavovel.gateways;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.XmlParseUtil;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.services.ServiceFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ExportGateway {

    /**
     * Extras are added last, so an extra with the same key as a fixed parameter replaces it.
     * Values are joined through their string form as key=value&, and the final & is cut off. The
     * five fixed entries mean the string is never empty when substring runs. HashMap gives no
     * fixed order to the parameters.
     */
    private static String buildExportUrl(Quavovel quavovelContext, int releaseParserEngine, String tipo, Map<String, Object> extraParams) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("TypeDevice", "Android");
        parameters.put("ReleaseParserEngine", releaseParserEngine);
        parameters.put("IdEvento", quavovelContext.getApplicationData().ID_EVENTO());
        parameters.put("Lingua", quavovelContext.getApplicationData().LINGUA);
        parameters.put("Tipo", tipo);
        if (extraParams != null)
            parameters.putAll(extraParams);

        String params = "";
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            String row = entry.getKey() + "=" + entry.getValue();
            params += row + "&";
        }

        params = params.substring(0, params.length() - 1);

        return ApplicationData_V2.BASE_URL + "Export.ashx?" + params;
    }

    public static <T> List<T> export(Quavovel quavovelContext, Class<T> type, Map<String, String> headers, Map<String, Object> extraParams) throws Exception {
        // The class's simple name becomes the Tipo parameter: EvtUser.class gives Tipo=EvtUser.
        String url = buildExportUrl(quavovelContext, quavovelContext.getConfigConstants().RELEASE_PARSER_ENGINE, type.getSimpleName(), extraParams);
        OkHttpClient client = ServiceFactory.getHttpClient();
        Request.Builder requestbuilder = new Request.Builder().url(url);
        if (headers != null)
            for (Map.Entry<String, String> entry : headers.entrySet())
                requestbuilder.addHeader(entry.getKey(), entry.getValue());
        Request request = requestbuilder.build();
        Response actualResponse = client.newCall(request).execute();

        return XmlParseUtil.parseList(type, actualResponse.body().byteStream());
    }

}
