/*
 * Implements a home-screen widget that shows a stored card's preview image and opens that card
 * when tapped. onUpdate hands the work to UpdateService, an IntentService whose worker thread
 * looks up each widget's card id through WidgetsDbHelper. It then builds RemoteViews with
 * buildUpdate, or with buildEmptyUpdate when no card is linked. onDeleted drops the widget-to-card
 * rows for removed widgets.
 */
package com.talnevex.yocard.widget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.WidgetsDbHelper;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.ui.activity.card.CardActivity;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;

public class CardAppWidget extends AppWidgetProvider {

	private static final String TAG = CardAppWidget.class.getSimpleName();
	public static final String AUTHORITY = "com.talnevex.yocard";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/appwidgets");

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		int[] ids = appWidgetIds;
		if (ids == null) {
			ComponentName thisWidget = new ComponentName(context,
					CardAppWidget.class);
			ids = appWidgetManager.getAppWidgetIds(thisWidget);
		}
		// The service refreshes every widget of this provider, not just the ids passed in. It does
		// its database and image reads off the main thread.
		Intent clientIntent = new Intent(context, UpdateService.class);
		context.startService(clientIntent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		// Removes the stored card link for each deleted widget id; an empty array does nothing.
		ContentResolver resolver = context.getContentResolver();
		for (int appWidgetId : appWidgetIds) {
			WidgetsDbHelper.deleteWidget(resolver, appWidgetId);
		}
		super.onDeleted(context, appWidgetIds);
	}

	public static RemoteViews buildEmptyUpdate(Context context, int appWidgetId) {

		RemoteViews result = new RemoteViews(context.getPackageName(),
				R.layout.widget_card);
		// Hides the progress bar but sets no image and no click handler, leaving the rest of the
		// layout as inflated.
		result.setViewVisibility(R.id.card_progress_bar, View.GONE);
		return result;

	}

	public static RemoteViews buildUpdate(Context context, int appWidgetId,
			int cardId) {

		RemoteViews result = new RemoteViews(context.getPackageName(),
				R.layout.widget_card);
		result.setViewVisibility(R.id.card_progress_bar, View.GONE);

        BaseCard baseCard = CardsDbHelper.getBaseCard(context.getContentResolver(), cardId);
		// A missing card returns the same views as buildEmptyUpdate: progress bar hidden, no image
		// and no click intent.
		if (baseCard != null) {

			// Only a cached preview is used. When none exists, the error is logged and the widget
			// shows no image but still gets the click intent.
			FastBitmapDrawable previewImage = ImageUtilities
					.getCachedCardImage(context, baseCard.frontFilename,
							ImageUtilities.DrawableType.preview);
			if (previewImage != null) {
				result.setImageViewBitmap(R.id.card,
						previewImage.getBitmap());
			} else {
				Utils.logError(TAG, "Image not exist!");
			}

			Intent launchIntent = new Intent(context, CardActivity.class);
			launchIntent.putExtra("id", cardId);
			// The card-specific data Uri makes each launch intent distinct under
			// Intent.filterEquals. Without it, request code 0 and flags 0 would leave only the
			// extra differing, and PendingIntent.getActivity would hand back one shared
			// PendingIntent carrying the first card id.
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, cardId);
			launchIntent.setData(uri);
			PendingIntent pending = PendingIntent.getActivity(context, 0,
					launchIntent, 0);
			result.setOnClickPendingIntent(R.id.card, pending);

		}

		return result;

	}

	/**
	 * Runs onHandleIntent on a worker thread and stops itself once its queue is empty, so each
	 * onUpdate broadcast queues one full refresh.
	 */
	public static class UpdateService extends IntentService {

		public UpdateService() {
			super("UpdateService");
		}

		@Override
		protected void onHandleIntent(Intent intent) {

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			int[] appWidgetIds = manager
					.getAppWidgetIds(new ComponentName(this,
							CardAppWidget.class));
			for (int appWidgetId : appWidgetIds) {
				int widgetCardId = WidgetsDbHelper.getWidgetCardId(
						getContentResolver(), appWidgetId);
				RemoteViews updateViews;

				// Both -1 and 0 count as no linked card. For example, a stored id of 0 gets the
				// empty layout, while 7 gets card 7's preview and click intent.
				if (widgetCardId == -1 || widgetCardId == 0) {
					updateViews = CardAppWidget.buildEmptyUpdate(this,
							appWidgetId);
				} else {
					updateViews = CardAppWidget.buildUpdate(this, appWidgetId,
							widgetCardId);
				}

				manager.updateAppWidget(appWidgetId, updateViews);

			}

		}

		@Override
		public void onDestroy() {
			Utils.LogMessage(TAG, " UpdateService - onDestroy");
			super.onDestroy();
		}

	}

}
