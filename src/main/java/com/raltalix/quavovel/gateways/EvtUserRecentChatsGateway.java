/*
 * Lists the user ids of recent chats as Longs, taken from the push provider rather than from an
 * export download.
 */
package com.raltalix.quavovel.gateways;

import android.content.Context;

import com.garvezo.pushnotifications.services.PushService;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.ArrayList;
import java.util.List;

public class EvtUserRecentChatsGateway extends Gateway<Long> {

    private EvtUserRecentChatsGateway(Context applicationContext) {
        super(applicationContext, Long.class);
    }

    /**
     * The arguments are ignored. With no network, an Exception carrying the download_error text is
     * thrown before the provider is asked. Otherwise each chat item yields one id, in the order
     * the provider returns them.
     */
    @Override
    public List<Long> get(String... args) throws Exception {
        if (!IoUtils.isNetworkConnected(getApplicationContext()))
            throw new Exception(getApplicationContext().getString(R.string.download_error));

        List<PushService.RecentChatItem> recentChats = getQuavovelContext().getPushProvider().getRecentChats();
        List<Long> result = new ArrayList<>();
        for (PushService.RecentChatItem chatItem : recentChats)
            result.add(Long.valueOf(chatItem.nIdUser));

        return result;
    }


    public static EvtUserRecentChatsGateway instance(Context applicationContext) {
        return new EvtUserRecentChatsGateway(applicationContext);
    }

}
