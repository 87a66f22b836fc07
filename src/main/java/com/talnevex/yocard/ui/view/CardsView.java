/*
 * A GridView subclass that adds only a constructor taking no layout attributes.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.widget.GridView;

public class CardsView extends GridView {

    public CardsView(final Context context) {
        super(context);
    }

}
