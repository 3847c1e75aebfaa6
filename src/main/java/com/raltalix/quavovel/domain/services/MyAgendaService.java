package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.domain.models.MyAgendaView;

import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user's personal agenda (Export.ashx Tipo=MyAgendaView), downloaded when online and
 * kept in the my_agenda_view table for offline use.
 */
public final class MyAgendaService extends DomainService<MyAgendaView> {

    public MyAgendaService(Context applicationContext) {
        super(MyAgendaView.class, applicationContext);
    }

    @Override
    protected Map<String, Object> getQueryParams() {
        Map<String, Object> qp = new HashMap<>();
        // Limits the download to the logged-in user, read at each call so a new login takes
        // effect.
        qp.put("IdUtente", getApplicationData().ID_USER());
        return qp;
    }
}
