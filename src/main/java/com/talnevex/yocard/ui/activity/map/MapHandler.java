package com.talnevex.yocard.ui.activity.map;

import android.os.Handler;
import android.os.Message;

/**
 * Location timeout handler of the map screens. Callers post message 1 with a delay when they ask
 * for a location fix and remove it on each fix; if it is delivered, no fix came in time.
 */
public class MapHandler extends Handler {

    private static final int MSG_LOCATION_TIMEOUT = 1;

    public interface MapHandlerListener {
        void onLongLocationObtaining();
    }

    private final MapHandlerListener mListener;

    public MapHandler(MapHandlerListener listener) {
        mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_LOCATION_TIMEOUT && mListener != null) {
            mListener.onLongLocationObtaining();
        }
    }
}
