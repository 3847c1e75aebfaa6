/*
 * Keeps a separate stored list of chat messages for each recipient by adding the recipient id to
 * the storage name, so recipient 42 uses ChatMessage_42.
 */
package com.raltalix.quavovel.repositories;

import com.garvezo.pushnotifications.dto.ChatMessage;
import com.raltalix.quavovel.Quavovel;

public class ChatMessageRepository extends Repository<ChatMessage> {

    private long idRecipient;

    private ChatMessageRepository(Quavovel quavovel, long idRecipient) {
        super(quavovel, ChatMessage.class);
        this.idRecipient = idRecipient;
    }

    @Override
    protected String getName() {
        return super.getName() + "_" + idRecipient;
    }

    public static ChatMessageRepository instance(Quavovel quavovel, long idRecipient) {
        // Builds a new instance on every call.
        return new ChatMessageRepository(quavovel, idRecipient);
    }
}
