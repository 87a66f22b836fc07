/*
 * Runs the app's background sync work: each SyncEvent action is mapped to a handler that either
 * pulls data from the remote API into the content provider or pushes locally pending changes up to
 * the server. run executes blocking handlers and returns whether the event succeeded, while
 * runAsync enqueues callback-based requests on the App request queue and later finishes or
 * postpones the event from the callbacks. Handlers pass work along by marking further SyncEvent
 * actions as PENDING through SyncDbHelper; getEvents turns server event codes into such actions,
 * and card syncing queues image downloads and uploads. The handlers share the provider tables,
 * User.get(), shared preferences and the MainReceiver refresh channel, and several check
 * isPossibilityToSync before any network call.
 */
package com.talnevex.yocard.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.talnevex.yocard.App;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.bluetooth.BleServiceRequester;
import com.talnevex.yocard.data.helper.BranchesDbHelper;
import com.talnevex.yocard.data.helper.CardsDbHelper;
import com.talnevex.yocard.data.helper.ClientsDbHelper;
import com.talnevex.yocard.data.helper.IdentifiersDbHelper;
import com.talnevex.yocard.data.helper.IndoorDbHelper;
import com.talnevex.yocard.data.helper.LayoutsDbHelper;
import com.talnevex.yocard.data.helper.LocationRegionDbHelper;
import com.talnevex.yocard.data.helper.MessagesDbHelper;
import com.talnevex.yocard.data.helper.PointsDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.helper.StatisticDbHelper;
import com.talnevex.yocard.data.helper.SyncDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.BlackListTable;
import com.talnevex.yocard.data.table.BranchesTable;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.data.table.LoyaltyCouponCategoryTable;
import com.talnevex.yocard.data.table.LoyaltyProgramCouponsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;
import com.talnevex.yocard.data.table.TableField;
import com.talnevex.yocard.data.table.TemplatesTable;
import com.talnevex.yocard.development.log.FileLog;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.BaseClient;
import com.talnevex.yocard.entries.BaseMessage;
import com.talnevex.yocard.entries.BaseShop;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.entries.CouponCard;
import com.talnevex.yocard.entries.CustomerAction;
import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.entries.LocationRegion;
import com.talnevex.yocard.entries.ServerEvent;
import com.talnevex.yocard.entries.Shop;
import com.talnevex.yocard.entries.StatEntry;
import com.talnevex.yocard.entries.SyncEvent;
import com.talnevex.yocard.entries.SystemMessage;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.entries.UserCard;
import com.talnevex.yocard.remote.ChangeSubscribeStatusRequest;
import com.talnevex.yocard.remote.DeleteCardRequest;
import com.talnevex.yocard.remote.DeleteUserCardRequest;
import com.talnevex.yocard.remote.GetCardRequest;
import com.talnevex.yocard.remote.GetClientDefaultTemplates;
import com.talnevex.yocard.remote.GetClientShopsRequest;
import com.talnevex.yocard.remote.GetClientsRequest;
import com.talnevex.yocard.remote.GetConfigurationRequest;
import com.talnevex.yocard.remote.GetCouponRequest;
import com.talnevex.yocard.remote.GetEventsRequest;
import com.talnevex.yocard.remote.GetImageByHashRequest;
import com.talnevex.yocard.remote.GetImageStreamByHashRequest;
import com.talnevex.yocard.remote.GetLoyaltyProgramRequest;
import com.talnevex.yocard.remote.GetMessagesRequest;
import com.talnevex.yocard.remote.GetRequestedCardRequest;
import com.talnevex.yocard.remote.GetShopRequest;
import com.talnevex.yocard.remote.GetUserCardsRequest;
import com.talnevex.yocard.remote.PostUserCardRequest;
import com.talnevex.yocard.remote.RedeemCouponRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.remote.SendCardUsageStatistic;
import com.talnevex.yocard.remote.SendCustomerActionsStatistic;
import com.talnevex.yocard.remote.SendPushIdentifier;
import com.talnevex.yocard.remote.SynchronizeCardsRequest;
import com.talnevex.yocard.remote.UpdateBlackListRequest;
import com.talnevex.yocard.remote.UpdateMessageRequest;
import com.talnevex.yocard.remote.UpdateUserCardRequest;
import com.talnevex.yocard.remote.UploadScannedPhotoRequest;
import com.talnevex.yocard.remote.WithdrawPointsRequest;
import com.talnevex.yocard.remote.customer.GetIdentifiersRequest;
import com.talnevex.yocard.remote.customer.UpdateIdentifierRequest;
import com.talnevex.yocard.restapi.RestApi;
import com.talnevex.yocard.restapi.core.BaseResponse;
import com.talnevex.yocard.restapi.core.BaseYocardRequest;
import com.talnevex.yocard.restapi.core.RequestCallBack;
import com.talnevex.yocard.restapi.request.GetIndoorMapRequest;
import com.talnevex.yocard.restapi.request.GetLocationRegionsRequest;
import com.talnevex.yocard.restapi.request.GetShopAsyncRequest;
import com.talnevex.yocard.restapi.request.UpdateVersionRequest;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.addcard.EditCardActivity;
import com.talnevex.yocard.ui.activity.rate.RateUsActivity;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.FileUtils;
import com.talnevex.yocard.ui.tools.HashUtils;
import com.talnevex.yocard.ui.tools.IOUtilities;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.MainReceiver;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.DateTools;
import com.talnevex.yocard.util.DeviceHelper;
import com.talnevex.yocard.util.Lists;
import com.talnevex.yocard.util.Preferences;
import com.talnevex.yocard.util.SharedPrefFacade;
import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stateless collection of static sync routines; nothing here is cached between calls, so every
 * handler re-reads the provider, preferences and the current User each time it runs.
 */
public class SyncHelper {

    private static final String TAG = SyncHelper.class.getSimpleName();

    /**
     * Dispatches a blocking sync action to its handler and returns that handler's result. The
     * result starts as true, so an action with no case in this switch, such as
     * SEND_VERSION_TO_SERVER, GET_LOCATION_REGIONS or GET_INDOOR_MAP which runAsync handles,
     * reports success here without doing any work.
     */
    public static boolean run(Context context, SyncEvent event) {
        boolean result = true;
        switch (event.action) {
            case SYSTEM_OPERATIONS:
                result = systemOperations(context);
                break;
            case GET_EVENTS:
                result = getEvents(context);
                break;
            case SYNC_CARDS:
                result = syncCards(context, event);
                break;
            case SYNC_CLIENT_SHOPS:
                result = syncClientShops(context, event);
                break;
            case SYNC_SHOPS:
                result = syncShops(context, event);
                break;
            case SYNC_MESSAGES:
                result = syncMessages(context, event);
                break;
            case SEND_STATISTICS:
                result = sendStatistics(context);
                break;
            case SEND_USER_PUSH_ID:
                result = sendUserPushId(context);
                break;
            case SEND_UNREGISTERED_PUSH_ID:
                result = sendUnregisterPushId(context);
                break;
            case SYNC_CLIENTS:
                result = syncClients(context, event);
                break;
            case SYNC_CLIENTS_SUBSCRIPTION:
                result = syncClientsSubscription(context);
                break;
            case SEND_USER_IDENTIFIERS:
                result = sendUserIdentifiers(context);
                break;
            case GET_USER_IDENTIFIERS:
                result = getUserIdentifiers(context);
                break;
            case GET_CONFIGURATION:
                result = getServerConfiguration(context);
                break;
            case SEND_SOCIAL_MESSAGE:
                result = SendSocialMessageLog();
                break;
            case GET_EMPTY_IMAGES:
                result = getEmptyImages(context);
                break;
            case SEND_DELETE_CARDS:
                result = sendDeleteCards(context);
                break;
            case POST_UPDATE_USER_CARDS:
                result = postUpdateUserCards(context);
                break;
            case GET_USER_CARDS:
                result = getUserCards(context);
                break;
            case UPLOAD_FRONT_IMAGE:
            case UPLOAD_BACK_IMAGE:
                // Both upload actions share one handler, which reads event.action again to decide
                // between the front and the back image.
                result = uploadUserCardsImages(context, event);
                break;
            case UPDATE_OPERATIONS:
                // Update operations are handed whole to UpdateHelper, with the same context and
                // event.
                result = UpdateHelper.runUpdate(context, event);
                break;
            case REDEEM_POINTS:
                result = checkPointsToRedeem(context, event);
                break;
            case REDEEM_COUPON:
                result = checkCouponsToRedeem(context, event);
                break;
            case CLENUP_DB:
                result = clenupApp(context, event);
                break;
            case RESET_PIN:
                result = resetUserPin(context, event);
                break;
            case UPDATE_LOYALTY_PROGRAM:
                result = updateLoyaltyProgram(context, event);
                break;
            case UPDATE_FRONT_CARD_IMAGE:
                result = updateCardImage(context, event, true);
                break;
            case UPDATE_BACK_CARD_IMAGE:
                result = updateCardImage(context, event, false);
                break;
            case UPDATE_BLACK_LIST:
                result = updateBlackList(context, event);
                break;
		}
        return result;
    }

    /**
     * Starts callback-driven requests for the listed actions and returns at once, before any
     * response arrives. Completion is reported only through event.finish or event.postpone inside
     * the callbacks; for any action not listed here nothing is sent and the event is neither
     * finished nor postponed by this method.
     */
    public static void runAsync(final Context context, final SyncEvent event) {
        final ContentResolver resolver = context.getContentResolver();
        switch (event.action) {
            case SYNC_SHOPS:
                event.action.toString();
                // -1 marks an unusable id: Integer.parseInt throws NumberFormatException for null,
                // empty or non-numeric objectId, which leaves shopId at -1. A literal "-1" also
                // ends up on the postpone path.
                int shopId = -1;
                try {
                    shopId = Integer.parseInt(event.objectId);
                } catch (NumberFormatException ignored) {
                }

                if (shopId != -1) {
                    final GetShopAsyncRequest shopRequest = new GetShopAsyncRequest(shopId, new BaseYocardRequest.RequestCallback<GetShopAsyncRequest.GetShopResult>() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A transport or server error postpones the event instead of finishing
                            // it, leaving it to be run again later.
                            event.postpone(resolver);
                        }

                        @Override
                        public void onResponse(GetShopAsyncRequest.GetShopResult response) {
                            // Only a non-null shop is written; a null response or a response
                            // without a shop still finishes the event, so only onErrorResponse
                            // leads to a postpone.
                            if (response != null) {
                                if (response.shop != null) {
                                    BranchesDbHelper.updateShop(resolver, new Shop(response.shop));
                                }
                            }
                            event.finish(resolver);
                        }
                    });

                    App.get().addRequest(shopRequest);
                } else {
                    // With no usable shop id no request is made and the event is postponed
                    // straight away.
                    event.postpone(context.getContentResolver());
                }
                break;
            case SEND_VERSION_TO_SERVER: {
                // The version name and numeric version code are reported together in one request;
                // success finishes the event and any error postpones it.
                String version = DeviceHelper.getVersionName(context);
                int codeVersion = DeviceHelper.getVersionCode(context);
                App.get().addRequest(new UpdateVersionRequest(version, codeVersion, new BaseYocardRequest.RequestCallback<BaseResponse>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        event.postpone(resolver);
                    }

                    @Override
                    public void onResponse(BaseResponse response) {
                        event.finish(resolver);
                    }
                }));
                break;
            }
            case GET_LOCATION_REGIONS:
                FileLog.appendLog("GET_LOCATION_REGIONS: ");
                getLocationRegions(event, context);
                break;
            case GET_INDOOR_MAP:
                getIndoorMaps(event, resolver);
                break;
        }
    }

    /**
     * Treats event.objectId as a server client id, downloads that client's branch list and records
     * each branch as a pending shop row. A failed download returns false so the event can be
     * retried; a failed insert for one branch is logged and the loop moves on, so the method still
     * returns true. An empty or null objectId makes no request and returns true.
     */
    private static boolean syncClientShops(Context context, SyncEvent event) {
        String serverClientId = event.objectId;

        if (!TextUtils.isEmpty(serverClientId)) {

            List<BaseShop> receivedShopList = new ArrayList<>();
            try {
                receivedShopList = new GetClientShopsRequest(serverClientId).execute();
            } catch (RemoteException e) {
                Utils.logError(TAG, "loadCardShops", e);
                return false;
            }

            for (BaseShop baseShop : receivedShopList) {
                try {
                    // Only the branch id and the Pending status code are stored here; no further
                    // shop details from the response are written by this call.
                    BranchesDbHelper.insertBaseShop(context.getContentResolver(), baseShop.getBranchId(),
                            BaseShop.Status.Pending.code());
                } catch (SQLException e) {
                    Utils.logError(TAG, "loadCardShops", e);
                }
            }
        }
        return true;
    }

    /**
     * Re-downloads one side of a card image for the card whose local row id is in event.objectId.
     * It returns false for an unparsable id, a card that is not found or a failed download, and
     * true only when the new file was saved. The screen height from Config is passed as the
     * requested image width.
     */
    private static boolean updateCardImage(Context context, SyncEvent event, boolean isFront) {
        boolean imageLoaded = false;
        ContentResolver resolver = context.getContentResolver();
        boolean saveToSdCard = Config.storeToSdCard(context);

        int cardDbId = -1;
        try {
            cardDbId = Integer.parseInt(event.objectId);
        } catch (NumberFormatException ex) {
            Utils.logError(TAG, ex);
        }

        if (cardDbId != -1) {
            BaseCard receivedCard = CardsDbHelper.getBaseCard(resolver, cardDbId);
            if (receivedCard != null) {
                int width = Config.get(context.getApplicationContext()).getScreenHeight();
                // Cached copies of both sides are deleted before the download, even when only one
                // side is being reloaded.
                ImageUtilities.deleteCacheCardImages(context, receivedCard.frontFilename, receivedCard.backImageName);
                // On success loadCardImage has already written the new file name into
                // receivedCard.frontFilename or backImageName, which the next call stores in the
                // provider.
                imageLoaded = loadCardImage(context, resolver, receivedCard, saveToSdCard, isFront, width);
                if (imageLoaded) {
                    CardsDbHelper.updateCardImageFilename(context, resolver, receivedCard, saveToSdCard);
                }

                // Only a successful front reload sends MainReceiver refresh code 9, carrying the
                // card's local id under "card_id"; a back reload sends nothing.
                if (isFront && imageLoaded) {
                    Bundle message = new Bundle();
                    message.putInt("card_id", cardDbId);
                    MainReceiver.refresh(context, 9, message);
                }
            }
        }
        return imageLoaded;
    }

    /**
     * Refreshes one loyalty program, its coupons and coupon categories from the server, keyed by
     * the server id in event.objectId (null becomes -1 and is still requested). A null response,
     * including a logged RemoteException, returns false and changes nothing. Status 2 removes the
     * program row and inserts no coupons, and the pruning step at the end then deletes every local
     * coupon of that program because the server coupon list stays empty.
     */
    private static boolean updateLoyaltyProgram(Context context, SyncEvent event) {
        ContentResolver resolver = context.getContentResolver();

        int loyaltyProgramId;
        if (event.objectId != null) {
            loyaltyProgramId = Integer.parseInt(event.objectId);
        } else {
            loyaltyProgramId = -1;
        }

        GetLoyaltyProgramRequest.GetLoyaltyProgramResponse loyaltyProgram = null;
        try {
            loyaltyProgram = new GetLoyaltyProgramRequest(loyaltyProgramId).execute();
        } catch (RemoteException ex) {
            Utils.logError("updateLoyaltyProgram", ex);
        }

        boolean result;

        if (loyaltyProgram != null) {
            int loyaltyStatus = loyaltyProgram.status;
            String loyaltyServerId = Integer.toString(loyaltyProgramId);

            // Existing program row: status 2 deletes it and any other status overwrites it with
            // the server values.
            if (ProviderHelper.hasData(resolver,
                    ProviderContract.Loyalties.CONTENT_URI,
                    LoyaltyProgramTable.server_id + "=?",
                    loyaltyServerId)) {
                if (loyaltyStatus == 2) {
                    resolver.delete(ProviderContract.Loyalties.CONTENT_URI,
                            LoyaltyProgramTable.server_id + "=?",
                            new String[]{loyaltyServerId});
                } else {
                    resolver.update(ProviderContract.Loyalties.CONTENT_URI,
                            loyaltyProgram.getContentValues(),
                            LoyaltyProgramTable.server_id + "=?",
                            new String[]{loyaltyServerId});
                }

                // Runs for both the delete and the update branch, copying the server's current
                // balance into point_balance of every card whose loyalty_program_id equals this
                // program's server id.
                ContentValues cardValues = new ContentValues();
                cardValues.put(CardsTable.point_balance.name(), loyaltyProgram.currentBalance);

                resolver.update(ProviderContract.Cards.CONTENT_URI,
                        cardValues,
                        CardsTable.loyalty_program_id + "=?",
                        new String[]{loyaltyServerId});
            } else {
                // A program that is not stored locally is inserted unless its status is 2, so a
                // removed program is never created.
                if (loyaltyStatus != 2) {
                    resolver.insert(ProviderContract.Loyalties.CONTENT_URI,
                        loyaltyProgram.getContentValues());
                }
            }

            // Collects every coupon the server returned for this program; the pruning loop below
            // deletes local coupons that are not in this list.
            ArrayList<GetLoyaltyProgramRequest.GetLoyaltyProgramResponse.CouponResponse> couponsListFromServer = new ArrayList<>();

            if (loyaltyProgram.couponList != null) {
                if (loyaltyStatus != 2) {
                    for (GetLoyaltyProgramRequest.GetLoyaltyProgramResponse.CouponResponse loyaltyCoupon : loyaltyProgram.couponList) {
                        couponsListFromServer.add(loyaltyCoupon);

                        String couponServerId = Integer.toString(loyaltyCoupon.id);

                        // isNeedAddLoyaltyCoupon returns true when a row with both ids already
                        // exists, so true takes the update path and false the insert path.
                        if (isNeedAddLoyaltyCoupon(resolver, couponServerId, loyaltyServerId)) {
                            resolver.update(ProviderContract.LoyaltyCoupons.CONTENT_URI,
                                    loyaltyCoupon.getContentValues(),
                                    LoyaltyProgramCouponsTable.server_id + "=? AND " + LoyaltyProgramCouponsTable.loyalty_server_id + "=?",
                                    new String[]{couponServerId, loyaltyServerId});
                        } else {
                            resolver.insert(ProviderContract.LoyaltyCoupons.CONTENT_URI,
                                    loyaltyCoupon.getContentValues());
                        }
                    }
                }
            }

            // Categories are replaced wholesale: every category row of this program is deleted,
            // then the server's categories are inserted again. An empty or null category list
            // therefore leaves the program with no categories.
            resolver.delete(ProviderContract.LoyaltyCouponCategories.CONTENT_URI,
                    LoyaltyCouponCategoryTable.server_loyalty_id + "=?",
                    new String[]{loyaltyServerId});

            if (loyaltyProgram.categoryList != null) {
                if (loyaltyProgram.categoryList.size() > 0) {
                    for (GetLoyaltyProgramRequest.GetLoyaltyProgramResponse.CategoryResponse couponCategory : loyaltyProgram.categoryList) {
                        resolver.insert(ProviderContract.LoyaltyCouponCategories.CONTENT_URI,
                                couponCategory.getConntentValues());
                    }
                }
            }

            // Reads every local coupon of this program so that rows the server no longer returns
            // can be removed.
            Cursor cursor = ProviderHelper.getCursor(resolver,
                    ProviderContract.LoyaltyCoupons.CONTENT_URI,
                    new TableField[]{
                        LoyaltyProgramCouponsTable._id,
                        LoyaltyProgramCouponsTable.server_id,
                        LoyaltyProgramCouponsTable.loyalty_server_id
                    },
                    LoyaltyProgramCouponsTable.loyalty_server_id + "=?",
                    loyaltyServerId);

            if (cursor != null) {
                cursor.moveToFirst();

                // The loop runs getCount() times after moveToFirst, so an empty cursor gives zero
                // iterations and nothing is read. Example: server coupons 11 and 12, local coupons
                // 11, 12 and 13 for the same program; only 13 fails isCouponHaveOnList and is
                // deleted.
                for (int i = 0; i < cursor.getCount(); i++) {
                    Integer serverIdFromCursor = cursor.getInt(cursor.getColumnIndex(LoyaltyProgramCouponsTable.server_id.name()));
                    Integer loyaltyServerIdFromCursor = cursor.getInt(cursor.getColumnIndex(LoyaltyProgramCouponsTable.loyalty_server_id.name()));

                    if (!isCouponHaveOnList(couponsListFromServer, serverIdFromCursor, loyaltyServerIdFromCursor)) {
                        resolver.delete(ProviderContract.LoyaltyCoupons.CONTENT_URI,
                                LoyaltyProgramCouponsTable.server_id + "=? AND " + LoyaltyProgramCouponsTable.loyalty_server_id + "=?",
                                new String[] {Integer.toString(serverIdFromCursor), Integer.toString(loyaltyServerIdFromCursor)});
                    }

                    cursor.moveToNext();
                }

                cursor.close();
            }

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Linear scan that reports whether the server list holds a coupon with both the given coupon
     * id and the given program id. Null entries are skipped and an empty list returns false, so
     * every local coupon is deleted when the server list is empty.
     */
    private static boolean isCouponHaveOnList(ArrayList<GetLoyaltyProgramRequest.GetLoyaltyProgramResponse.CouponResponse> couponsListFromServer, int serverId, int loyaltyProgramId) {
        boolean result = false;

        for(GetLoyaltyProgramRequest.GetLoyaltyProgramResponse.CouponResponse couponResponse : couponsListFromServer) {
            if (couponResponse != null) {
                if (couponResponse.loyaltyProgramId == loyaltyProgramId) {
                    if (couponResponse.id == serverId) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns true when a coupon row with this server id and this program server id already
     * exists, which the caller uses to pick update over insert.
     */
    private static boolean isNeedAddLoyaltyCoupon(ContentResolver resolver, String couponServerId, String loyaltyServerId) {
        return ProviderHelper.hasData(resolver,
                ProviderContract.LoyaltyCoupons.CONTENT_URI,
                LoyaltyProgramCouponsTable.server_id + "=? AND " + LoyaltyProgramCouponsTable.loyalty_server_id + "=?",
                couponServerId,
                loyaltyServerId);
    }

    /**
     * Clears the stored PIN hash from the user preference file and turns off the PIN access
     * setting in the default preferences. Both edits use commit, so they are written before the
     * method returns true.
     */
    private static boolean resetUserPin(Context context, SyncEvent event) {
        SharedPreferences pref = context.getSharedPreferences("com.talnevex.yocard.user", Context.MODE_PRIVATE);
        pref.edit().remove("pincode_hash_key").commit();

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("enable_pin_code_to_access_app",
                        false).commit();

        return true;
    }

    /**
     * Sends a delete with no selection to the cleanup URI, leaving to the provider which tables
     * are cleared, then removes the stored User. It returns true in every case.
     */
    private static boolean clenupApp(Context context, SyncEvent event) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(ProviderContract.Systems.CLENUP_CONTENT_URI, null, null);
        User.remove(context);

        return true;
    }

    /**
     * Pushes coupons that were redeemed locally to the server. Rows with redeemed=1 whose template
     * type is LoyaltyCard or RegularCoupon are each sent with their card_id and qr_code_ref, and a
     * card is deleted only after its request reports success; failed rows keep redeemed=1 and are
     * found again on the next run. The result is false only when isPossibilityToSync fails.
     */
    private static boolean checkCouponsToRedeem(Context context, SyncEvent event) {
        boolean result;
        if (!isPossibilityToSync(context)) {
            result = false;
        } else {
            ContentResolver resolver = context.getContentResolver();

            Cursor cursor = resolver.query(
                    ProviderContract.Cards.CONTENT_URI, null,
                    CardsTable.redeemed + "=1 AND "
                        + CardsTable.card_template_type + " IN (" +
                            BaseCard.CardTemplateType.LoyaltyCard.code() + "," +
                            BaseCard.CardTemplateType.RegularCoupon.code() + " )",
                    null, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    int couponId = cursor.getInt(cursor.getColumnIndex(CardsTable.card_id.name()));
                    boolean success = false;
                    try {
                        success = new RedeemCouponRequest(
                                couponId,
                                cursor.getString(cursor.getColumnIndex(CardsTable.qr_code_ref.name())))
                                .execute();
                    } catch (RemoteException e) {
                        Utils.logError(TAG, e);
                    }

                    // CardsDbHelper.deleteCard is called with the card_id column value read from
                    // this row.
                    if (success) {
                        CardsDbHelper.deleteCard(resolver, couponId);
                    }
                }

                cursor.close();
            }

            result = true;
        }

        return result;
    }

    /**
     * Sends pending point withdrawals stored in the Points table. Columns are read by position (0
     * as row id, and 6, 2 and 4 as request arguments), so these indexes must match
     * PointsDbHelper.Query.PROJECTION. A row is deleted only when its request succeeds. After the
     * loop SYNC_CARDS is marked pending if at least one withdrawal succeeded. The result is false
     * only when offline.
     */
    private static boolean checkPointsToRedeem(Context context, SyncEvent event) {
        boolean result = false;

        if (isPossibilityToSync(context)) {
            boolean needToUpdateCards = false;
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(ProviderContract.Points.CONTENT_URI,
                    PointsDbHelper.Query.PROJECTION, null, null, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    String pointId = cursor.getString(0);
                    boolean success = false;
                    try {
                        success = new WithdrawPointsRequest(
                                cursor.getInt(6),
                                cursor.getInt(2),
                                "",
                                cursor.getString(4))
                                .execute();
                    } catch (RemoteException e) {
                        Utils.logError(TAG, e);
                    }

                    if (success) {
                        resolver.delete(ProviderContract.Points.CONTENT_URI, "_id=?",
                                new String[]{pointId});
                    }

                    // Works as needToUpdateCards |= success: the flag stays false while every
                    // request fails and stays true once one succeeds. Example: fail, success, fail
                    // gives false, true, true.
                    if (!needToUpdateCards && !success) {
                        needToUpdateCards = false;
                    } else {
                        needToUpdateCards = true;
                    }
                }

                cursor.close();
            }

            if (needToUpdateCards) {
                SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, SyncEvent.Action.SYNC_CARDS);
            }

            result = true;
        }

        return result;
    }

    /**
     * Pushes subscription changes for server clients flagged updated=1 that have a server_id,
     * sending each client's subscribe_type. A successful request clears the client's updated flag,
     * and a failed one leaves it set for a later run. The result is true when no rows match or
     * every request succeeds, and false if any request fails.
     */
    private static boolean syncClientsSubscription(Context context) {
        boolean result = true;

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();

        String selection = ClientsTable.type + "=" + BaseClient.Type.SERVER.code() +
                " AND " + ClientsTable.updated + "=1 " +
                " AND " + ClientsTable.server_id + " NOT NULL";

        // A null selection-args array is used because the selection embeds the SERVER type code
        // directly in the SQL text.
        Cursor cursor = contentResolver.query(ProviderContract.Clients.CONTENT_URI, null, selection, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                boolean success = false;

                try {
                    // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                    // missing, which is caught below and counts as a failure for that row.
                    success = new ChangeSubscribeStatusRequest(
                            cursor.getInt(cursor.getColumnIndexOrThrow(ClientsTable.server_id.name())),
                            cursor.getInt(cursor.getColumnIndexOrThrow(ClientsTable.subscribe_type.name())))
                            .execute();
                } catch (IllegalArgumentException e) {
                    Utils.logError(TAG, e);
                } catch (RemoteException e) {
                    Utils.logError(TAG, e);
                }

                if (success) {
                    // One ContentValues object is reused across rows, so it is cleared before each
                    // update to carry only the updated flag.
                    values.clear();
                    values.put(ClientsTable.updated.name(), false);
                    contentResolver.update(ProviderContract.Clients.CONTENT_URI, values, "_id=?",
                            new String[] {cursor.getString(cursor.getColumnIndex("_id"))});
                }

                // Once one request has failed the result stays false. Example: success, failure,
                // success gives true, false, false.
                if (!result || !success) {
                    result = false;
                } else {
                    result = true;
                }
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Uploads the scanned front or back photo of the user card named by event.objectId; the side
     * comes from whether the action is UPLOAD_FRONT_IMAGE. It returns false for a null objectId, a
     * card that getUserCardToUploadImage does not return, or a failed request.
     */
    private static boolean uploadUserCardsImages(Context context, SyncEvent event) {
        Boolean success = false;

        if (event.objectId != null) {
            UserCard userCard = CardsDbHelper.getUserCardToUploadImage(context.getContentResolver(), event.objectId);

            if (userCard != null) {
                try {
                    success = new UploadScannedPhotoRequest(userCard, event.action == SyncEvent.Action.UPLOAD_FRONT_IMAGE).execute();
                } catch (RemoteException ex) {
                    Utils.logError("uploadUserCardsImages", ex.getMessage(), ex);
                }
            }
        }

        return success;
    }

    /**
     * Polls the server for pending events and turns each into local work, mostly by marking a
     * SyncEvent action PENDING and passing along the event's object id. The result is false when
     * offline or when the request fails, and true when the list was received, even if it is empty.
     * Before polling, SYNC_CLIENTS is queued if the clients-for-server query returns no rows.
     */
    public static boolean getEvents(Context context) {
        boolean syncResult = false;
        if (!isPossibilityToSync(context)) {
            return syncResult;
        }

        ContentResolver contentResolver = context.getContentResolver();

        boolean haveClients = false;
        Cursor cur = contentResolver.query(ProviderContract.Clients.CLIENTS_FOR_SERVER_URI,
                null, null, null, null);

        if (cur != null) {
            haveClients = cur.moveToFirst();
            cur.close();
        }

        if (!haveClients) {
            SyncDbHelper.setStatus(contentResolver, SyncEvent.Status.PENDING, SyncEvent.Action.SYNC_CLIENTS);
        }

        // The list starts empty so that a failed request leaves nothing to process, and the loop
        // below then does nothing.
        List<ServerEvent> eventsList = new ArrayList<ServerEvent>();
        try {
            eventsList = new GetEventsRequest().execute();
            syncResult = true;
        } catch (RemoteException e) {
            Utils.logError("getEvents", e);
        }

        for (ServerEvent event : eventsList) {

            FileLog.appendLog("event: typeId: " + event.typeId + " objectId: " + event.objectId);

            String objectId;
            // 0 and -1 both mean the event has no object; the queued action then gets a null
            // object id.
            if (event.objectId != 0 && event.objectId != -1) {
                objectId = Integer.toString(event.objectId);
            } else {
                objectId = null;
            }

            // event type codes sent by the server
            switch (event.typeId) {
                case 1:
                    SyncDbHelper.setStatus(contentResolver, SyncEvent.Status.PENDING,
                            SyncEvent.Action.GET_USER_IDENTIFIERS);
                    break;
                // Codes 2 and 4 both queue GET_CONFIGURATION, and codes 6 and 7 both queue
                // SYNC_CARDS for the object id. Codes without a case here are skipped.
                case 2:
                    SyncDbHelper.setStatus(contentResolver, SyncEvent.Status.PENDING,
                            SyncEvent.Action.GET_CONFIGURATION);
                    break;
                case 3:
                    SyncDbHelper.setStatus(contentResolver, SyncEvent.Status.PENDING, SyncEvent.Action.SYNC_CLIENTS);
                    break;
                case 4:
                    SyncDbHelper.setStatus(contentResolver, SyncEvent.Status.PENDING,
                            SyncEvent.Action.GET_CONFIGURATION);
                    break;
                case 5:
                    SyncDbHelper.setStatus(contentResolver, SyncEvent.Status.PENDING, objectId,
                            SyncEvent.Action.UPDATE_LOYALTY_PROGRAM);
                    break;
                case 6:
                case 7:
                    SyncDbHelper.setStatus(contentResolver, SyncEvent.Status.PENDING, objectId,
                            SyncEvent.Action.SYNC_CARDS);
                    break;
                case 8:
                    SyncDbHelper.setStatus(contentResolver, SyncEvent.Status.PENDING, objectId,
                            SyncEvent.Action.SYNC_SHOPS);
                    break;
                case 9:
                    SyncDbHelper.setStatus(contentResolver, SyncEvent.Status.PENDING, objectId,
                            SyncEvent.Action.SYNC_MESSAGES);
                    break;
                case 10:
                    SyncDbHelper.setStatus(contentResolver, SyncEvent.Status.PENDING,
                            SyncEvent.Action.CLENUP_DB);
                    break;
                // Code 11 marks every action in SyncEvent.SYNC_ACTIONS pending at once.
                case 11:
                    SyncDbHelper.setStatus(context.getContentResolver(),
                            SyncEvent.Status.PENDING, SyncEvent.SYNC_ACTIONS);
                    break;
                case 12:
                    SyncDbHelper.setStatus(contentResolver, SyncEvent.Status.PENDING,
                            SyncEvent.Action.RESET_PIN);
                    break;
                case 13:
                    SyncDbHelper.setStatus(context.getContentResolver(), SyncEvent.Status.PENDING,
                            SyncEvent.Action.GET_USER_CARDS);
                    break;
                // Code 15 opens RateUsActivity straight from this context; FLAG_ACTIVITY_NEW_TASK
                // is needed to start an activity from a context that is not an Activity.
                case 15:
                    Intent intent = new Intent(context, RateUsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    break;
                // Code 17 sends an in-process broadcast carrying ASK_JOIN_LIFE_URI under "data";
                // only receivers registered with LocalBroadcastManager get it.
                case 17:
                    Intent askJoinLifeIntent = new Intent("com.talnevex.yocard.ACTION_ASK_USER");
                    askJoinLifeIntent.putExtra("data", MainActivity.Uris.ASK_JOIN_LIFE_URI);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(askJoinLifeIntent);
                    break;
                // Code 18 fetches the requested card at once, inside this sync run, instead of
                // queuing an action.
                case 18:
                    getRequestedCard(context, contentResolver);
                    break;
                case 19:
                    SyncDbHelper.setStatus(context.getContentResolver(),
                            SyncEvent.Status.PENDING, SyncEvent.Action.UPDATE_BLACK_LIST);
                    break;
                // Code 20 unregisters from GCM if the device is registered on the server, drops
                // the stored server push id and then calls UIUtils.checkC2DMPushId. With the
                // stored id removed, a later sendUserPushId compares the registration id against
                // the cleared value.
                case 20:
                    if (GCMRegistrar.isRegisteredOnServer(context)) {
                        GCMRegistrar.unregister(context);
                    }
                    SharedPrefFacade.removeServerPushIdentifier();
                    UIUtils.checkC2DMPushId(context);
                    break;
                case 22:
                    SyncDbHelper.setStatus(contentResolver, SyncEvent.Status.PENDING,
                            objectId, SyncEvent.Action.GET_LOCATION_REGIONS);
                    break;
                case 23:
                    SyncDbHelper.setStatus(contentResolver, SyncEvent.Status.PENDING,
                            objectId, SyncEvent.Action.GET_INDOOR_MAP);
                    break;
            }
        }
        return syncResult;
    }

    /**
     * Replaces the local black list with the server's list of client names. When the request fails
     * the list stays null, the table is left as it was and false is returned. Otherwise every row
     * is deleted and each name is inserted in lower case, so an empty server list leaves the table
     * empty and returns true.
     */
    private static boolean updateBlackList(Context context, SyncEvent event) {
        List<String> blackList = null;
        try {
            blackList = new UpdateBlackListRequest().execute();
        } catch (RemoteException e) {
            Utils.logError(TAG, e);
        }

        boolean result;

        if (blackList != null) {
            context.getContentResolver().delete(ProviderContract.BlackListClients.CONTENT_URI, null, null);

            ContentValues values = new ContentValues();
            for (String blackClient: blackList) {
                values.clear();
                values.put(BlackListTable.name.name(), blackClient.toLowerCase());
                context.getContentResolver().insert(ProviderContract.BlackListClients.CONTENT_URI, values);
            }

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Fetches data about a card the server is asking about and, for type 1 or 2 only, broadcasts
     * an ACTION_ASK_USER intent inside the app. The intent carries the data object under
     * "card_data" and ASK_ABOUT_SCANNED_CARD_URI with the tag hash appended under "data". A failed
     * request or any other type sends nothing.
     */
    private static void getRequestedCard(Context context, ContentResolver contentResolver) {
        GetRequestedCardRequest.RequestedCardData cardData = null;
        try {
            cardData = new GetRequestedCardRequest().execute();
        } catch (RemoteException e) {
            Utils.logError(TAG, e);
        }

        if (cardData != null) {
            if (cardData.type == 1 || cardData.type == 2) {
                Intent intent = new Intent("com.talnevex.yocard.ACTION_ASK_USER");
                intent.putExtra("card_data", cardData);
                intent.putExtra("data", Uri.withAppendedPath(MainActivity.Uris.ASK_ABOUT_SCANNED_CARD_URI, cardData.tagHash));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Periodic local and system work that returns true in every case. It adds a system message for
     * each card that CardsDbHelper reports as expiring, refreshes the server configuration and
     * runs first-start setup once. A failed configuration request is only logged and does not
     * change the result.
     */
    public static boolean systemOperations(Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        List<Integer> expiresCardsIdsToShow = CardsDbHelper.getExpiresCardsIdsToShow(contentResolver);
        for (Integer cardId : expiresCardsIdsToShow) {
            MessagesDbHelper.insertSystemMessage(contentResolver, new SystemMessage(context,
                    SystemMessage.SystemType.CardExpires, cardId));
        }

        // Example: three expiring card ids insert three CardExpires messages, and the notification
        // text is built with "(3)", followed by refresh codes 5 and then 4.
        if (expiresCardsIdsToShow.size() > 0) {
            Bundle message = new Bundle();
            message.putString("text", context.getString(R.string.notification_card_expired,
                    "(" + expiresCardsIdsToShow.size() + ")"));
            MainReceiver.refresh(context, 5, message);
            MainReceiver.refresh(context, 4);
        }
        try {
            // Refresh code 6 is sent only when the configuration request returns true.
            if (new GetConfigurationRequest(context, User.get()).execute()) {
                MainReceiver.refresh(context, 6);
            }
        } catch (RemoteException e) {
            Utils.logError("GetServerConfigurationTask", "GetConfigurationRequest", e);
        }

        //first start application
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag defaults to true when absent, so firstStart runs on the first call; the flag is
        // committed only after firstStart returns.
        boolean isFirstStart = pref.getBoolean("first_start", true);
        if (isFirstStart) {
            SyncHelper.firstStart(context);
            pref.edit().putBoolean("first_start", false).commit();
        }

        return true;
    }

    /**
     * Queues GET_USER_CARDS and SYNC_CLIENTS and writes initial preferences through
     * Preferences.from: storage_type is "1" when external storage is available and "0" otherwise,
     * and uploading user cards to the server is switched on.
     */
    private static void firstStart(Context context) {
        SyncDbHelper.setStatus(context.getContentResolver(), SyncEvent.Status.PENDING,
                SyncEvent.Action.GET_USER_CARDS, SyncEvent.Action.SYNC_CLIENTS);


        SharedPreferences pref = Preferences.from(context);
        SharedPreferences.Editor edit = pref.edit();

        edit.putString("storage_type", Utils.isExternalStorageAvailable() ? "1" : "0");
        edit.putBoolean(context.getString(R.string.preference_key_upload_user_card_to_server), true);

        Preferences.commit(edit);
    }

    /**
     * Sends card usage statistics and then customer action statistics, and returns true in every
     * case. Usage rows are removed only after the server confirms them, so rows from a failed send
     * stay in place and are sent again next time. Customer actions are sent even when the usage
     * send fails.
     */
    public static boolean sendStatistics(Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        List<StatEntry> statList = StatisticDbHelper.getCardUsageStatistic(contentResolver);
        if (statList.size() > 0) {
            try {
                boolean success = new SendCardUsageStatistic(User.get(), statList).execute();
                if (success) {
                    StatisticDbHelper.removeCardStatistics(contentResolver, statList);
                }
            } catch (RemoteException e) {
                Utils.logError("SendStatistics", "RemoteException: " + e.getMessage(), e);
            }
        }


        sendCustomerActionStatistics(context);

        return true;
    }

    public static boolean sendCustomerActionStatistics(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        return sendCustomerActionStatistics(contentResolver);
    }

    /**
     * Sends every stored customer action in one request and deletes those rows only on success. An
     * empty list makes no request; the method returns true whatever happens.
     */
    public static boolean sendCustomerActionStatistics(ContentResolver contentResolver) {
        List<CustomerAction> customerActions = StatisticDbHelper.getCustomerActionStatistic(contentResolver);

        if (!customerActions.isEmpty()) {
            try {
                boolean success = new SendCustomerActionsStatistic(customerActions).execute();
                if (success) {
                    StatisticDbHelper.removeCustomerActionStatistics(contentResolver, customerActions);
                }
            } catch (RemoteException e) {
                Utils.logError("SendStatistics", "RemoteException: " + e.getMessage(), e);
            }
        }
        return true;
    }

    /**
     * Brings the local server-client table in line with the server. The local client list is sent,
     * every client the server returns is queued as an update or an insert, and every local
     * SERVER-type client whose server id was not returned is queued for deletion. All changes go
     * into one batch applied at the end. The result is true only when the whole build step
     * finished.
     */
    public static boolean syncClients(Context context, SyncEvent event) {
        boolean syncResult = false;
        ContentResolver contentResolver = context.getContentResolver();
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {
            ContentValues initialValues = new ContentValues();
            List<BaseClient> serverClients = new GetClientsRequest(User.get(),
                    ClientsDbHelper.getClientsListForServer(contentResolver)).execute();
            List<Integer> receivedIdList = new ArrayList<>();

            for (BaseClient client : serverClients) {
                receivedIdList.add(client.getServerId());
                initialValues.clear();

                // The update copies the server fields but leaves the local type and updated
                // columns alone, so a pending subscription change flagged by updated=1 survives a
                // client refresh.
                if (ClientsDbHelper.clientFromServerExist(contentResolver, client.getServerId())) {
                    initialValues.put(ClientsTable.server_id.name(), client.getServerId());
                    initialValues.put(ClientsTable.name.name(), client.getName());
                    initialValues.put(ClientsTable.logoHash.name(), client.logoHash);
                    initialValues.put(ClientsTable.hasPlaces.name(), client.hasPlaces);
                    initialValues.put(ClientsTable.barcodeTypeId.name(), client.barcodeTypeId);
                    initialValues.put(ClientsTable.phone.name(), client.phone);
                    initialValues.put(ClientsTable.keywords.name(), client.keywords);
                    initialValues.put(ClientsTable.client_type_id.name(), client.clientTypeId);
                    initialValues.put(ClientsTable.updated_date.name(),
                            DateTools.toSQL(client.updatedDate));

					batch.add(ContentProviderOperation
                            .newUpdate(ProviderContract.Clients.CONTENT_URI)
                            .withValues(initialValues)
							.withSelection(ClientsTable.server_id + "=?",
                                    new String[] { Integer.toString(client.getServerId()) }).build());
                } else {
                    // New rows take the SERVER type and the server's own updated flag, which
                    // syncClientsSubscription later reads.
                    initialValues.put(ClientsTable.server_id.name(), client.getServerId());
                    initialValues.put(ClientsTable.name.name(), client.getName());
                    initialValues.put(ClientsTable.type.name(), BaseClient.Type.SERVER.code());
                    initialValues.put(ClientsTable.logoHash.name(), client.logoHash);
                    initialValues.put(ClientsTable.hasPlaces.name(), client.hasPlaces);
                    initialValues.put(ClientsTable.barcodeTypeId.name(), client.barcodeTypeId);
                    initialValues.put(ClientsTable.phone.name(), client.phone);
                    initialValues.put(ClientsTable.keywords.name(), client.keywords);
                    initialValues.put(ClientsTable.client_type_id.name(), client.clientTypeId);
                    initialValues.put(ClientsTable.updated_date.name(),
                            DateTools.toSQL(client.updatedDate));
                    initialValues.put(ClientsTable.updated.name(), client.updated);

					batch.add(ContentProviderOperation
                            .newInsert(ProviderContract.Clients.CONTENT_URI)
                            .withValues(initialValues)
                            .build());
                }
            }

            // Server ids of every local SERVER-type client. Example: local 5, 7 and 9 with 5 and 9
            // received from the server queues a delete for 7 only.
            List<Integer> serverIdDbList = ProviderHelper.getIntList(
                    contentResolver,
                    ProviderContract.Clients.CONTENT_URI,
                    ClientsTable.server_id,
                    ClientsTable.type + "=" + BaseClient.Type.SERVER.code());
            for (Integer serverId : serverIdDbList) {
                if (!receivedIdList.contains(serverId)) {
					batch.add(ContentProviderOperation
                            .newDelete(ProviderContract.Clients.CONTENT_URI)
							.withSelection(ClientsTable.server_id + "=?",
                                    new String[] { Integer.toString(serverId) }).build());
                }
            }
			// Reached only when the request and all queuing finished; any caught exception leaves
			// syncResult false.
			syncResult = true;
        } catch (android.database.SQLException e) {
			Utils.logError("SyncClients", "SQLException: " + e.getMessage(), e);
        } catch (RemoteException e) {
			Utils.logError("SyncClients", "RemoteException: " + e.getMessage(), e);
        } catch (Exception ex) {
			Utils.logError("SyncClients", "Exception: " + ex.getMessage(), ex);
        } 

        try {
            // The batch is applied even after an exception, so operations queued before the
            // failure are still carried out, while the deletes, queued last, are missing in that
            // case. Batch errors are logged and do not change syncResult.
            contentResolver.applyBatch("com.talnevex.yocard.data", batch);
        } catch (android.os.RemoteException e) {
            Utils.logError("SyncClients", e);
        } catch (OperationApplicationException e) {
            Utils.logError("SyncClients", e);
        }
		return syncResult;
    }

    /**
     * Refreshes the default card templates of one server client. It returns null on success and
     * otherwise the last exception caught, so a batch failure replaces an earlier fetch error.
     * Each received template is tagged with serverClientId and queued for update or insert by
     * template_id; local templates of that client that were not received are queued for deletion,
     * and the batch is applied even when building it failed partway.
     */
    public static Exception syncClientTemplates(Context context, int serverClientId) {
        Exception err = null;
        ContentResolver contentResolver = context.getContentResolver();
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {
            List<ContentValues> templatesList = new GetClientDefaultTemplates(serverClientId).execute();
            List<String> receivedTemplates = new ArrayList<>();

            for (ContentValues contentValues : templatesList) {
                contentValues.put(TemplatesTable.server_client_id.name(), serverClientId);

                String templateId = contentValues.getAsString(TemplatesTable.template_id.name());
                receivedTemplates.add(templateId);

                if (ProviderHelper.hasData(contentResolver,
                        ProviderContract.CardTemplates.CONTENT_URI,
                        TemplatesTable.template_id + "=?", templateId)) {
                    // The update matches on template_id alone, so a template id already stored is
                    // overwritten whichever client row it belonged to, and takes this client's
                    // server_client_id.
                    batch.add(ContentProviderOperation.newUpdate(ProviderContract.CardTemplates.CONTENT_URI)
                            .withSelection(TemplatesTable.template_id + "=?",
                                    new String[] { templateId }).withValues(contentValues).build());
                } else {
					batch.add(ContentProviderOperation.newInsert(ProviderContract.CardTemplates.CONTENT_URI)
                            .withValues(contentValues).build());
                }
            }

            // Example: the server returns templates A and B while the database holds A, B and C
            // for this client, so a delete for C is queued.
            List<String> templateIdListFromDb = ProviderHelper.getList(contentResolver,
                    ProviderContract.CardTemplates.CONTENT_URI,
                    TemplatesTable.template_id, TemplatesTable.server_client_id + "=?",
                    Integer.toString(serverClientId));
			
			for (String templateServerId : templateIdListFromDb) {
                if (!receivedTemplates.contains(templateServerId)) {
                    batch.add(ContentProviderOperation.newDelete(ProviderContract.CardTemplates.CONTENT_URI)
                            .withSelection(TemplatesTable.template_id + "=?",
                                    new String[] { templateServerId }).build());
                }
            }
        } catch (android.database.SQLException e) {
			Utils.logError("SyncClientTemplates", "SQLException: " + e.getMessage(), e);
            err = e;
        } catch (RemoteException e) {
			Utils.logError("SyncClientTemplates", "RemoteException: " + e.getMessage(), e);
			err = e;
        } catch (Exception ex) {
			Utils.logError("SyncClientTemplates", "Exception: " + ex.getMessage(), ex);
			err = ex;
        }

		try {
            contentResolver.applyBatch("com.talnevex.yocard.data", batch);
        } catch (android.os.RemoteException e) {
            Utils.logError("SyncClientTemplates", e);
			err = e;
        } catch (OperationApplicationException e) {
            Utils.logError("SyncClientTemplates", e);
			err = e;
        }
        return err;
    }

    /**
     * Fetches full shop details from the server and writes them over the local branch rows,
     * returning true in every case. An empty objectId, "-1" or "0" runs a full pass: first the
     * branch lists of user cards and coupon merchants without shops are stored, then every shop
     * reported by getShopsForUpdate is requested. Any other objectId requests that one shop.
     */
    public static boolean syncShops(Context context, SyncEvent event) {
        ContentResolver resolver = context.getContentResolver();
        List<Integer> serverShopIds = new ArrayList<>();
        if (TextUtils.isEmpty(event.objectId) || event.objectId.equals("-1") || event.objectId.equals("0")) {

            loadUserCardsShops(resolver);

            loadCouponShops(resolver);

            Cursor cur = BranchesDbHelper.getShopsForUpdate(resolver);
            if (cur != null) {
                while (cur.moveToNext()) {
                    serverShopIds.add(cur.getInt(cur.getColumnIndexOrThrow(BranchesTable.shop_id.name())));
                }
                cur.close();
            }
        } else {
            // A non-empty objectId that is not "-1" or "0" is parsed as a single server shop id.
            serverShopIds.add(Integer.parseInt(event.objectId));
        }

        List<Shop> shopList = new ArrayList<>();
        try {
            // The requests run one after another inside one try, so the first RemoteException
            // stops the remaining requests, while shops fetched before it are still saved below.
            for (Integer serverShopId : serverShopIds) {
                shopList.add(new GetShopRequest(User.get(), serverShopId).execute());
            }
        } catch (RemoteException e1) {
            Utils.logError("GetShopTask", e1);
        }

        for (Shop shop : shopList) {
            // The local row id is looked up by branch id before updateShop, so the update targets
            // the existing branch row.
            shop.setId(BranchesDbHelper.getBranchDbId(resolver, shop.getBranchId()));
            BranchesDbHelper.updateShop(resolver, shop);
        }

        return true;
    }

    /**
     * Finds merchant ids on cards that have no shop rows for that client and stores each client's
     * branch list as pending shops. Duplicate merchant ids across cards are collected once, and
     * null or empty ids are skipped before any request. A failed download for one client is logged
     * and leaves that client's list empty.
     */
    private static void loadCouponShops(ContentResolver resolver) {
        List<String> clientList = Lists.newArrayList();

        Cursor cur = resolver.query(ProviderContract.Cards.CONTENT_URI,
                new String[] { CardsTable.merchant_id.name() },
                CardsTable.merchant_id + " IS NOT NULL",
                null, null);

        if (cur != null) {
            while (cur.moveToNext()) {
                String serverClientId = cur.getString(0);
                int shopsCount = ProviderHelper.getCount(resolver, ProviderContract.Shops.CONTENT_URI,
                        BranchesTable.client_id + "=?", serverClientId);
                // The shop count runs for each card row, but a client enters the list only once
                // and only while it has no shops. Example: three cards for merchant 12 with no
                // shops add "12" once.
                if (!clientList.contains(serverClientId) && shopsCount == 0) {
                    clientList.add(serverClientId);
                }
            }
            cur.close();
        }

        for (String serverClientId : clientList) {
            if (!TextUtils.isEmpty(serverClientId)) {
                List<BaseShop> receivedShopList = new ArrayList<>();
                try {
                    receivedShopList = new GetClientShopsRequest(serverClientId).execute();
                } catch (RemoteException e) {
                    Utils.logError(TAG, "loadCardShops", e);
                }

                for (BaseShop baseShop : receivedShopList) {
                    try {
                        BranchesDbHelper.insertBaseShop(resolver, baseShop.getBranchId(),
                                BaseShop.Status.Pending.code());
                    } catch (SQLException e) {
                        Utils.logError(TAG, "loadCardShops", e);
                    }
                }
            }
        }
    }

    /**
     * Uses the cards URI with the noshops path, whose rows the provider decides. Column 1 is a
     * local client id mapped to a server id, and column 0 is passed with each received branch to
     * the three-argument insertBaseShop. Server ids 0 and -1 are skipped; a failed download or
     * insert is logged and the loop continues with the next row.
     */
    private static void loadUserCardsShops(ContentResolver resolver) {
        Uri cardsNoShopsUri = ProviderContract.Cards.CONTENT_URI.buildUpon().appendPath("noshops").build();

        Cursor cur = resolver.query(cardsNoShopsUri, null, null, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                int serverId = ClientsDbHelper.getServerId(resolver, cur.getInt(1));
                if (serverId != -1 && serverId != 0) {
                    List<BaseShop> receivedShopList = new ArrayList<>();
                    try {
                        receivedShopList = new GetClientShopsRequest(serverId).execute();
                    } catch (RemoteException e) {
                        Utils.logError(TAG, "loadCardShops", e);
                    }

                    for (BaseShop baseShop : receivedShopList) {
                        try {
                            BranchesDbHelper.insertBaseShop(resolver, cur.getInt(0),
                                    baseShop.getBranchId(), BaseShop.Status.Pending.code());
                        } catch (SQLException e) {
                            Utils.logError(TAG, "loadCardShops", e);
                        }
                    }
                }
            }
            cur.close();
        }
    }

    /**
     * Reports the current GCM registration id to the server only when it differs from the last id
     * the server accepted and a User exists. On success it stores the new id, marks the
     * registration as known to the server and returns true. When nothing needs sending, or no User
     * exists, it returns true without a request; a failed send returns false.
     */
    public static boolean sendUserPushId(Context context) {
        boolean syncResult = false;

        String newPushIdentifier = GCMRegistrar.getRegistrationId(context);
        String serverPushIdentifier = SharedPrefFacade.getServerPushIdentifier();

        if (!newPushIdentifier.equals(serverPushIdentifier) && User.get() != null) {
            try {
                int codeVersion = DeviceHelper.getVersionCode(context);
                boolean success = new SendPushIdentifier(newPushIdentifier, codeVersion).execute();
                if (success) {
                    SharedPrefFacade.setServerPushIdentifier(newPushIdentifier);
                    syncResult = true;
                    GCMRegistrar.setRegisteredOnServer(context, true);
                }
            } catch (RemoteException e) {
                Utils.logError("SendUserPushId", "RemoteException: " + e.getMessage(), e);
            }
        } else
            syncResult = true;

        return syncResult;
    }

    /**
     * Sends the current registration id as unregistered when none is stored yet or the stored one
     * differs. The request is asynchronous, so the method returns true before any response, and
     * the id is stored only when the response is OK; a failed call leaves the stored value
     * unchanged, so the next run sends it again.
     */
    public static boolean sendUnregisterPushId(Context context) {
        final String newPushIdentifier = GCMRegistrar.getRegistrationId(context);
        final String unregisteredPushId = SharedPrefFacade.getUnregisteredPushIdentifier();

        if (TextUtils.isEmpty(unregisteredPushId) || !newPushIdentifier.equals(unregisteredPushId)) {

            RestApi.init().sendUregisteredPushId(newPushIdentifier, new RequestCallBack<BaseResponse>() {
                @Override
                public void onResponse(BaseResponse response) {
                    if (response.isOk()) {
                        SharedPrefFacade.setUnregisteredPushIdentifier(newPushIdentifier);
                    }
                }
            });
        }

        return true;
    }

    /**
     * Uploads user cards marked for upload that are not deleted and are either not yet on the
     * server (card_id null) or flagged with updated_user_card=1. All rows are read into memory and
     * the cursor is closed before any network call. A new card is posted and an existing one
     * updated; on a result the server id is stored and front and back photo uploads are queued.
     * The method returns true in every case.
     */
    public static boolean postUpdateUserCards(Context context) {
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(ProviderContract.Cards.CONTENT_URI, null,
                CardsTable.upload_to_server + " = 1  AND "
                        + CardsDbHelper.getUserCardCondition() + " AND "
                        + CardsDbHelper.getNotDeletedCardsCondition() + " AND ("
                        + CardsTable.card_id + " IS NULL OR "
                        + CardsTable.updated_user_card + "=1)", null, null);

        List<UserCard> userCards = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                userCards.add(new UserCard(cursor));
            }
            cursor.close();
        }

        for (UserCard userCard : userCards) {
            BaseCard resultBaseCard = null;
            // A cardId of -1 or 0 marks a card the server does not know yet, so it goes through
            // the create request instead of the update request.
            if (userCard.cardId == -1 || userCard.cardId == 0) {
                try {
                    resultBaseCard = new PostUserCardRequest(User.get(), userCard).execute();
                } catch (RemoteException e) {
                    Utils.logError(TAG, "postUpdateUserCards", e);
                }
            } else {
                try {
                    resultBaseCard = new UpdateUserCardRequest(userCard).execute();
                } catch (RemoteException e) {
                    Utils.logError(TAG, "postUpdateUserCards", e);
                }
            }

            if (resultBaseCard != null) {
                CardsDbHelper.updateCardServerId(resolver, resultBaseCard);

                // Both upload actions are keyed by the id of the returned card, which
                // uploadUserCardsImages later passes to getUserCardToUploadImage.
                SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, Integer.toString(resultBaseCard.id),
                        SyncEvent.Action.UPLOAD_FRONT_IMAGE);
                SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, Integer.toString(resultBaseCard.id),
                        SyncEvent.Action.UPLOAD_BACK_IMAGE);
            }
        }

        return true;
    }

    /**
     * Fetches messages from the server, sorts each into a folder by status and type, and stores
     * them through one batch. It returns false only when offline; a failed fetch still applies
     * whatever was queued, sends refresh code 4 and returns true. With auto_receive_new_cards on,
     * read and unread messages are accepted automatically and the server is told so.
     */
    public static boolean syncMessages(Context context, SyncEvent event) {
        boolean result;
        if (!isPossibilityToSync(context)) {
            result = false;
        } else {

            ContentResolver resolver = context.getContentResolver();
			ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

            boolean autoReceiveNewMessages = PreferenceManager.getDefaultSharedPreferences(context).
                    getBoolean("auto_receive_new_cards", false);

            try {
                List<BaseMessage> serverMessages = new GetMessagesRequest(
                        User.get(), MessagesDbHelper.getMessagesForServer(resolver)).execute();
                // The loop is inside the try, so a failure on any message, including the accept
                // request, stops the remaining messages, while earlier queued inserts are still
                // applied below.
                for (BaseMessage message : serverMessages) {
                    // Status decides the folder first: auto-accepted and ACCEPTED go to INVISIBLE,
                    // DELETED to INVISIBLE, REJECTED to ARCHIVE and SPAM to SPAM. Only messages
                    // with none of these statuses are filed by type.
                    if (autoReceiveNewMessages && (message.getStatus() == BaseMessage.Status.READ.code() ||
                            message.getStatus() == BaseMessage.Status.UNREAD.code())) {
                        message.setStatus(BaseMessage.Status.ACCEPTED.code());
                        message.setFolder(BaseMessage.Category.INVISIBLE.code());
                        new UpdateMessageRequest(User.get(), message.getServerId(), BaseMessage.Status.ACCEPTED.code()).execute();
                    } else if (message.getStatus() == BaseMessage.Status.ACCEPTED.code()) {
                        message.setFolder(BaseMessage.Category.INVISIBLE.code());
                    } else if (message.getStatus() == BaseMessage.Status.DELETED.code()) {
                        message.setFolder(BaseMessage.Category.INVISIBLE.code());
                    } else if (message.getStatus() == BaseMessage.Status.REJECTED.code()) {
                        message.setFolder(BaseMessage.Category.ARCHIVE.code());
                    } else if (message.getStatus() == BaseMessage.Status.SPAM.code()) {
                        message.setFolder(BaseMessage.Category.SPAM.code());
                    } else {
                        // Only PERSONAL and FRIEND types set a folder here; other types keep the
                        // folder they arrived with.
                        switch (BaseMessage.Type.getByCode(message.getType())) {
                            case PERSONAL:
                                message.setFolder(BaseMessage.Category.PERSONAL.code());
                                break;
                            case FRIEND:
                                message.setFolder(BaseMessage.Category.FRIEND.code());
                                break;
                        }
                    }

                    // For visible messages from sender type 1 whose sender is not yet a known
                    // server client, a client row holding only server id, name and SERVER type is
                    // inserted at once, outside the batch.
                    if (message.getSenderType() == 1 &&
                            message.getFolder() != BaseMessage.Category.INVISIBLE.code() &&
                            !ClientsDbHelper.clientFromServerExist(resolver, message.getSenderId())) {
                        ContentValues initialValues = new ContentValues();
                        initialValues.put(ClientsTable.server_id.name(), message.getSenderId());
                        initialValues.put(ClientsTable.name.name(), message.getSender());
                        initialValues.put(ClientsTable.type.name(), BaseClient.Type.SERVER.code());

                        resolver.insert(ProviderContract.Clients.CONTENT_URI, initialValues);
                    }

                    MessagesDbHelper.insertMessageFromServer(batch, resolver, message);
                    // GET_MESAGES_DETAILS is marked pending again for every stored message.
                    SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, SyncEvent.Action.GET_MESAGES_DETAILS);
                }
            } catch (android.database.SQLException e) {
                Utils.logError("syncMessages", "SQLException: " + e.getMessage(), e);
            } catch (RemoteException e) {
                Utils.logError("syncMessages", "RemoteException: " + e.getMessage(), e);
            } catch (Exception ex) {
                Utils.logError("syncMessages", "Exception: " + ex.getMessage(), ex);
            }

            try {
                resolver.applyBatch("com.talnevex.yocard.data", batch);
            } catch (android.os.RemoteException e) {
                Utils.logError("syncMessages", e);
            } catch (OperationApplicationException e) {
                Utils.logError("syncMessages", e);
            }

            MainReceiver.refresh(context, 4);
            result = true;
        }

        return result;
    }

    /**
     * Pushes locally changed user identifiers one by one. A successful update clears the
     * identifier's change flag, and a primary identifier is also written into the User and saved.
     * A failed identifier is logged and keeps its flag for a later run. The result is true when
     * online and false only when isPossibilityToSync fails.
     */
    public static boolean sendUserIdentifiers(Context context) {
        boolean result = false;

        if (isPossibilityToSync(context)) {
            ContentResolver contentResolver = context.getContentResolver();
            User user = User.get();

            List<Identifier> identifiersList = IdentifiersDbHelper.getIdentifiersForServer(contentResolver);
            for (Identifier identifier : identifiersList) {
                try {
                    boolean success = new UpdateIdentifierRequest(user, identifier).execute();

                    if (success) {
                        IdentifiersDbHelper.updateIdentifierChange(contentResolver, identifier, false);
                        if (identifier.isPrimary()) {
                            user.setIdentifier(identifier.getIdentifier());
                            User.set(context, user);
                        }
                    }
                } catch (RemoteException e) {
                    Utils.logError("UpdateUserIdentifierTask", "RemoteException: " + e.getMessage(), e);
                }
            }

            result = true;
        }
        return result;
    }

    /**
     * Pulls the user's identifiers and stores each with its change flag cleared. Afterwards the
     * primary identifier is read from the database, even if the fetch failed, and written into the
     * User when it differs. The result is true only when the fetch and stores finished.
     */
    public static boolean getUserIdentifiers(Context context) {
        boolean syncResult = false;
        if (!isPossibilityToSync(context)) {
            return syncResult;
        }

        ContentResolver resolver = context.getContentResolver();
        User user = User.get();

        try {
            List<Identifier> identifiersList = new GetIdentifiersRequest(user).execute();

            for (Identifier identifier : identifiersList) {
                IdentifiersDbHelper.updateOrAddIdentifier(resolver, identifier, false);
            }
            syncResult = true;
        } catch (RemoteException e) {
            Utils.logError("GetUserIdentifierTask", "RemoteException: " + e.getMessage(), e);
        } catch (android.database.SQLException e) {
            Utils.logError("GetUserIdentifierTask", "SQLException: " + e.getMessage(), e);
        }

        String newPrimaryIdentifier = IdentifiersDbHelper.getPrimaryUserIdentifier(resolver);
        // Example: the stored user identifier is "a" and the database primary becomes "b", so the
        // User is updated to "b" and saved; a null primary or an equal value leaves the User
        // unchanged.
        if (newPrimaryIdentifier != null && !newPrimaryIdentifier.equals(user.getIdentifier())) {
            user.setIdentifier(newPrimaryIdentifier);
            User.set(context, user);
        }

        return syncResult;
    }

    /**
     * Returns the configuration request's own boolean; a RemoteException is logged and gives
     * false.
     */
    public static boolean getServerConfiguration(Context context) {
        boolean syncResult = false;
        try {
            syncResult = new GetConfigurationRequest(context, User.get()).execute();
        } catch (RemoteException e) {
            Utils.logError(TAG, "getServerConfiguration", e);
        }
        return syncResult;
    }

    public static boolean SendSocialMessageLog() {
        return true;
    }

    /**
     * Downloads missing images for server cards that are not deleted, returning false only when
     * offline. Discount cards whose front file name is empty, or whose file is missing from the
     * storage directory, reload both sides. LoyaltyCard and RegularCoupon cards fetch their image
     * by the name stored in frontFilename. One change notification for the coupons URI is sent if
     * any coupon image was newly saved.
     */
    public static boolean getEmptyImages(Context context) {
        boolean result;

        if (!isPossibilityToSync(context)) {
            result = false;
        } else {
            ContentResolver resolver = context.getContentResolver();

            Cursor cur = resolver.query(ProviderContract.Cards.CONTENT_URI, CardsDbHelper.BASE_CARD_COLUMNS,
                    CardsTable.card_type + "=" + BaseCard.Type.SERVER.code() + " AND " +
                            CardsDbHelper.getNotDeletedCardsCondition(), null, null);
            List<BaseCard> cardsList = new ArrayList<>();

            if (cur != null) {
                while (cur.moveToNext()) {
                    cardsList.add(new BaseCard(cur));
                }
                cur.close();
            }

            boolean notifyCoupons = false;
            for (BaseCard baseCard : cardsList) {
                if (baseCard.cardTemplateType == BaseCard.CardTemplateType.DiscountCard) {
                    boolean needUpdate = TextUtils.isEmpty(baseCard.frontFilename);

                    if (!needUpdate) {
                        boolean saveToSdCard = Config.storeToSdCard(context);
                        // The directory choice mirrors loadCardImage: app external files when
                        // Config.storeToSdCard is on, internal files otherwise, so the existence
                        // check looks where the file was written.
                        File file = saveToSdCard ? context.getExternalFilesDir(null) : context.getFilesDir();

                        File imageFile = new File(file, baseCard.frontFilename);

                        if (!imageFile.exists()) {
                            needUpdate = true;
                        }
                    }

                    if (needUpdate) {
                        loadCardImages(context, resolver, baseCard, NEED_LOAD_FRONT_AND_BACK_IMAGE);
                    }
                } else if (baseCard.cardTemplateType == BaseCard.CardTemplateType.LoyaltyCard ||
                        baseCard.cardTemplateType == BaseCard.CardTemplateType.RegularCoupon) {
                    // loadCouponImage saves under the hash itself, so for coupons the stored front
                    // file name doubles as the image hash.
                    if (loadCouponImage(context, baseCard.frontFilename)) {
                        notifyCoupons = true;
                    }
                }
            }

            if (notifyCoupons) {
                context.getContentResolver().notifyChange(ProviderContract.Coupons.COUPON_CONTENT_URI, null);
            }

            result = true;
        }
        return result;
    }

    /**
     * Ensures a coupon image named by its hash exists in the app files directory, external or
     * internal by Config.storeToSdCard. It downloads only when the file is missing or does not
     * decode as an image, requesting the screen height as width. It returns true only when a file
     * was saved by this call; an empty hash or an existing valid file returns false.
     */
    public static boolean loadCouponImage(Context context, String imageHash) {
        boolean result = false;
        if (!TextUtils.isEmpty(imageHash)) {
            int width = Config.get(context.getApplicationContext()).getScreenHeight();
            boolean saveToSdCard = Config.storeToSdCard(context);
            File dir;
            if (saveToSdCard) {
                dir = context.getExternalFilesDir(null);
            } else {
                dir = context.getFilesDir();
            }

            File imageFile = new File(dir, imageHash);
            if (!imageFile.exists() || !isFileImage(imageFile)) {
                InputStream stream = null;
                try {
                    stream = new GetImageStreamByHashRequest(imageHash, width).execute();
                } catch (RemoteException e) {
                    Utils.logError(TAG, e.getMessage(), e);
                }

                result = ImageUtilities.saveInputStreamToDir(dir, stream, imageHash);
            }
        }
        return result;
    }

    /**
     * Decodes only the bounds (inJustDecodeBounds), so no pixel memory is allocated; the file
     * counts as an image only when both reported dimensions are positive.
     */
    private static boolean isFileImage(File imageFile) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), opts);
        return opts.outWidth > 0 && opts.outHeight > 0;
    }

    /**
     * Side selectors for loadCardImages: front only, back only, or both.
     */
    private static final int NEED_LOAD_FRONT_IMAGE = 0;
    private static final int NEED_LOAD_BACK_IMAGE = 1;
    private static final int NEED_LOAD_FRONT_AND_BACK_IMAGE = 2;

    /**
     * Reloads the chosen sides of a card image. Each side's cached copy is removed before its
     * download, the card's file names are written back to the provider whether or not a download
     * succeeded, and refresh code 9 with the card's local id is sent.
     */
    public static void loadCardImages(Context context, ContentResolver resolver,
                                      BaseCard receivedCard, int downloadImageType) {
        boolean saveToSdCard = Config.storeToSdCard(context);
        int width = Config.get(context.getApplicationContext()).getScreenHeight();

        if (downloadImageType == NEED_LOAD_FRONT_IMAGE || downloadImageType == NEED_LOAD_FRONT_AND_BACK_IMAGE) {
            ImageUtilities.removeCacheCardImage(context, receivedCard.frontFilename);
            loadCardImage(context, resolver, receivedCard, saveToSdCard, true, width);
        }
        if (downloadImageType == NEED_LOAD_BACK_IMAGE || downloadImageType == NEED_LOAD_FRONT_AND_BACK_IMAGE) {
            ImageUtilities.removeCacheCardImage(context, receivedCard.backImageName);
            loadCardImage(context, resolver, receivedCard, saveToSdCard, false, width);
        }

        CardsDbHelper.updateCardImageFilename(context, resolver, receivedCard, saveToSdCard);

        Bundle message = new Bundle();
        message.putInt("card_id", receivedCard.id);
        MainReceiver.refresh(context, 9, message);
    }

    /**
     * Produces one side of a card image as a file and returns true when it was saved. User cards
     * whose front source is a template are rendered locally from the client template; other cards
     * are downloaded by their front or back hash. The file name is the MD5 of the image bytes, and
     * only after a successful write is the name set on receivedCard; the provider row is not
     * updated here, which is left to the callers.
     */
    public static boolean loadCardImage(Context context, ContentResolver resolver,
                                        BaseCard receivedCard, boolean saveToSd, boolean isFrontImage, int width) {
        String LOCAL_TAG = "loadCardImage - isFront:" + isFrontImage;
        File dirToSave;
        if (saveToSd) {
            dirToSave = context.getExternalFilesDir(null);
        } else {
            dirToSave = context.getFilesDir();
        }
        InputStream in = null;
        ByteArrayInputStream imageStream = null;

        // The cast below relies on USER-typed cards being UserCard instances; the && short-circuit
        // keeps other cards from being cast.
        boolean isUserCard = receivedCard.getType() == BaseCard.Type.USER;

        // The template check uses the front image source for both sides, so when the front comes
        // from a template the back is rendered from the template as well.
        if (isUserCard && ((UserCard) receivedCard).getFrontImageSource() == EditCardActivity.ImageSource.Template) {
            UserCard userCard = (UserCard) receivedCard;
            if (isFrontImage) {
                int clientId = userCard.getClientId();
                // Before rendering the front, the client's logo is cached if missing and its
                // template images are fetched; a client id of 0 or -1 skips both.
                if (clientId != 0 && clientId != -1) {
                    BaseClient baseClient = ClientsDbHelper.getClient(resolver, clientId);
                    if (baseClient != null) {
                        String logoHash = baseClient.logoHash;
                        FastBitmapDrawable clientCacheImage = ImageUtilities.getCacheImage(context, logoHash);
                        if (clientCacheImage == null) {
                            SyncHelper.loadClientCacheImage(context, logoHash);
                        }
                    }
                    SyncHelper.loadClientsFrontAndBackTemplate(context, clientId);
                }
            }

            Bitmap bmp = null;
            if (isFrontImage) {
                bmp = ImageUtilities.createFrontBitmapFromTemplate(context, userCard);
            } else {
                bmp = ImageUtilities.createBackBitmapFromTemplate(context, userCard);
            }
            imageStream = ImageUtilities.bitmapToInputStream(bmp);
        } else {
            String imageHash;
            if (isFrontImage) {
                imageHash = receivedCard.frontImageHash;
            } else {
                imageHash = receivedCard.backImageHash;
            }
            try {
                in = new GetImageStreamByHashRequest(imageHash, width).execute();
                // The stream is copied into memory so that it can be read twice, once for hashing
                // and once for writing.
                imageStream = IOUtilities.copyToByteArrayInputStream(in, true);
            } catch (RemoteException e) {
                Utils.logError(LOCAL_TAG, "GetImageRequest: " + e.getMessage(), e);
            }
        }

        if (imageStream != null) {

            // Naming by content hash gives identical images the same file name.
            String filename = HashUtils.MD5(imageStream);

            boolean saved = false;
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(new File(dirToSave, filename));
                // ByteArrayInputStream.reset returns to the mark, which is position 0 unless mark
                // was called, so the copy rereads the bytes from the start after hashing.
                imageStream.reset();
                IOUtilities.copy(imageStream, fos);
                saved = true;
            } catch (FileNotFoundException e) {
                Utils.logError(TAG, e);
            } catch (IOException e) {
                Utils.logError(TAG, e);
            }

            IOUtilities.closeStream(imageStream);
            IOUtilities.closeStream(fos);

            // A failed write returns false without changing the card's file name fields.
            if (!saved) {
                return false;
            }

            if (isFrontImage) {
                receivedCard.frontFilename = filename;
            } else {
                receivedCard.backImageName = filename;
            }

            return true;
        }
        return false;
    }

    /**
     * Downloads a small front image for a newly added card, requesting half the card_width
     * dimension as width, then stores the file name and sends refresh code 9 with the card id.
     * loadNewCard calls it before queuing the full-size front and back downloads.
     */
    public static void loadPreviewCardImage(Context context, ContentResolver resolver, BaseCard receivedCard) {
        boolean saveToSdCard = Config.storeToSdCard(context);
        int width = context.getResources().getDimensionPixelSize(R.dimen.card_width) / 2;
        int height = (int) (width / 1.585772508336421);

        loadCardImage(context, resolver, receivedCard, saveToSdCard, true, width);
        CardsDbHelper.updateCardImageFilename(context, resolver, receivedCard, saveToSdCard);

        Bundle message = new Bundle();
        message.putInt("card_id", receivedCard.id);
        MainReceiver.refresh(context, 9, message);
    }

    /**
     * Maps a local client id to its server id, fetches the client's default templates and uses the
     * first entry's front and back image hashes. Each hash whose file is missing from the cache
     * directory (external or internal by Config.storeToSdCard) is downloaded, and that hash is
     * then written to the client row. It returns the two hashes, or null when no template came
     * back.
     */
    public static String[] loadClientsFrontAndBackTemplate(Context context, int clientId) {
        ContentResolver resolver = context.getContentResolver();

        List<ContentValues> listTemplates = null;
        int serverId = ClientsDbHelper.getServerId(resolver, clientId);
        try {
            listTemplates = new GetClientDefaultTemplates(serverId).execute();
        } catch (RemoteException ex) {
            Utils.logError(TAG, ex);
        }

        String frontTemplateHash = null;
        String backTemplateHash = null;
        String[] hashes = null;

        if (listTemplates != null && listTemplates.size() > 0) {
            hashes = new String[]{
                    listTemplates.get(0).getAsString(TemplatesTable.front_image_hash.name()),
                    listTemplates.get(0).getAsString(TemplatesTable.back_image_hash.name())};
            frontTemplateHash = hashes[0];
            backTemplateHash = hashes[1];
        }

        ContentValues values = new ContentValues();

        // The display height in pixels is passed as the maximum width for the template downloads.
        int maxWidth = context.getResources().getDisplayMetrics().heightPixels;
        File dir;
        if (Config.storeToSdCard(context)) {
            dir = context.getExternalCacheDir();
        } else {
            dir = context.getCacheDir();
        }

        InputStream frontTemplateStream;
        InputStream backTemplateStream;

        if (!TextUtils.isEmpty(frontTemplateHash)) {
            if (!new File(dir, frontTemplateHash).exists()) {
                frontTemplateStream = null;
                try {
                    frontTemplateStream = new GetImageByHashRequest(frontTemplateHash, maxWidth).execute();
                } catch (RemoteException e) {
                    Utils.logError(TAG, e);
                }
                FileUtils.saveImageInputStreamToFile(dir, frontTemplateHash, frontTemplateStream);
                values.put(ClientsTable.frontTemplateHash.name(), frontTemplateHash);
            }
        }

        if (!TextUtils.isEmpty(backTemplateHash)) {
            if (!new File(dir, backTemplateHash).exists()) {
                backTemplateStream = null;
                try {
                    backTemplateStream = new GetImageByHashRequest(backTemplateHash, maxWidth).execute();
                } catch (RemoteException e) {
                    Utils.logError(TAG, e);
                }
                FileUtils.saveImageInputStreamToFile(dir, backTemplateHash, backTemplateStream);
                values.put(ClientsTable.backTemplateHash.name(), backTemplateHash);
            }
        }

        // The client row is updated only when at least one template was fetched in this call;
        // hashes whose files already existed are not written again.
        if (values.size() > 0) {
            resolver.update(ProviderContract.Clients.CONTENT_URI, values, "_id=?",
                    new String[]{Integer.toString(clientId)});
        }

        return hashes;
    }

    /**
     * Fetches a client logo at a width of 300 and stores it in the image cache when a non-recycled
     * bitmap comes back; a failed request is logged and nothing is cached.
     */
    public static void loadClientCacheImage(Context context, String logoHash) {
        GetImageByHashRequest getImageRequest = new GetImageByHashRequest(logoHash, 300);
        Bitmap cacheBitmap = null;
        try {
            cacheBitmap = getImageRequest.exec();
        } catch (RemoteException e) {
            Utils.logError(TAG, "loadImage", e);
        }
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            ImageUtilities.saveCacheImage(context, logoHash, cacheBitmap);
        }
    }

    /**
     * Sends pending deletions in two groups and returns false only when offline. Server cards
     * pending deletion are reported in one request, and no local rows are removed in this branch.
     * User cards pending deletion are sent in another request, and only on success is each card's
     * row and files deleted; on failure they stay pending.
     */
    public static boolean sendDeleteCards(Context context) {
        boolean result;

        if (!isPossibilityToSync(context)) {
            result = false;
        } else {

            ContentResolver resolver = context.getContentResolver();

            List<BaseCard> serverPendingToDeleteBaseCards = CardsDbHelper.getServerPendingToDeleteBaseCards(resolver);
            if (serverPendingToDeleteBaseCards.size() > 0) {
                try {
                    new DeleteCardRequest((User.get()), serverPendingToDeleteBaseCards).execute();
                } catch (RemoteException e) {
                    Utils.logError(TAG, "sendDeleteCards", e);
                }
            }


            List<BaseCard> pendingToDeleteUserCardsList = CardsDbHelper.getPendingToDeleteUserBaseCardsList(resolver);
            if (pendingToDeleteUserCardsList.size() > 0) {
                boolean success = false;
                try {
                    success = new DeleteUserCardRequest(User.get(), pendingToDeleteUserCardsList).execute();
                } catch (RemoteException e) {
                    Utils.logError(TAG, "sendDeleteCards", e);
                }
                if (success) {
                    for (BaseCard deletedBaseCard : pendingToDeleteUserCardsList) {
                        CardsDbHelper.deleteCardAndFiles(context, resolver, deletedBaseCard.id);
                    }
                }
            }

            result = true;
        }
        return result;
    }

    /**
     * Pulls the user's own cards from the server. Cards without a local row are inserted,
     * announced with refresh code 2, given front and back images and announced again with code 3.
     * Existing cards are updated, and only the side whose hash changed is reloaded. The result is
     * true when the fetch succeeded and false when offline or on failure.
     */
    public static boolean getUserCards(Context context) {
        boolean syncResult = false;
        if (!isPossibilityToSync(context)) {
            return syncResult;
        }

        ContentResolver resolver = context.getContentResolver();
        List<UserCard> userCardsOnServer = new ArrayList<>();
        try {
            userCardsOnServer = new GetUserCardsRequest(User.get()).execute();
            syncResult = true;
        } catch (RemoteException e) {
            Utils.logError(TAG, "getUserCards", e);
        }

        for (UserCard userCard : userCardsOnServer) {
            int id = CardsDbHelper.getIdByServerId(resolver, userCard.cardId);
            boolean notExist;
            // getIdByServerId returning -1 or 0 is treated as no local row.
            notExist = (id == -1 || id == 0);

            if (notExist) {
                Uri uri = CardsDbHelper.insertUserCardFromServer(resolver, userCard);
                // The new local id is parsed from the insert URI, and images are loaded only when
                // it is not -1.
                id = (int) ContentUris.parseId(uri);

                Bundle message = new Bundle();
                message.putInt("card_id", id);
                MainReceiver.refresh(context, 2, message);

                if (id != -1) {
                    userCard.id = id;
                    loadCardImages(context, resolver, userCard, NEED_LOAD_FRONT_AND_BACK_IMAGE);
                }

                message = new Bundle();
                message.putInt("card_id", id);
                MainReceiver.refresh(context, 3, message);
            } else {
                userCard.id = id;
                // The db copy is read before the update, so the hash comparison sees the stored
                // values. The catch covers a null hash or a missing row.
                UserCard userCardFromDb = CardsDbHelper.getUserCard(resolver, userCard.id);
                CardsDbHelper.updateUserCardFromServer(resolver, userCard);
                try {
                    // Example: the stored front hash "x" and server front hash "y" reload the
                    // front only; equal back hashes leave the back untouched.
                    if (!userCard.frontImageHash.equals(userCardFromDb.frontImageHash)) {
                        loadCardImages(context, resolver, userCard, NEED_LOAD_FRONT_IMAGE);
                    }
                    if (!userCard.backImageHash.equals(userCardFromDb.backImageHash)) {
                        loadCardImages(context, resolver, userCard, NEED_LOAD_BACK_IMAGE);
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }

            }
        }
        return syncResult;
    }

    /**
     * Syncs server-issued cards and coupons against the local list and returns false only when
     * offline. The local server cards are sent, and each card received back is sorted: unknown
     * card ids are new cards, and known ones have their base row updated and are then deleted
     * (DELETED or PENDING_TO_DELETE), left as they are (OPEN) or marked for a full update (any
     * other state). New and updated entries are then handled by template type, and refresh code 8
     * is sent at the end.
     */
    public static boolean syncCards(Context context, SyncEvent event) {
        boolean result;
        if (!isPossibilityToSync(context)) {
            result = false;
        } else {

            ContentResolver resolver = context.getContentResolver();

            User user = User.get();

            List<BaseCard> dbCardsList = CardsDbHelper.getServerBaseCards(resolver);
            List<Integer> dbCardsIdsList = new ArrayList<>();
            List<Integer> dbCardsStatusesList = new ArrayList<>();
            for (BaseCard dbBaseCard : dbCardsList) {
                dbCardsIdsList.add(dbBaseCard.cardId);
                dbCardsStatusesList.add(dbBaseCard.statusId);
            }

            List<BaseCard> cardsForUpdate = new ArrayList<>();
            List<BaseCard> newCardsList = new ArrayList<>();

            // Without a User no request is made, so both lists stay empty and only the final
            // refresh runs.
            if (user != null) {
                try {
                    List<BaseCard> receivedBaseCardList = new SynchronizeCardsRequest(dbCardsList).execute();
                    for (BaseCard receivedCard : receivedBaseCardList) {
                        // A card is new when its server card id is not among the local server
                        // cards' ids.
                        if (!dbCardsIdsList.contains(receivedCard.cardId)) {
                            newCardsList.add(receivedCard);
                        } else {

                            CardsDbHelper.updateServerBaseCard(resolver, receivedCard);

                            switch (Card.State.byCode(receivedCard.statusId)) {
                                case OPEN:
                                    break;
                                case DELETED:
                                case PENDING_TO_DELETE:
                                    CardsDbHelper.deleteCardAndFiles(context, resolver, receivedCard.id);

                                    Bundle message = new Bundle();
                                    message.putInt("card_id", receivedCard.id);
                                    MainReceiver.refresh(context, 10, message);
                                    break;
                                default:
                                    cardsForUpdate.add(receivedCard);
                            }
                        }
                    }
                } catch (RemoteException e) {
                    Utils.logError("SyncCards", "RemoteException: " + e.getMessage(), e);
                } catch (android.database.SQLException e) {
                    Utils.logError("SyncCards", "SQLException: " + e.getMessage(), e);
                } catch (Exception ex) {
                    Utils.logError("SyncCards", "Exception: " + ex.getMessage(), ex);
                }
            }

            for (BaseCard newCard : newCardsList) {
                // Discount and loyalty cards go through the card handlers and regular coupons
                // through the coupon handlers; other template types are skipped.
                switch (newCard.cardTemplateType) {
                    case DiscountCard:
                    case LoyaltyCard:
                        loadNewCard(context, resolver, newCard);
                        break;
                    case RegularCoupon:
                        loadNewCoupon(context, resolver, newCard);
                }
            }

            for (BaseCard updateCard : cardsForUpdate) {
                switch (updateCard.cardTemplateType) {
                    case DiscountCard:
                    case LoyaltyCard:
                        updateCard(context, resolver, updateCard);
                        break;
                    case RegularCoupon:
                        updateCoupon(context, resolver, updateCard);
                }
            }

            MainReceiver.refresh(context, 8);
            result = true;
        }
        return result;
    }

    /**
     * Fetches the full card, writes it over the local row and queues image work. Points still
     * waiting to be redeemed locally for the card's loyalty program are taken off the server
     * balance before storing; for example a server balance of 120 with 20 pending points stores
     * 100. A client_type_id that differs from the stored one first resets client_type_count to 0.
     * Refresh code 1 is sent unless the card is deleted or pending deletion.
     */
    private static void updateCard(Context context, ContentResolver resolver, BaseCard updateCard) {
        Card receivedCard = null;
        try {
            receivedCard = new GetCardRequest(User.get(), updateCard.cardId).execute();
        } catch (RemoteException e) {
            Utils.logError("SyncHelper->updateCard", "RemoteException: " + e.getMessage(), e);
        } catch (Exception ex) {
            Utils.logError("SyncHelper->updateCard", "RemoteException: " + ex.getMessage(), ex);
        }

        if (receivedCard != null) {
            // The local row id is resolved from the server card id and set on both objects so that
            // later writes and the refresh message use it.
            int dbId = CardsDbHelper.getCardDbId(resolver, receivedCard.getCardId());
            updateCard.id = dbId;
            receivedCard.setId(dbId);

            int pointsToRedeem = PointsDbHelper.getPointsToRedeem(resolver, receivedCard.loyaltyProgramId);
            receivedCard.setPointsBalance(receivedCard.getPointsBalance() - pointsToRedeem);

            Uri cardUri = ProviderContract.Cards.buildUri(Integer.toString(dbId));
            int oldClientTypeId = ProviderHelper.getFirstInt(resolver, cardUri,
                    CardsTable.client_type_id, null);
            if (receivedCard.clientTypeId != oldClientTypeId) {
                ContentValues values = new ContentValues();
                values.put(CardsTable.client_type_count.name(), 0);
                resolver.update(cardUri, values, null, null);
            }

            CardsDbHelper.updateServerCard(resolver, receivedCard);

            LayoutsDbHelper.updateLayout(resolver, LayoutsDbHelper.LayoutType.Card,
                    receivedCard.getId(), receivedCard.getLayout());

            if (receivedCard.getStatus() != Card.State.DELETED &&
                    receivedCard.getStatus() != Card.State.PENDING_TO_DELETE) {
                // Feedback contacts are inserted only for the PENDING_TO_LOAD and
                // PENDING_TO_LOAD_INFO states.
                if (receivedCard.getStatusId() == Card.State.PENDING_TO_LOAD.code() ||
                        receivedCard.getStatusId() == Card.State.PENDING_TO_LOAD_INFO.code()) {
                    CardsDbHelper.insertFeedBackContacts(resolver, receivedCard.getId(), receivedCard.getFeedBackContacts());
                }

                if (receivedCard.getStatusId() == Card.State.PENDING_TO_LOAD.code()) {
                    // Image downloads are queued only for PENDING_TO_LOAD, and only for a side
                    // whose full-card hash differs from the hash in the sync response entry.
                    if (!receivedCard.frontImageHash.equals(updateCard.frontImageHash)) {
                        SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, Integer.toString(dbId),
                                SyncEvent.Action.UPDATE_FRONT_CARD_IMAGE);
                    }
                    if (!receivedCard.backImageHash.equals(updateCard.backImageHash)) {
                        SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, Integer.toString(dbId),
                                SyncEvent.Action.UPDATE_BACK_CARD_IMAGE);
                    }
                }

                Bundle message = new Bundle();
                message.putInt("card_id", receivedCard.id);
                MainReceiver.refresh(context, 1, message);
            }
        }
    }

    /**
     * Fetches a newly issued card and inserts it unless it is DELETED or PENDING_TO_DELETE. A
     * failed insert (-1) sends refresh code 7 with no bundle. Otherwise refresh code 2 is sent, a
     * preview front image is loaded at once, full front and back downloads are queued, feedback
     * contacts and layout are stored, and refresh code 3 is sent last.
     */
    public static void loadNewCard(Context context, ContentResolver resolver, BaseCard newCard) {
        Card receivedCard = null;
        try {
            receivedCard = new GetCardRequest(User.get(), newCard.cardId).execute();
        } catch (android.database.SQLException e) {
            Utils.logError("loadNewCard", "SQLException: " + e.getMessage(), e);
        } catch (Exception ex) {
            Utils.logError("loadNewCard", "Exception: " + ex.getMessage(), ex);
        }

        if (receivedCard != null && receivedCard.getStatus() != Card.State.DELETED &&
                receivedCard.getStatus() != Card.State.PENDING_TO_DELETE) {
            int dbCardId = CardsDbHelper.insertServerCard(resolver, receivedCard);
            if (dbCardId != -1) {
                Bundle message = new Bundle();
                message.putInt("card_id", dbCardId);
                MainReceiver.refresh(context, 2, message);

                receivedCard.setId(dbCardId);
                newCard.id = dbCardId;

                loadPreviewCardImage(context, resolver, receivedCard);
                SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, Integer.toString(dbCardId),
                        SyncEvent.Action.UPDATE_FRONT_CARD_IMAGE);
                SyncDbHelper.setStatus(resolver, SyncEvent.Status.PENDING, Integer.toString(dbCardId),
                        SyncEvent.Action.UPDATE_BACK_CARD_IMAGE);

                CardsDbHelper.insertFeedBackContacts(resolver, receivedCard.getId(), receivedCard.getFeedBackContacts());

                // A layout stored as the literal text "null" is treated like an empty one and not
                // added.
                if (!TextUtils.isEmpty(receivedCard.getLayout()) && !"null".equals(receivedCard.getLayout())) {
                    LayoutsDbHelper.addLayout(resolver, LayoutsDbHelper.LayoutType.Card, dbCardId, receivedCard.getLayout());
                }

                // cards whose name contains "life:" get order -1
                String name = receivedCard.getName() != null ? receivedCard.getName().toLowerCase() : null;
                // The match does not depend on case because the name was lowercased above; a null
                // name skips the update.
                if (name != null && name.contains("life:")) {
                    ContentValues values = new ContentValues();
                    values.put(CardsTable.order.name(), -1);
                    resolver.update(ProviderContract.Cards.buildUri(Integer.toString(dbCardId)),
                            values, null, null);
                }

                message = new Bundle();
                message.putInt("card_id", dbCardId);
                MainReceiver.refresh(context, 3, message);
            } else {
                MainReceiver.refresh(context, 7, null);
            }
        }
    }

    /**
     * Fetches a newly issued coupon and, unless it is deleted or pending deletion, inserts it and
     * attaches its feedback contacts to the new row id parsed from the insert URI. No refresh
     * broadcast is sent here.
     */
    public static void loadNewCoupon(Context context, ContentResolver resolver, BaseCard newCoupon) {
        CouponCard receivedCoupon = null;
        try {
            receivedCoupon = new GetCouponRequest(newCoupon.cardId).execute();
        } catch (RemoteException e) {
            Utils.logError("loadNewCoupon", "Exception: " + e.getMessage(), e);
        }

        if (receivedCoupon != null && receivedCoupon.getStatus() != Card.State.DELETED &&
                receivedCoupon.getStatus() != Card.State.PENDING_TO_DELETE) {
            Uri couponUri = CardsDbHelper.insertCouponFromServer(resolver, receivedCoupon);
            long couponId = ContentUris.parseId(couponUri);

            CardsDbHelper.insertFeedBackContacts(resolver, (int) couponId, receivedCoupon.getFeedBackContacts());
        }
    }

    /**
     * Fetches the coupon again and writes the server values and feedback contacts over the local
     * row; a failed fetch only logs.
     */
    private static void updateCoupon(Context context, ContentResolver resolver, BaseCard updateCard) {
        CouponCard receivedCoupon = null;
        try {
            receivedCoupon = new GetCouponRequest(updateCard.cardId).execute();
        } catch (RemoteException e) {
            Utils.logError("SyncHelper -> updateCoupon", "RemoteException: " + e.getMessage(), e);
        } catch (Exception ex) {
            Utils.logError("SyncHelper -> updateCoupon", "RemoteException: " + ex.getMessage(), ex);
        }

        if (receivedCoupon != null) {
            CardsDbHelper.updateCouponFromServer(resolver, receivedCoupon);
            CardsDbHelper.insertFeedBackContacts(resolver, receivedCoupon.getId(), receivedCoupon.getFeedBackContacts());
        }
    }

    /**
     * Reads the connection type preference, stored as a string that defaults to "0", parses it as
     * an int and lets Utils.checkInternet decide whether the current connection allows syncing.
     */
    static boolean isPossibilityToSync(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        return Utils.checkInternet(context,
                Integer.parseInt(pref.getString(
                        context.getString(R.string.preference_key_connection_type), "0")));
    }

    /**
     * Requests the indoor map whose server id is in event.objectId. An id of 0 or -1, or one that
     * does not parse, postpones the event without a request. On a response that contains a map,
     * all indoor data is deleted before the new map is saved; the event is finished even when the
     * response or the map is null, and only an error postpones it.
     */
    public static void getIndoorMaps(final SyncEvent event, final ContentResolver contentResolver) {
        int serverIndoorMapId = 0;
        try {
            serverIndoorMapId = Integer.parseInt(event.objectId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (serverIndoorMapId != 0 && serverIndoorMapId != -1) {
            final GetIndoorMapRequest mapRequest = new GetIndoorMapRequest(serverIndoorMapId, new BaseYocardRequest.RequestCallback<GetIndoorMapRequest.GetIndoorMapResponse>() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    event.postpone(contentResolver);
                }

                @Override
                public void onResponse(GetIndoorMapRequest.GetIndoorMapResponse response) {
                    if (response != null) {
                        if (response.getIndoorMap() != null) {
                            IndoorDbHelper.deleteAllIndoorData(contentResolver);
                            IndoorDbHelper.saveMap(contentResolver, response.getIndoorMap());
                        }
                    }
                    event.finish(contentResolver);
                }
            });

            App.get().addRequest(mapRequest);
        } else {
            event.postpone(contentResolver);
        }
    }

    /**
     * Queues the region request; LocationRegionsListener finishes or postpones the event when the
     * response arrives.
     */
    public static void getLocationRegions(SyncEvent event, Context context) {
        FileLog.appendLog("getLocationRegions()");
        GetLocationRegionsRequest getLocationRegionsRequest = new GetLocationRegionsRequest(new LocationRegionsListener(context, event));
        App.get().addRequest(getLocationRegionsRequest);
    }

    /**
     * Callback for the location regions request. It holds the context, its resolver and the event
     * so it can write results and then finish or postpone that event. On a response, local regions
     * are matched with the server list, the event is finished and the BLE service is restarted; a
     * null response or an error postpones the event.
     */
    private static class LocationRegionsListener extends BaseYocardRequest.RequestCallback<GetLocationRegionsRequest.GetLocationRegionsResponse> {

        private final String LOCAL_TAG = LocationRegionsListener.class.getSimpleName();
        private ContentResolver mContentResolver;
        private SyncEvent mEvent;
        private Context mContext;

        public LocationRegionsListener(Context context, SyncEvent event) {
            mContentResolver = context.getContentResolver();
            mContext = context;
            mEvent = event;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            FileLog.appendLog("getLocationRegions() error.getMessage(): " + error.getMessage());
            mEvent.postpone(mContentResolver);
        }

        @Override
        public void onResponse(GetLocationRegionsRequest.GetLocationRegionsResponse response) {
            FileLog.appendLog("LocationRegion[] response: " + response);
            if (response != null) {
                List<LocationRegion> locationRegionsFromDb = LocationRegionDbHelper.getLocationRegions(mContentResolver);
                LocationRegion[] locationRegions = response.getLocationRegions();
                FileLog.appendLog("LocationRegion[] from Server count: " + (locationRegions != null ? locationRegions.length : 0));
                if (locationRegions != null) {
                    // A null region array is treated as an empty server list: every stored region
                    // with a server id other than -1 is removed.
                    sync(Arrays.asList(locationRegions), locationRegionsFromDb);
                } else {
                    removeByServerIds(getServerIds(locationRegionsFromDb));
                }
                mEvent.finish(mContentResolver);
                BleServiceRequester.restartBleService(mContext);
            } else {
                mEvent.postpone(mContentResolver);
            }
        }

        /**
         * Two passes over the lists, matched through LocationRegion.equals via contains and
         * indexOf. Example: server {A, B} and local {B, C} removes C, updates B in place and
         * inserts A. Updates copy the server's fields onto the stored object so that its database
         * identity, including the server id, is kept.
         */
        private void sync(List<LocationRegion> locationRegions, List<LocationRegion> locationRegionsFromDb) {
            for (LocationRegion locationRegionFromDb : locationRegionsFromDb) {
                System.out.println("@@@ locationRegionFromDb: " + locationRegionFromDb.getServerId());
                if (!locationRegions.contains(locationRegionFromDb)) {
                    LocationRegionDbHelper.removeByServerId(mContentResolver, locationRegionFromDb.getServerId());
                }
            }
            for (LocationRegion locationRegion : locationRegions) {
                int indexOfDbList = locationRegionsFromDb.indexOf(locationRegion);
                if (indexOfDbList != -1) {
                    LocationRegion locationRegionFromDb = locationRegionsFromDb.get(indexOfDbList);
                    locationRegionFromDb.setActionType(locationRegion.getActionType());
                    locationRegionFromDb.setEntityId(locationRegion.getEntityId());
                    locationRegionFromDb.setMajor(locationRegion.getMajor());
                    locationRegionFromDb.setMessageText(locationRegion.getMessageText());
                    locationRegionFromDb.setMinIntervalOccurrenceMinutes(locationRegion.getMinIntervalOccurrenceMinutes());
                    locationRegionFromDb.setMinor(locationRegion.getMinor());
                    locationRegionFromDb.setProximityUUID(locationRegion.getProximityUUID());
                    LocationRegionDbHelper.update(mContentResolver, locationRegionFromDb);
                } else {
                    LocationRegionDbHelper.insert(mContentResolver, locationRegion);
                }
            }
        }

        /**
         * Collects the server ids of non-null regions, leaving out -1; a null or empty list
         * returns an empty list.
         */
        private List<Integer> getServerIds(List<LocationRegion> locationRegions){
            List<Integer> serverIds = new ArrayList<>();
            if (locationRegions != null && !locationRegions.isEmpty()) {
                for (LocationRegion locationRegion: locationRegions) {
                    if (locationRegion != null && locationRegion.getServerId() != -1) {
                        serverIds.add(locationRegion.getServerId());
                    }
                }
            }
            return serverIds;
        }

        /**
         * Deletes each region by server id; a null or empty list does nothing.
         */
        private void removeByServerIds(List<Integer> serverIds){
            if (serverIds != null && !serverIds.isEmpty()) {
                for (Integer serverId: serverIds ) {
                    LocationRegionDbHelper.removeByServerId(mContentResolver, serverId);
                }
            }
        }
    }
}
