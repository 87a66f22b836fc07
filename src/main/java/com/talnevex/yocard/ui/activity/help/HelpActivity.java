/*
 * Draws a dimmed overlay over MainActivity's window with a pulsing HelpPointView on each visible
 * view tagged with the help key. After the overlay's first layout, handleIntent records the
 * overlay's screen bounds and walks MainActivity's decor view to find the tagged views. Tapping a
 * point stores it in mSelectedPoint, places the info text above or below it and redraws
 * HelpDrawable, which highlights that point's anchor. Tapping the background clears the selection.
 * The decoded icon, the shared animation set and the root rectangle are exposed through getters.
 * MainActivity.getInstance() must return a live instance while this screen lays out.
 */
package com.talnevex.yocard.ui.activity.help;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.ui.MainActivity;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends TrackedActivity implements View.OnClickListener {
	/**
	 * Some common help types
	 */
	public static final int HELP_ALL_CARDS = 0;
	/**
	 * Help type codes run 0 to 4.
	 */
	public static final int HELP_FAVORITES = 1;
	public static final int HELP_INBOX = 2;
	public static final int HELP_QR_SCANNER = 3;
	public static final int HELP_ADD_CARD = 4;

	/**
	 * ViewHelper reads the view's X position including any translation, and it also works on
	 * platform versions that lack View.getX.
	 */
	private static float getX(View view) {
		return ViewHelper.getX(view);
	}

	private static float getY(View view) {
		return ViewHelper.getY(view);
	}

	private int globalTopCorrection;
	private RelativeLayout mMainLayout;
	private Bitmap mLayoutBgBitmap;
	/**
	 * The point whose anchor is highlighted; null means only the dim background is drawn.
	 */
	private HelpPointView mSelectedPoint;
	private TextView mTextInfo;
	private String mHelpTag;
	private int mColor;
	private int mScreenWidth;
	private int mScreenHeight;
	private Bitmap mHelpBitmap;
	private AnimationSet mAnimation;
	/**
	 * The overlay's bounds in screen coordinates, used to convert an anchor's global position into
	 * the overlay's own coordinates.
	 */
	private Rect mRootRect;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMainLayout = new RelativeLayout(this);
		setContentView(mMainLayout);
		mColor = Color.parseColor("#FF00CCFF");
		mHelpTag = getString(R.string.tag_help_key);
		mScreenWidth = Config.get(getBaseContext()).getScreenWidth();
		mScreenHeight = Config.get(getBaseContext()).getScreenHeight();

		// Allocates a full-screen ARGB_8888 bitmap at the screen size from Config.
		mLayoutBgBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.ARGB_8888);

		// HelpDrawable reads mSelectedPoint, so redrawing the background is how a selection
		// becomes visible.
		mMainLayout.setBackgroundDrawable(new HelpDrawable());
		mHelpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_help);
		mAnimation = getIconAnimation();

		List<View> helpViews = new ArrayList<View>();
		mTextInfo = new TextView(this);
		mTextInfo.setText("Hello, text view");
		mTextInfo.setTextColor(Color.WHITE);
		mTextInfo.setShadowLayer(1.2f, 0, 0, Color.BLACK);
		mTextInfo.setVisibility(View.GONE);
		mTextInfo.setTextSize(20);
		mTextInfo.setGravity(Gravity.CENTER);
		mTextInfo.setPadding(20, 0, 20, 0);
		mMainLayout.addView(mTextInfo);
		mMainLayout.setOnClickListener(this);

		ViewTreeObserver vto = mMainLayout.getViewTreeObserver();
		// handleIntent needs the overlay's size and screen position, which exist only after
		// layout. The listener removes itself so later layout passes, including those caused by
		// adding points, do not add duplicate points.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				handleIntent(getIntent());
				mMainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

	}

	public void handleIntent(Intent newIntent) {
		int[] location = new int[2];
		mMainLayout.getLocationOnScreen(location);
		// Example: a 1080x1845 overlay starting at screen y=75 gives the rect (0, 75, 1080, 1920).
		mRootRect = new Rect(location[0], location[1], location[0] + mMainLayout.getWidth(), location[1] + mMainLayout.getHeight());
		List<View> helpsViews = findHelpViewRecursively((ViewGroup)MainActivity.getInstance().getWindow().getDecorView(), mHelpTag);
		for (View helpView : helpsViews) {
			mMainLayout.addView(new HelpPointView(this, helpView));
		}

	}

	/**
	 * extract the view from the activity by recursion
	 */
	public static List<View> findHelpViewRecursively(ViewGroup root, String tag) {
		List<View> allViews = new ArrayList<View>();
		int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childView = root.getChildAt(i);
			if (childView.getTag() != null) {
				if ((tag.equals(childView.getTag())) && isVisibleForUser(childView, 0)) {
					allViews.add(childView);
				}
			}
			if (childView instanceof ViewGroup) {
				allViews.addAll(findHelpViewRecursively((ViewGroup)childView, tag));
			}
		}
		return allViews;
	}

	/**
	 * Check if view is visible in the list
	 * @param v
	 * @param scrollY
	 * @return
	 */
	private static boolean isVisibleForUser(View v, int scrollY) {
		// isShown requires the view and every ancestor to be visible and attached to a window.
		// getLocalVisibleRect returns false when the view is fully clipped. With scrollY 0, the
		// view is kept only if the top of its visible part is at or above 0, that is, its top edge
		// is not clipped. A list row scrolled 40 px off the top has a visible top of 40 and is
		// rejected, while a row cut off at the bottom is kept.
		if (v.isShown()) {
			Rect outRect = new Rect();
			if (v.getLocalVisibleRect(outRect)) {
				if (scrollY >= outRect.top) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Animation for help-icon
	 * @return
	 */
	private AnimationSet getIconAnimation() {
		// Passing true makes both child animations share the accelerate-decelerate interpolator
		// set on the group.
		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
		AlphaAnimation alpha = new AlphaAnimation(0.5f, 1f);
		alpha.setRepeatCount(Animation.INFINITE);
		alpha.setRepeatMode(Animation.REVERSE);

		// Scales from half size to full size around the icon's centre. Together with the alpha
		// change, the icon pulses for 1000 ms each way, reversing forever.
		ScaleAnimation scale = new ScaleAnimation(0.5f, 1.f, 0.5f, 1.f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setRepeatCount(Animation.INFINITE);
		scale.setRepeatMode(Animation.REVERSE);

		set.addAnimation(alpha);
		set.addAnimation(scale);
		set.setDuration(1000);

		return set;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof HelpPointView) {
			mSelectedPoint = (HelpPointView)v;
			mTextInfo.setVisibility(View.VISIBLE);
			mTextInfo.setText(mSelectedPoint.getText());

			RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
			int circleRadius = mSelectedPoint.getCircleRadius();

			int i = (int)(getX(mSelectedPoint) + mSelectedPoint.getWidth() / 2);
			int circleCentreY = (int)(getY(mSelectedPoint) + mSelectedPoint.getWidth() / 2);

			// A point in the upper half of the screen gets its text below the circle; one in the
			// lower half gets it above. Example: with screen height 1920, centre 400, radius 60
			// and text distance 20, topMargin is 480. With centre 1500 and text height 100,
			// topMargin is 1500 - 60 - 20 - 100 = 1320.
			if (circleCentreY < mScreenHeight / 2) {
				par.topMargin = circleCentreY + circleRadius + mSelectedPoint.getTextDistance();
			} else {
				par.topMargin = circleCentreY - circleRadius - mSelectedPoint.getTextDistance() - mTextInfo.getHeight();
			}
			mTextInfo.setLayoutParams(par);

			// Forces HelpDrawable to redraw with the new selection.
			mMainLayout.getBackground().invalidateSelf();
			((HelpPointView)v).hide();
		} else if (v == mMainLayout) {
			mSelectedPoint = null;
			mTextInfo.setVisibility(View.INVISIBLE);
			mMainLayout.invalidate();
		}

		// Shows every hidden point except the current selection, so a point selected earlier
		// reappears when another is picked or when the background is tapped.
		for (int i = 0; i < mMainLayout.getChildCount(); i++) {
			View vv = mMainLayout.getChildAt(i);
			if (vv instanceof HelpPointView) {
				if (vv.getVisibility() != View.VISIBLE && vv != mSelectedPoint) {
					((HelpPointView)vv).show();
				}
			}
		}

	}

	/**
	 * Main drawable for background/circles
	 */
	private class HelpDrawable extends Drawable {

		@Override
		public void draw(Canvas canvas) {
			// background
			canvas.drawARGB(150, 0, 0, 0);

			if (mSelectedPoint == null) {
				return;
			}

			// circle
			View anchor = mSelectedPoint.getAnchor();
			// A card anchor is rendered into an offscreen bitmap and drawn at its global position
			// shifted up by the overlay's top, so it appears unshaded in place.
			if (anchor.getId() == R.id.card) {
				Bitmap b = Bitmap.createBitmap(anchor.getWidth(), anchor.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				anchor.draw(c);
				Rect r = new Rect();
				anchor.getGlobalVisibleRect(r);

				canvas.drawBitmap(b, r.left, r.top - mRootRect.top, null);
			} else {
				// Circle below
				Paint blueCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
				blueCircle.setColor(Color.parseColor("#FF00CCFF"));

				// Circle above
				Paint transCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
				transCircle.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
				transCircle.setColor(Color.TRANSPARENT);
				transCircle.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.INNER));

				//底部反光效果
				Paint pCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
				pCircle.setColor(Color.parseColor("#FF00CCFF"));
				pCircle.setMaskFilter(new BlurMaskFilter(50f, BlurMaskFilter.Blur.INNER));

				// The blue disc is 5 px wider than the point's circle radius.
				canvas.drawCircle(getX(mSelectedPoint) + mSelectedPoint.getWidth() / 2,
					getY(mSelectedPoint) + mSelectedPoint.getWidth() / 2,
					mSelectedPoint.getCircleRadius() + 5,
					blueCircle);

				// SRC_OUT with a fully transparent source yields zero colour and alpha, so this
				// clears the inner circle. That leaves a 5 px blue ring around a hole whose edge
				// is softened by the inner blur.
				canvas.drawCircle(getX(mSelectedPoint) + mSelectedPoint.getWidth() / 2,
					getY(mSelectedPoint) + mSelectedPoint.getWidth() / 2,
					mSelectedPoint.getCircleRadius(),
					transCircle);
			}

		}

		/**
		 * Alpha and colour filters are ignored; the drawable always paints the same way.
		 */
		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		/**
		 * Intrinsic and minimum sizes are the screen size taken from Config.
		 */
		@Override
		public int getIntrinsicWidth() {
			return mScreenWidth;
		}

		@Override
		public int getIntrinsicHeight() {
			return mScreenHeight;
		}

		@Override
		public int getMinimumWidth() {
			return mScreenWidth;
		}

		@Override
		public int getMinimumHeight() {
			return mScreenHeight;
		}

	}

	/**
	 * @return the mHelpBitmap
	 */
	public Bitmap getHelpBitmap() {
		return mHelpBitmap;
	}

	/**
	 * @return the mAnimation
	 */
	public Animation getHelpAnimation() {
		return mAnimation;
	}

	public Rect getRootRect() {
		return mRootRect;
	}
}
