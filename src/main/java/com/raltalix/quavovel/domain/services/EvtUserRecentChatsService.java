/*
 * Builds the list of users from recent chats and keeps it in a shared repository. When online, the
 * gateway returns user ids, and each id is resolved to a locally stored minimal user. Ids with no
 * local record are dropped, and the result is saved. Offline, the repository loads what it saved
 * before. The async load runs on a new thread and, on any failure, loads the saved list before
 * reporting the error.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.domain.models.EvtUserMinimal;
import com.raltalix.quavovel.gateways.EvtUserRecentChatsGateway;
import com.raltalix.quavovel.repositories.EvtUserRecentChatsRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.ArrayList;
import java.util.List;

public final class EvtUserRecentChatsService extends DomainService<Long> {

    public EvtUserRecentChatsService(Context context) {
        super(Long.class, context);
    }

    public static void load(final Context ctx, final AsyncCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    load(ctx);
                    // The callback gets true only when the whole load finished without an
                    // exception.
                    callback.notifyComplete(true);
                } catch (Exception ex) {
                    EvtUserRecentChatsRepository.instance(((Quavovel) ctx.getApplicationContext())).load();
                    callback.notifyError(ex);
                }
            }
        }).start();
    }

    public static void load(Context ctx) throws Exception {
        if (IoUtils.isNetworkConnected(ctx)) {
            List<Long> idUsers = EvtUserRecentChatsGateway.instance(ctx).get();

            EvtUserMinimalService evtUserMinimalService = ((Quavovel) ctx.getApplicationContext()).getService(EvtUserMinimalService.class);

            List<EvtUserMinimal> lst = new ArrayList<>();
            // Keeps the gateway's order of ids; for example ids 5, 9 and 12 with no local record
            // for 9 give users 5 and 12.
            for (Long idu : idUsers) {
                EvtUserMinimal tmpE = evtUserMinimalService.findByIdInDb(idu);
                if (tmpE == null)
                    continue;

                lst.add(tmpE);
            }

            EvtUserRecentChatsRepository.instance(((Quavovel) ctx.getApplicationContext())).setData(lst);
            EvtUserRecentChatsRepository.instance(((Quavovel) ctx.getApplicationContext())).save();
        } else {
            EvtUserRecentChatsRepository.instance(((Quavovel) ctx.getApplicationContext())).load();
        }
    }
}
