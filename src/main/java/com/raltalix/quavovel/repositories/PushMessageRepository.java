package com.raltalix.quavovel.repositories;

import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.quavovel.Quavovel;

public class PushMessageRepository extends Repository<PushMessage> {

    private static PushMessageRepository instance;
    private static Quavovel owner;

    private PushMessageRepository(Quavovel quavovel) {
        super(quavovel, PushMessage.class);
    }

    /**
     * One shared instance per application object, so the list filled by the message service is
     * the one the message screen shows.
     */
    public static synchronized PushMessageRepository instance(Quavovel quavovel) {
        // A different application object gets a fresh instance, so the shared one never keeps an
        // old context.
        if (instance == null || owner != quavovel) {
            instance = new PushMessageRepository(quavovel);
            owner = quavovel;
        }
        return instance;
    }
}
