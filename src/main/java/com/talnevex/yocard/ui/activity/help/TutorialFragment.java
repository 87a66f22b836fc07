/*
 * Builds one page of a tutorial overlay. The EXTRA_POSITION argument picks which tab of
 * MainActivity's TabWidget to highlight, which tip text to show and which extra view to reveal.
 * The page background is a TutorialBackground drawable that darkens the whole area and cuts a
 * clear hole over the highlighted tabs. An arrow view is moved by its left margin so it points at
 * that area. The drawable is sized from the inflated layout's measured size and reads its hole
 * rect at draw time.
 */
package com.talnevex.yocard.ui.activity.help;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.MainActivity;

public class TutorialFragment extends Fragment {

    public static final String EXTRA_POSITION = "EXTRA_POSITION";

    public static final int POSITION_CARDS = 0;
    public static final int POSITION_INBOX = 1;
    public static final int POSITION_ADD_CARD = 2;

    private TutorialBackground mBackground;

    public TutorialFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tutorial, null);
        // Measuring with 0 specs (UNSPECIFIED) gives the layout's natural size, which becomes the
        // background drawable's intrinsic and minimum size.
        root.measure(0, 0);
        mBackground = new TutorialBackground(root.getMeasuredWidth(), root.getMeasuredHeight());
        root.setBackgroundDrawable(mBackground);

        View arrowView = root.findViewById(R.id.arrow);
        LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrowView.getLayoutParams();
        arrowView.measure(0, 0);
        // Half the arrow's width is subtracted from each target x, so the arrow's centre, not its
        // left edge, lands on the target.
        int srrowPosCorect = arrowView.getMeasuredWidth() / 2;

        TextView textView = (TextView) root.findViewById(R.id.text);
        View imageView = root.findViewById(R.id.image);
        View messageView = root.findViewById(R.id.message_view_id);

        // Requires MainActivity's tab widget to exist and be laid out. Tab left and right are
        // relative to the TabWidget and are used unchanged as overlay coordinates, with the hole
        // starting at y 0.
        TabWidget tabs = (TabWidget) MainActivity.getInstance().findViewById(android.R.id.tabs);
        View tab_1 = tabs.getChildAt(0);
        Rect tabRect = new Rect();

        // A missing key reads as 0, which is POSITION_CARDS. Any value outside the three cases
        // leaves no hole and keeps the layout's default text.
        int position = getArguments().getInt(EXTRA_POSITION);
        switch (position) {
            case POSITION_ADD_CARD:
                View tab_4 = tabs.getChildAt(3);
                tabRect.set(tab_4.getLeft(), 0, tab_4.getRight(), tab_4.getHeight());
                mBackground.setTransparentRect(tabRect);
                // For example, a fourth tab with left 540 and width 180, and an arrow 40 wide,
                // give leftMargin 540 + 90 − 20 = 610.
                arrowParams.leftMargin = tab_4.getLeft() + tab_4.getWidth() / 2 - srrowPosCorect;
                textView.setText(R.string.tutorial_tip_3);
                break;
            case POSITION_INBOX:
                View tab_3 = tabs.getChildAt(2);
                tabRect.set(tab_3.getLeft(), 0, tab_3.getRight(), tab_3.getHeight());
                mBackground.setTransparentRect(tabRect);
                arrowParams.leftMargin = tab_3.getLeft() + tab_3.getWidth() / 2 - srrowPosCorect;
                textView.setText(R.string.tutorial_tip_2);
                messageView.setVisibility(View.VISIBLE);
                break;
            case POSITION_CARDS:
                View tab_2 = tabs.getChildAt(1);
                // The hole spans the first two tabs, and the arrow points at the border between
                // them.
                tabRect.set(tab_1.getLeft(), 0, tab_2.getRight(), tab_1.getHeight());
                mBackground.setTransparentRect(tabRect);
                arrowParams.leftMargin = tab_2.getLeft() - srrowPosCorect;
                textView.setText(R.string.tutorial_tip_1);
                imageView.setVisibility(View.VISIBLE);
                break;
        }

        return root;
    }

    /**
     * Dims everything with black at alpha 150. When a rect is set, it also punches a soft-edged
     * clear hole framed by a faint white halo.
     */
    private static class TutorialBackground extends Drawable {

        final int mWidth;
        final int mHeight;
        Rect mTransparentRect;

        public TutorialBackground(int width, int height) {
            super();
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void draw(Canvas canvas) {

            canvas.drawARGB(150, 0, 0, 0);

            if (mTransparentRect != null) {
                Paint bluerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                bluerPaint.setColor(Color.parseColor("#3CFFFFFF"));

                Paint transPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // SRC_OUT with a fully transparent colour clears the destination pixels under the
                // paint, and the inner blur fades the hole's edge.
                transPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                transPaint.setColor(Color.TRANSPARENT);
                transPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.INNER));


                Paint paintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
                paintRect.setColor(Color.parseColor("#FFFFFFFF"));
                paintRect.setMaskFilter(new BlurMaskFilter(50, BlurMaskFilter.Blur.INNER));

                // The halo is the hole grown by 5 px on each side, painted white at alpha 0x3C.
                // Because the hole is drawn over it afterwards, only a 5 px frame of the halo
                // stays visible.
                Rect r = new Rect(mTransparentRect.left-5, mTransparentRect.top-5, mTransparentRect.right+5, mTransparentRect.bottom+5);
                canvas.drawRect(r, bluerPaint);

                canvas.drawRect(mTransparentRect, transPaint);
            }
        }

        public void setTransparentRect(Rect rect) {
            mTransparentRect = rect;
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the overlay is partly see-through and has a clear
            // hole.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return mWidth;
        }


        @Override
        public int getIntrinsicHeight() {
            return mHeight;
        }


        @Override
        public int getMinimumWidth() {
            return mWidth;
        }


        @Override
        public int getMinimumHeight() {
            return mHeight;
        }
    }
}
