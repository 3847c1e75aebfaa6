package com.raltalix.quavovel.domain.services;

import com.garvezo.pushnotifications.dto.ChatMessage;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.repositories.ChatMessageRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.List;

/**
 * Chat messages between the logged user and one recipient, read and sent through the push
 * provider. Each conversation is kept in its own ChatMessageRepository, so it shows offline too.
 */
public final class ChatMessagesService {

    /**
     * Only static methods; not instantiable.
     */
    private ChatMessagesService() {
    }

    /**
     * Runs on a new thread. Online, the conversation is downloaded and saved; offline (or when the
     * download fails) the saved copy is returned.
     */
    public static void load(final Quavovel ctx, final long idRecipient, final AsyncCallback<List<ChatMessage>> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChatMessageRepository repository = ChatMessageRepository.instance(ctx, idRecipient);
                try {
                    if (IoUtils.isNetworkConnected(ctx)) {
                        // The downloaded list replaces the saved conversation rather than merging
                        // with it.
                        repository.setData(ctx.getPushProvider().getChatMessages(ctx.getApplicationData().ID_USER(), idRecipient));
                        repository.save();
                    } else {
                        repository.load();
                    }
                    callback.notifyComplete(repository.getData());
                } catch (Exception ex) {
                    // Any failure, network or parsing, falls back to the saved copy and still
                    // completes, so load never calls notifyError.
                    repository.load();
                    callback.notifyComplete(repository.getData());
                }
            }
        }).start();
    }

    /**
     * Sends the text on a new thread and adds the sent message to the saved conversation.
     */
    public static void send(final Quavovel ctx, final long idRecipient, final String text, final AsyncCallback<ChatMessage> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EvtUser sender = ctx.getApplicationData().USER_FULL();
                    // With no full user profile, name and picture are sent as "" rather than
                    // failing.
                    ChatMessage message = ctx.getPushProvider().sendChatMessage(
                            sender != null ? sender.getFullName() : "", sender != null ? sender.getPictureUrl() : "",
                            idRecipient, text);

                    ChatMessageRepository repository = ChatMessageRepository.instance(ctx, idRecipient);
                    // Loaded first so the new message is appended to the stored conversation
                    // instead of replacing it.
                    repository.load();
                    repository.addItem(message);
                    repository.save();

                    callback.notifyComplete(message);
                } catch (Exception ex) {
                    // The error may also come after the message was sent, from saving the local
                    // copy.
                    callback.notifyError(ex);
                }
            }
        }).start();
    }
}
