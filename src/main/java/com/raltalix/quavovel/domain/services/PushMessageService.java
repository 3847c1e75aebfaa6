package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.repositories.PushMessageRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Push messages of the event for the logged user (or the device), read through the push provider
 * into the shared PushMessageRepository that the message screen shows.
 */
public final class PushMessageService {

    private PushMessageService() {
    }

    /**
     * Runs on a new thread. Online, the messages are downloaded and saved; offline (or when the
     * download fails) the saved copy is loaded.
     */
    public static void load(Context context, final AsyncCallback<List<PushMessage>> callback) {
        // The thread keeps only the application object, not the caller's context.
        final Quavovel ctx = (Quavovel) context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PushMessageRepository repository = PushMessageRepository.instance(ctx);
                try {
                    if (IoUtils.isNetworkConnected(ctx)) {
                        // entries the provider could not read come back as null
                        List<PushMessage> messages = new ArrayList<>();
                        for (PushMessage message : ctx.getPushProvider().getPushMessages())
                            if (message != null)
                                messages.add(message);
                        repository.setData(messages);
                        // An empty download clears the stored copy instead of saving an empty
                        // list.
                        if (messages.isEmpty())
                            repository.clear();
                        else
                            repository.save();
                    } else {
                        repository.load();
                    }
                    callback.notifyComplete(repository.getData());
                } catch (Exception ex) {
                    // Unlike ChatMessagesService, a failure is reported, and the repository still
                    // holds the saved copy for the screen.
                    repository.load();
                    callback.notifyError(ex);
                }
            }
        }).start();
    }
}
