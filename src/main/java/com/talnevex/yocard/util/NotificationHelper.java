/*
 * Turns an incoming push Intent into a status-bar notification. generateNotification reads the
 * action type and entity id from string extras. Depending on the action, it refreshes stored
 * offers or marks a sync event pending, then starts the event sync. It posts a notification whose
 * tap opens MainActivity with the push extras. Nothing happens without a current user, and the
 * UpdateEvents action only syncs events without notifying.
 */
package com.talnevex.yocard.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.talnevex.yocard.App;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.OfferDbHelper;
import com.talnevex.yocard.data.helper.SyncDbHelper;
import com.talnevex.yocard.entries.Offer;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.restapi.RestApi;
import com.talnevex.yocard.restapi.core.RequestCallBack;
import com.talnevex.yocard.restapi.request.GetOffersRequest;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.ArrayList;
import java.util.Date;

public class NotificationHelper {
    public static final String TAG                  = NotificationHelper.class.getSimpleName();
    /**
     * Extra keys read from the push Intent; the action type and entity id arrive as strings and
     * are parsed as integers.
     */
    public static final String EXTRA_ACTION_TYPE    = "actionType";
    public static final String EXTRA_ENTITY_ID      = "entityId";
    public static final String EXTRA_MESSAGE        = "message";
    public static final String EXTRA_TITLE          = "title";

    /**
     * Action codes matched against the parsed EXTRA_ACTION_TYPE value; the code also becomes the
     * notification tag when the notification is posted.
     */
    public static interface Actions {
        public static final int Info                    = 0;

        public static final int NewMessage              = 1;

        public static final int NewCard                 = 2;

        public static final int NewPoints               = 3;

        public static final int CheckinReminder         = 4;

        public static final int Win                     = 5;

        public static final int UpdateEvents            = 6;

        public static final int NewRetailer             = 7;

        public static final int NewCoupons              = 8;
        /**
         * New loyalty card in offers
         */
        public static final int NEW_LOYALTY_CARD_IN_OFFERS          = 9;
        /**
         * New discount card in offers
         */
        public static final int NEW_DISCOUNT_CARD_IN_OFFERS         = 10;
        /**
         * New coupon in offers
         */
        public static final int NEW_COUPON_IN_OFFERS                = 11;
        /**
         * New loyalty coupon in offers list
         */
        public static final int NEW_LOYALTY_COUPON_IN_OFFERS        = 12;
        /**
         * New loyalty coupon in user loyalty cards
         */
        public static final int NEW_COUPON_IN_LOYALTY_CARD          = 13;
    }

    public static void generateNotification(Context context, Intent receiverIntent) {
        // Every received bundle is logged through Utils.logError.
        Utils.logError(TAG, "received: " + receiverIntent.getExtras());
        User user = User.get();
        if (user == null) {
            return;
        }
        String message = receiverIntent.getStringExtra(EXTRA_MESSAGE);

        // Missing or non-numeric extras leave -1, because parseInt throws for null or bad text and
        // the exception is swallowed. An action of -1 matches no case but still posts a
        // notification tagged "-1".
        int actionType = -1;
        int entityId = -1;
        try {
            actionType = Integer.parseInt(receiverIntent.getStringExtra(EXTRA_ACTION_TYPE));
        } catch (Exception ignored) {}
        try {
            entityId = Integer.parseInt(receiverIntent.getStringExtra(EXTRA_ENTITY_ID));
        } catch (Exception ignored) {}

        // Returns before any notification is built, so an events update is silent.
        if (actionType == NotificationHelper.Actions.UpdateEvents) {
            SyncService.syncEvents(context, false);
            return;
        }

        // The same drawable serves as the small icon and, decoded to a bitmap, as the large icon.
        int icon = R.drawable.ic_notification;
        int iconBig = R.drawable.ic_notification;

        boolean showNotify = true;
        boolean updateEvents = true;

        switch (actionType) {
            case NotificationHelper.Actions.NEW_LOYALTY_CARD_IN_OFFERS:
            case NotificationHelper.Actions.NEW_DISCOUNT_CARD_IN_OFFERS:
            case NotificationHelper.Actions.NEW_COUPON_IN_OFFERS:
            case NotificationHelper.Actions.NEW_LOYALTY_COUPON_IN_OFFERS:
                // Starts a fresh offers download, and the notification below is posted without
                // waiting for it. The update date is stored only after the offers from a
                // successful response are saved.
                RestApi.init().getOffers(new RequestCallBack<GetOffersRequest.GetOffersResponse>() {
                    @Override
                    public void onResponse(GetOffersRequest.GetOffersResponse res) {
                        if (res.isOk()) {
                            ArrayList<Offer> offers = res.getOffers();
                            ContentResolver cr = App.get().getContentResolver();
                            OfferDbHelper.saveOffers(cr, offers, new OfferDbHelper.OnSaveOffersListener() {
                                @Override
                                public void onSaveOffers() {
                                    SharedPrefFacade.setOffersUpdateDate(new Date());
                                }
                            });
                        }
                    }
                });
                break;
            case NotificationHelper.Actions.NewMessage:
                // Marks the message sync action pending before the event sync further down is
                // started.
                SyncDbHelper.setStatus(context.getContentResolver(), SyncEvent.Status.PENDING, SyncEvent.Action.SYNC_MESSAGES);
                break;
            case NotificationHelper.Actions.NewCard:
                break;
            case NotificationHelper.Actions.NEW_COUPON_IN_LOYALTY_CARD:
                // Same as for messages, but for the loyalty program update action.
                SyncDbHelper.setStatus(context.getContentResolver(), SyncEvent.Status.PENDING, SyncEvent.Action.UPDATE_LOYALTY_PROGRAM);
                break;
            case NotificationHelper.Actions.NewCoupons:
                break;
            case NotificationHelper.Actions.NewRetailer:
                break;
            case NotificationHelper.Actions.CheckinReminder:
                break;
            case NotificationHelper.Actions.Win:
                break;
        }

        // updateEvents is never cleared, so every action that reaches this point starts an event
        // sync.
        if (updateEvents) {
            SyncService.syncEvents(context, false);
        }

        // The device's default notification sound.
        Uri uriSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The title is the app name plus the notification title string. A null or empty message
        // becomes empty text, and auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconBig))
                .setSound(uriSound)
                .setContentTitle(context.getString(R.string.app_name) + " " + context.getString(R.string.notification_title))
                .setContentText(TextUtils.isEmpty(message)? "" : message)
                .setAutoCancel(true);

        Intent resultIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP delivers the intent to a MainActivity already at the top instead of starting
        // another one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        if (showNotify) {
            // Copies every push extra and sets NOTIFY_URI as the data of the intent that
            // MainActivity receives.
            resultIntent.putExtras(receiverIntent.getExtras());
            resultIntent.setData(MainActivity.Uris.NOTIFY_URI);
        }
        // Each notification gets its own request code, so every PendingIntent keeps its own extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The action is the tag and the entity is the id. A repeated pair replaces the shown
        // notification.
        mNotificationManager.notify(String.valueOf(actionType), entityId, mBuilder.build());
    }
}
