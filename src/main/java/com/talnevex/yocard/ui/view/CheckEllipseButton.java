/*
 * Composite check-style button: it inflates an icon and a label and centers them, and setChecked
 * swaps the icon between the active and inactive ellipse drawables and the label color between
 * white and black. It stores no checked state, so callers must call setChecked for every change.
 */
package com.talnevex.yocard.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevex.yocard.R;

public class CheckEllipseButton extends RelativeLayout {

    private ImageView icon;
    private TextView text;

    /**
     * Both drawables are fixed in the constructor and cannot be set from XML attributes.
     */
    private final int selectedImageResourceId;
    private final int unselectedImageResourceId;

    public CheckEllipseButton(final Context context) {
        this(context, null);
    }

    public CheckEllipseButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckEllipseButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.check_ellipse_button, this, true);

        icon = (ImageView) findViewById(R.id.icon);
        text = (TextView) findViewById(R.id.text);

        selectedImageResourceId = R.drawable.indoor_map_ellipse_btn_active;
        unselectedImageResourceId = R.drawable.indoor_map_ellipse_btn_no_active;

        setGravity(Gravity.CENTER);
    }

    public void setChecked(final boolean isChecked) {
        // Checked gives the active drawable with white text; unchecked gives the inactive drawable
        // with black text.
        icon.setImageResource(isChecked ? selectedImageResourceId : unselectedImageResourceId);

        final Resources res = getResources();
        text.setTextColor(isChecked ? res.getColor(android.R.color.white) : res.getColor(android.R.color.black));

        this.invalidate();
    }

    public void setText(final String text) {
        this.text.setText(text);
    }
}
