package com.raltalix.quavovel.domain.models;

import com.j256.ormlite.table.DatabaseTable;

/**
 * The event's participants (Export.ashx Tipo=EvtUserParticipant); all columns come from
 * EvtUserSuper.
 */
@DatabaseTable(tableName = "evt_user_participant")
public class EvtUserParticipant extends EvtUserSuper {
}
