package com.talnevex.yocard.ui.activity.help;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.MainActivity;

/**
 * Tutorial over the main screen: shows TutorialFragment for the cards, the inbox and the add-card
 * tabs in turn, one step per tap, then closes. The steps sit with their top edge on the top of
 * MainActivity's tab widget, where TutorialFragment cuts its hole; the strip above is dimmed alike.
 */
public class TutorialActivity extends FragmentActivity implements View.OnClickListener {

    private static final int[] STEPS = {
            TutorialFragment.POSITION_CARDS,
            TutorialFragment.POSITION_INBOX,
            TutorialFragment.POSITION_ADD_CARD
    };

    /** Same dimming as TutorialFragment's background. */
    private static final int DIM_COLOR = 0x96000000;

    private int mStep;
    private View mTopView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setOnClickListener(this);

        mTopView = new View(this);
        mTopView.setBackgroundColor(DIM_COLOR);
        root.addView(mTopView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);

        // Tab positions are known only once both windows are laid out.
        root.post(new Runnable() {
            @Override
            public void run() {
                int[] tabsLocation = new int[2];
                MainActivity.getInstance().findViewById(android.R.id.tabs).getLocationOnScreen(tabsLocation);
                int[] rootLocation = new int[2];
                root.getLocationOnScreen(rootLocation);
                mTopView.getLayoutParams().height = Math.max(0, tabsLocation[1] - rootLocation[1]);
                mTopView.requestLayout();
                showStep();
            }
        });
    }

    @Override
    public void onClick(View v) {
        mStep++;
        showStep();
    }

    private void showStep() {
        if (mStep >= STEPS.length) {
            finish();
            return;
        }
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(TutorialFragment.EXTRA_POSITION, STEPS[mStep]);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
