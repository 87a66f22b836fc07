/*
 * Creates system messages either from a stored MessagesTable row or locally for a card, as an
 * unread message in the system inbox.
 */
package com.talnevex.yocard.entries;

import android.content.Context;
import android.database.Cursor;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.table.MessagesTable;

public class SystemMessage extends BaseMessage {

    public enum SystemType {
        CardExpires
    }

    public SystemMessage(Cursor cur) {
        super(cur);
        setBody(cur.getString(cur.getColumnIndexOrThrow(MessagesTable.body.name())));
    }

    public SystemMessage(Context context, SystemType sType, int cardId) {
        setStatus(Status.UNREAD.code());
        setType(Type.SYSTEM.code());
        setFolder(Category.SYSTEM_INBOX.code());
        setSender(context.getString(R.string.system_message_sender));
        setCardId(cardId);
        // Subject and body are picked per SystemType from string resources; CardExpires is the
        // only case.
        switch (sType) {
            case CardExpires:
                setSubject(context.getString(R.string.system_message_card_expires_subject));
                setBody(context.getString(R.string.system_message_card_expires_body));
                break;
        }
    }
}
