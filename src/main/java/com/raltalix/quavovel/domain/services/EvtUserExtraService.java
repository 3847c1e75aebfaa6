/*
 * Reads the logged-in user's extra profile fields, filtered by user id, and reads a single field
 * value by parameter key through a SQL join. The query parameters need a positive user id. find
 * prefers the online source and uses the local database when there is no network.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvtUserExtraService extends DomainService<EvtUserExtra> {

    public EvtUserExtraService(Context context) {
        super(EvtUserExtra.class, context);
    }

    @Override
    protected Map<String, Object> getQueryParams() throws Exception {
        // A user id of zero or below is rejected with an exception that has no message, so no
        // query parameters are built.
        if (getQuavovelContext().getApplicationData().ID_USER() <= 0)
            throw new Exception();

        Map<String, Object> qryParams = new HashMap<>();
        qryParams.put("IdEvtUser", getQuavovelContext().getApplicationData().ID_USER());

        return qryParams;
    }

    @Override
    public List<EvtUserExtra> find(Map<String, Object> qryParams) throws Exception {
        // When online, the cached rows that match the query are deleted before the online fetch,
        // and put back when the fetch gives nothing.
        if (IoUtils.isNetworkConnected(getApplicationContext())) {
            DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
            List<EvtUserExtra> cached = dbHelper.find(EvtUserExtra.class, qryParams);
            dbHelper.deleteAllItems(EvtUserExtra.class, cached);
            List<EvtUserExtra> items = findOnLine(qryParams);
            // Only a null result restores the deleted rows; an empty list leaves those cached rows
            // removed.
            if (items == null)
                dbHelper.addAll(EvtUserExtra.class, cached);
            return items;

        } else
            return findInDb(qryParams);
    }

    public String findValueByKey(String key) {
        // Joins the extra field rows to their parameter definitions by id and matches on the
        // parameter key; the scalar is cast to String as returned.
        String resVal = (String)getQuavovelContext().getDbHelper().executeScalar("select value from evt_user_extra_fields a inner join parametri_evt_user b on a.id_parametro = b.id where b.key = ?", key);
        return resVal;
    }
}
