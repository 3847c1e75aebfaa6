package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.domain.models.EvtUserParticipant;

/**
 * The event's participants (Export.ashx Tipo=EvtUserParticipant), looked up by ViewProfileActivity;
 * everything else comes from DomainService.
 */
public final class EvtUserParticipantService extends DomainService<EvtUserParticipant> {
    public EvtUserParticipantService(Context ctx) {
        super(EvtUserParticipant.class, ctx);
    }
}
