/*
 * A message built from JSON, which copies Subject and Body into BaseMessage through its setters.
 */
package com.talnevex.yocard.entries;

import org.json.JSONObject;

public class Message extends BaseMessage {

    private String cardImageFilename;

    public Message(JSONObject json) {
        super(json);
        setSubject(json.optString("Subject"));
        setBody(json.optString("Body"));
    }

    public String getCardImageFilename() {
        return cardImageFilename;
    }
}
