/*
 * Holds a version string and its note text, built directly or from a server JSON object.
 */
package com.talnevex.yocard.entries;

import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseNote {

    private String version;
    private String note;

    public ReleaseNote(String version, String note) {
        this.version = version;
        this.note = note;
    }

    /**
     * getString throws JSONException when Version or Note is absent, so no note is built with a
     * missing field.
     */
    public ReleaseNote(JSONObject releaseNoteJSON) throws JSONException {
        this.version = releaseNoteJSON.getString("Version");
        this.note = releaseNoteJSON.getString("Note");
    }

    public String getNote() {
        return note;
    }

    public String getVersion() {
        return version;
    }
}
