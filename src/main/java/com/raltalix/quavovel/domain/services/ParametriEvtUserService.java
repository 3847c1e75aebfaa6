package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.domain.models.ParametriEvtUser;

/**
 * The event's user parameters (the custom profile fields), downloaded with Export.ashx
 * Tipo=ParametriEvtUser into the local database.
 */
public class ParametriEvtUserService extends DomainService<ParametriEvtUser> {

    public ParametriEvtUserService(Context context) {
        super(ParametriEvtUser.class, context);
    }
}
