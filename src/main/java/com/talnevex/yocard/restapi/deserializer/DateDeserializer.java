/*
 * Plugs into Gson so that each JSON date value is turned into a Date by passing its string form to
 * DateTools.parseDateFromJson.
 */
package com.talnevex.yocard.restapi.deserializer;

import com.talnevex.yocard.util.DateTools;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads the server's .NET dates, "/Date(1400000000000+0200)/". Empty or unreadable values give
 * null.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsString works on a JSON primitive; an object or array element makes Gson throw
        // instead of reaching the parser.
        return DateTools.parseDateFromJson(json.getAsString());
    }
}
