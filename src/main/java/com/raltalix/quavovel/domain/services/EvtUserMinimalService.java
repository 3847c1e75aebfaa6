/*
 * Service for minimal user records; its own method stores one record in the local database through
 * the database helper.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.domain.models.EvtUserMinimal;

public final class EvtUserMinimalService extends DomainService<EvtUserMinimal> {
    public EvtUserMinimalService(Context ctx) {
        super(EvtUserMinimal.class, ctx);
    }

    public void addToDb(EvtUserMinimal evtUserMinimal) throws Exception {
        getQuavovelContext().getDbHelper().add(evtUserMinimal);
    }
}
