package com.quavovel.bolton70th;

import com.raltalix.quavovel.Quavovel;

public class Bolton70th extends Quavovel
{
	@Override
	protected long getEventId()
	{
		// Event id this app build passes up to the shared Quavovel base; each event app differs
		// only in this value.
		return 917;
	}
}
