package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view for the user's status line. CardsActivity declares a field of this type but never
 * sets or reads it, so no member beyond the constructors is used.
 */
public class UserStatusView extends TextView {

    public UserStatusView(Context context) {
        super(context);
    }

    public UserStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
