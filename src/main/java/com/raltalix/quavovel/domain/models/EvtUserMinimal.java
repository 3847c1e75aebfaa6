package com.raltalix.quavovel.domain.models;

import com.j256.ormlite.table.DatabaseTable;

/**
 * The event's users as listed for networking and chat (Export.ashx Tipo=EvtUserMinimal); all
 * columns come from EvtUserSuper.
 */
@DatabaseTable(tableName = "evt_user_minimal")
public class EvtUserMinimal extends EvtUserSuper {
}
