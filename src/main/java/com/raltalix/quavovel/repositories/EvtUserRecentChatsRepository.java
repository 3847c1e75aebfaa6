package com.raltalix.quavovel.repositories;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.domain.models.EvtUserMinimal;

public class EvtUserRecentChatsRepository extends Repository<EvtUserMinimal> {

    private static EvtUserRecentChatsRepository instance;

    private EvtUserRecentChatsRepository(Quavovel quavovel) {
        super(quavovel, EvtUserMinimal.class);
    }

    @Override
    protected String getName() {
        // The suffix keeps this list apart from any other repository of EvtUserMinimal.
        return super.getName() + "_RECENTS";
    }

    /**
     * Built once for the process; later calls ignore the quavovel argument and return the first
     * instance.
     */
    public static EvtUserRecentChatsRepository instance(Quavovel quavovel) {
        if (instance == null) {
            instance = new EvtUserRecentChatsRepository(quavovel);
        }
        return instance;
    }
}
