package com.raltalix.quavovel.repositories;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.domain.models.EvtUser;

public class EvtUserRepository extends Repository<EvtUser> {

    private static EvtUserRepository instance;
    /**
     * The application object the shared instance was made for.
     */
    private static Quavovel owner;

    private EvtUserRepository(Quavovel quavovel) {
        super(quavovel, EvtUser.class);
    }

    /**
     * One shared instance per application object, so a list set by one caller is the one saved
     * by the next.
     */
    public static synchronized EvtUserRepository instance(Quavovel quavovel) {
        // A different application object gets a fresh instance, so the shared one never keeps an
        // old context.
        if (instance == null || owner != quavovel) {
            instance = new EvtUserRepository(quavovel);
            owner = quavovel;
        }
        return instance;
    }
}
