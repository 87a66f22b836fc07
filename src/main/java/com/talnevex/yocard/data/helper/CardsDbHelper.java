/*
 * Builds SQL selection fragments for the cards table and runs every card, category, coupon,
 * feedback-contact and redemption-code read and write through a ContentResolver against
 * ProviderContract URIs. The condition builders return plain strings padded with spaces or
 * parentheses, so query methods can join them with " AND ", as getCardsToShowCondition does. A
 * card row is reached either by its local _id or by its server card_id; getCardDbId and
 * getIdByServerId convert the second into the first, and most insert and update paths check
 * existence that way before writing. Deletion runs in two stages: deleteCard only marks a row
 * PENDING_TO_DELETE, which hides it from the visible-card conditions and places it in the
 * pending-to-delete lists, while deleteCardEntry and deleteCardAndFiles remove the row itself. The
 * class keeps no mutable state, but setCardUpdated and recreateCategoryImage hand their work to an
 * AsyncTask and return before it finishes.
 */
package com.talnevex.yocard.data.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.FeedBackTable;
import com.talnevex.yocard.data.table.RedeemCodeTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.BaseStat;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.entries.CardsFilterBuilder;
import com.talnevex.yocard.entries.CouponCard;
import com.talnevex.yocard.entries.FeedBack;
import com.talnevex.yocard.entries.UserCard;
import com.talnevex.yocard.ui.tools.FileUtils;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL request for Cards DB table
 */
public class CardsDbHelper {
    /**
     * Log tag shared by the Log.w and Utils.logError calls below.
     */
    private static final String TAG = "CardsDbHelper";


    /** card        DB table columns */
    public static final String[] BASE_CARD_COLUMNS = new String[] {
            CardsTable._id.name(),
            CardsTable.card_id.name(),
            CardsTable.front_image.name(),
            CardsTable.Status.name(),
            CardsTable.updated.name(),
            CardsTable.isFavorite.name(),
            CardsTable.card_type.name(),
            CardsTable.front_image.name(),
            CardsTable.BackImage.name(),
            CardsTable.merchant_id.name(),
            CardsTable.card_template_type.name(),
            CardsTable.card_hash.name(),
            CardsTable.code_type.name(),
            CardsTable.allowed_to_send.name(),
            CardsTable.loyalty_program_id.name(),
            CardsTable.last_sync_date.name(),
            CardsTable.client_name.name(),
            CardsTable.client_type_id.name(),
            CardsTable.number.name(),
            CardsTable.full_number.name(),
            CardsTable.front_image_hash.name(),
            CardsTable.back_image_hash.name(),
            CardsTable.check_photo_enabled.name(),
            CardsTable.server_indoor_map_id.name(),
    };

    // don't show deleted cards, expired coupons, coupon which has invalid image
    public static String getCardsToShowCondition() {
        // don't want to show deleted cards
        return getNotDeletedCardsCondition() + " AND " + getNotExpiresCardsCondition() + " AND " + getNotEmptyImageCardsCondition();
    }

    // deleted (and pending to delete) cards are hidden in application
    public static String getNotDeletedCardsCondition() {
        // Both hidden states are excluded, so a card marked by deleteCard disappears from every
        // query that uses this fragment, even though its row still exists. The status codes are
        // concatenated into the SQL text rather than bound as arguments.
        return " " + CardsTable.Status + " NOT IN (" + Card.State.DELETED.code() + ", " + Card.State.PENDING_TO_DELETE.code() + ") ";
    }

    // cards without an end time, or whose end time has not passed yet
    public static String getNotExpiresCardsCondition() {
        // The CASE gives 1 for a row with no end time (NULL, empty string or 0), and otherwise
        // gives the result of comparing the end time with the current time. The current time is
        // copied into the SQL text when the string is built, so a selection built once and reused
        // later still compares against that earlier moment. Example: expir_time_end 1000 with the
        // current time at 2000 gives 1000 >= 2000, which is 0, so the row is dropped;
        // expir_time_end 0 gives 1 and the row is kept.
        return " CASE WHEN (" + CardsTable.expir_time_end + " ISNUll OR " + CardsTable.expir_time_end + " = '' OR " + CardsTable.expir_time_end +" = 0) THEN 1 " +
                "ELSE " + CardsTable.expir_time_end + " >= " + Long.toString(System.currentTimeMillis()) + " END ";
    }

    // categories can have null image, that is ok
    private static String getNotEmptyImageCardsCondition() {
        // Category rows always pass. Every other row passes only if front_image is neither NULL
        // nor an empty string. This matches createNewCategory, which inserts a category without
        // any front_image.
        return " CASE WHEN " + CardsTable.card_type + "=" + BaseCard.Type.CATEGORY.code() + " THEN 1 ELSE " +
                "(" + CardsTable.front_image + " IS NOT NULL AND " + CardsTable.front_image + "<>'') END " ;
    }

    /**
     * Selects SERVER-type rows only. The parentheses let callers append " AND ..." without
     * affecting operator precedence.
     */
    private static String getServerCardCondition() {
        return " (" + CardsTable.card_type + "=" + BaseCard.Type.SERVER.code() + ") ";
    }

    // return all user cards, even empty server_id
    public static String getUserCardCondition() {
        // No condition is placed on card_id, so user cards that have no server id yet are
        // included.
        return " (" + CardsTable.card_type + "=" + BaseCard.Type.USER.code() + ") ";
    }

    // return true if card_id is 0 or null
    private static String isEmptyServerId() {
        // Counts both NULL and 0 as "no server id". getPendingToDeleteUserBaseCardsList negates
        // this fragment to keep only user cards that already have a server id.
        return " (" + CardsTable.card_id + " ISNULL OR " + CardsTable.card_id + "=0) ";
    }


    /**
     * Returns every SERVER-type row whatever its status, so deleted, pending-to-delete and expired
     * cards are included. The list is empty when the resolver returns a null cursor.
     */
    public static List<BaseCard> getServerBaseCards(ContentResolver contentResolver) {
        List<BaseCard> result = new ArrayList<>();
        // Passing null selection args and a null sort order leaves the row order to the provider.
        Cursor cur = contentResolver.query(ProviderContract.Cards.CONTENT_URI, BASE_CARD_COLUMNS, getServerCardCondition(), null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                result.add(new BaseCard(cur));
            }
            cur.close();
        }
        return result;
    }

    /**
     * cardId here is the local _id. Returns null when no row matches or the cursor is null. Only
     * the first row is read, and the BASE_CARD_COLUMNS projection supplies the columns that
     * BaseCard(Cursor) reads.
     */
    public static BaseCard getBaseCard(ContentResolver resolver, int cardId) {
        BaseCard result = null;
        Cursor cur = resolver.query(ProviderContract.Cards.CONTENT_URI, BASE_CARD_COLUMNS, CardsTable._id + "=?", new String[]{Integer.toString(cardId)}, null);
        if (cur != null) {
            if (cur.moveToNext()) {
                result = new BaseCard(cur);
            }
            cur.close();
        }
        return result;
    }

    /**
     * True when at least one favourite passes the visibility conditions (not deleted, not expired,
     * has an image unless it is a category). Only _id is projected because the method checks
     * existence and reads no values.
     */
    public static boolean haveFavorites(ContentResolver resolver) {
        boolean result = false;
        Cursor cur = resolver.query(ProviderContract.Cards.CONTENT_URI, new String[]{CardsTable._id.name()},
                getCardsToShowCondition() + " AND " + CardsTable.isFavorite + " = 1", null, null);
        if (cur != null) {
            // moveToFirst returns false on an empty cursor, so its result is the existence answer.
            result = cur.moveToFirst();
            cur.close();
        }
        return result;
    }

    /**
     * Uses the default BASE_CARD_COLUMNS projection so that each row can be passed to
     * BaseCard(Cursor).
     */
    public static Cursor getSearchAndSortBaseCardCursor(ContentResolver resolver, CardsFilterBuilder cardsFilter) {
        return getSearchAndSortBaseCardCursor(resolver, cardsFilter, CardsDbHelper.BASE_CARD_COLUMNS);
    }

    /**
     * Selection, selection arguments and sort order all come from the filter builder. The caller
     * owns the returned cursor, must close it and must handle a null result.
     */
    public static Cursor getSearchAndSortBaseCardCursor(ContentResolver resolver, CardsFilterBuilder cardsFilter, String[] cols) {
        return resolver.query(ProviderContract.Cards.CONTENT_URI,
                cols,
                cardsFilter.getSelection(), cardsFilter.getSelectionArg(), cardsFilter.getOrder());
    }

    /**
     * Reads the filtered, sorted cursor into BaseCard objects and closes it.
     * isSearchAndSortCardsChanged uses this to compare against an id list it already holds.
     */
    public static List<BaseCard> getSearchAndSortBaseCardList(ContentResolver resolver, CardsFilterBuilder cardsFilter) {
        List<BaseCard> result = new ArrayList<>();
        Cursor cur = getSearchAndSortBaseCardCursor(resolver, cardsFilter);
        if (cur != null) {
            while (cur.moveToNext()) {
                result.add(new BaseCard(cur));
            }
            cur.close();
        }
        return result;
    }

    /**
     * Matches on local _id. An id of -1 short-circuits to false without a query, so the -1 that
     * getCardDbId returns for "not found" can be passed straight in, as insertServerCard does.
     */
    public static boolean exist(ContentResolver contentResolver, int id) {
        boolean result = false;
        if (id != -1) {
            Cursor cur = contentResolver.query(ProviderContract.Cards.CONTENT_URI, new String[]{CardsTable._id.name()},
                    CardsTable._id.name() + "=?", new String[]{Integer.toString(id)}, null);
            if (cur != null) {
                result = cur.moveToFirst();
                cur.close();
            }
        }
        return result;
    }

    /**
     * Same check as exist but matched against the server card_id column. A serverId of -1 skips
     * the query and returns false.
     */
    public static boolean serverCardExist(ContentResolver resolver, int serverId) {
        boolean result = false;
        if (serverId != -1) {
            Cursor cur = resolver.query(ProviderContract.Cards.CONTENT_URI, new String[]{CardsTable._id.name()},
                    CardsTable.card_id.name() + "=?", new String[]{Integer.toString(serverId)}, null);
            if (cur != null) {
                result = cur.moveToFirst();
                cur.close();
            }
        }
        return result;
    }

    /**
     * The null projection returns every column, which the full Card and UserCard constructors
     * need. The caller must close the cursor.
     */
    public static Cursor getCardCursor(ContentResolver resolver, int cardId) {
        return resolver.query(ProviderContract.Cards.CONTENT_URI, null, CardsTable._id + "=?", new String[]{Integer.toString(cardId)}, null);
    }

    /**
     * Reads the first row for the local _id as a full Card. Returns null when the row or the
     * cursor is missing.
     */
    public static Card getCard(ContentResolver resolver, int cardId) {
        Card result = null;
        Cursor cursor = getCardCursor(resolver, cardId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new Card(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Same lookup as getCard but builds a UserCard from the row.
     */
    public static UserCard getUserCard(ContentResolver resolver, int cardId) {
        UserCard result = null;
        Cursor cursor = getCardCursor(resolver, cardId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new UserCard(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * The existence check runs synchronously on the calling thread, and only the update runs in
     * the background. The method returns before the write finishes, so a read made right after the
     * call can still see the old value. The id goes into the URI through
     * ContentUris.withAppendedId instead of into a selection.
     */
    public static void setCardUpdated(final ContentResolver resolver, final int id, final boolean updated) {
        if (exist(resolver, id)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    ContentValues initialValues = new ContentValues();
                    initialValues.put(CardsTable.updated.name(), updated);
                    resolver.update(ContentUris.withAppendedId(ProviderContract.Cards.CONTENT_URI, id), initialValues, null, null);
                    return null;
                }
            }.execute();
        }
    }

    // server ids of the cards returned by the expired cards uri
    public static List<Integer> getExpiresCardsIdsToShow(ContentResolver contentResolver) {
        // The provider behind EXPIRED_CARDS_URI decides which rows count as expired, since no
        // selection is passed here. The result list holds server card_id values, not local _id
        // values. getColumnIndexOrThrow throws IllegalArgumentException if that URI's rows have no
        // card_id column.
        List<Integer> result = new ArrayList<>();
        Cursor cur = contentResolver.query(ProviderContract.Cards.EXPIRED_CARDS_URI, null, null, null, null);
        if (cur != null) {
            while(cur.moveToNext()) {
                result.add(cur.getInt(cur.getColumnIndexOrThrow(CardsTable.card_id.name())));
            }
            cur.close();
        }
        return result;
    }

    /**
     * Steps run in this order: confirm the row exists, read the old front and back file names,
     * delete the cached images for those old names, then write the new names. A null new name
     * leaves that column unchanged, but the cache for both old images is cleared anyway.
     * MediaStorage is always written, even when neither name changes.
     */
    public static void updateCardImageFilename(Context context, ContentResolver resolver, BaseCard baseCard, boolean saveToSdCard) {
        if (!exist(resolver, baseCard.id)) {
            Log.w(TAG, "updateCard: (id=" + baseCard.id + ") can't find card, skipped");
            return;
        }
        Cursor cursor = resolver.query(ProviderContract.Cards.CONTENT_URI,
                new String[]{CardsTable.front_image.name(), CardsTable.BackImage.name()}, CardsTable._id + "=?", new String[]{Integer.toString(baseCard.id)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Index 0 is front_image and index 1 is BackImage, matching the order of the
                // projection above.
                ImageUtilities.deleteCacheCardImages(context, cursor.getString(0), cursor.getString(1));
            }
            cursor.close();
        }
        ContentValues initialValues = new ContentValues();
        if (baseCard.frontFilename != null) {
            initialValues.put(CardsTable.front_image.name(), baseCard.frontFilename);
        }
        if (baseCard.backImageName != null) {
            initialValues.put(CardsTable.BackImage.name(), baseCard.backImageName);
        }
        initialValues.put(CardsTable.MediaStorage.name(), saveToSdCard);
        resolver.update(ProviderContract.Cards.CONTENT_URI, initialValues, CardsTable._id + "=?", new String[]{Integer.toString(baseCard.id)});
    }

    /**
     * Builds the column set shared by the server, user and coupon insert and update paths. Callers
     * add or override keys afterwards, and a later put for the same key replaces the earlier
     * value. Enum-valued fields are converted with code() or getName(), so a null type,
     * cardTemplateType, codeType or barcodeFormat throws NullPointerException here. _id is never
     * written, so an update built from these values keeps the row's identity.
     */
    public static ContentValues initBaseCardValues(BaseCard baseCard) {
        ContentValues values = new ContentValues();

        values.put(CardsTable.card_id.name(), baseCard.cardId);
        values.put(CardsTable.front_image.name(), baseCard.frontFilename);
        values.put(CardsTable.BackImage.name(), baseCard.backImageName);
        values.put(CardsTable.Status.name(), baseCard.statusId);
        values.put(CardsTable.updated.name(), baseCard.updated);
        values.put(CardsTable.isFavorite.name(), baseCard.isFavorite);
        values.put(CardsTable.card_type.name(), baseCard.getType().code());

        values.put(CardsTable.merchant_id.name(), baseCard.clientId);
        values.put(CardsTable.card_template_type.name(), baseCard.cardTemplateType.code());
        values.put(CardsTable.card_hash.name(), baseCard.cardHash);

        values.put(CardsTable.code_type.name(), baseCard.codeType.code());
        values.put(CardsTable.barcode_format.name(), baseCard.barcodeFormat.getName());
        values.put(CardsTable.allowed_to_send.name(), baseCard.isAllowedToSend());
        values.put(CardsTable.loyalty_program_id.name(), baseCard.loyaltyProgramId);

        values.put(CardsTable.client_name.name(), baseCard.clientName);
        values.put(CardsTable.client_type_id.name(), baseCard.clientTypeId);

        values.put(CardsTable.keywords.name(), baseCard.keywords);
        values.put(CardsTable.is_allowed_to_gift.name(), baseCard.isAllowedToGift);

        values.put(CardsTable.number.name(), baseCard.number);
        values.put(CardsTable.full_number.name(), baseCard.fullNumber);

        values.put(CardsTable.front_image_hash.name(), baseCard.frontImageHash);
        values.put(CardsTable.back_image_hash.name(), baseCard.backImageHash);
        return values;
    }

    /**
     * Returns the new local _id, or -1 when card is null or a row with its server id already
     * exists. Duplicates are found by mapping the server id to a local id with getCardDbId and
     * passing the result to exist. A miss gives -1, exist returns false for -1, and the insert
     * goes ahead.
     */
    public static int insertServerCard(ContentResolver resolver, Card card) throws SQLException {
        int insertedId = -1;
        if (card == null) {
            Utils.logError(TAG, "insertServerCard: card == null");
        } else if (exist(resolver, getCardDbId(resolver, card.getCardId()))) {
            Log.w(TAG, card.getCardId() + " already in database, skipped");
        } else {
            // Starts from the shared base values, then adds the server-only columns. Several puts
            // below repeat base keys with getter values, and those getter values are the ones
            // stored.
            ContentValues initialValues = initBaseCardValues(card);
            initialValues.put(CardsTable.card_id.name(), card.getCardId());
            initialValues.put(CardsTable.name.name(), card.getName());
            initialValues.put(CardsTable.isFavorite.name(), card.isFavorite);
            initialValues.put(CardsTable.Description.name(), card.getDescription());
            initialValues.put(CardsTable.full_number.name(), card.getFullNumber());
            initialValues.put(CardsTable.Status.name(), card.getStatusId());
            initialValues.put(CardsTable.TemplateType.name(), card.getTemplateType());
            // getCreatedDate() must be non-null. It is stored as epoch milliseconds.
            initialValues.put(CardsTable.CreatedDate.name(), card.getCreatedDate().getTime());
            initialValues.put(CardsTable.allowed_to_send.name(), card.isAllowedToSend());

            initialValues.put(CardsTable.protection_type.name(), card.getProtectionType());
            initialValues.put(CardsTable.qr_code_ref.name(), card.getQrCode());
            initialValues.put(CardsTable.news_url.name(), card.getNewsUrl());
            initialValues.put(CardsTable.template_id.name(), card.getTemplateId());
            initialValues.put(CardsTable.expir_time_statr.name(), card.getExpirTimeStart());
            initialValues.put(CardsTable.expir_time_end.name(), card.getExpirTimeEnd());
            initialValues.put(CardsTable.template_status.name(), card.getTemplateStatusId());

            // Every freshly inserted server card starts with updated set to true. setCardUpdated
            // is how this flag is changed for an existing row.
            initialValues.put(CardsTable.updated.name(), true);
            initialValues.put(CardsTable.card_type.name(), card.getType().code());
            initialValues.put(CardsTable.is_points_enabled.name(), card.isPointsEnabled());
            initialValues.put(CardsTable.point_balance.name(), card.getPointsBalance());
            initialValues.put(CardsTable.merchant_id.name(), card.clientId);
            initialValues.put(CardsTable.discount_type.name(), card.getDiscountType().code());
            initialValues.put(CardsTable.loyalty_program_id.name(), card.loyaltyProgramId);
            initialValues.put(CardsTable.front_image_hash.name(), card.frontImageHash);
            initialValues.put(CardsTable.back_image_hash.name(), card.backImageHash);

            initialValues.put(CardsTable.check_photo_enabled.name(), card.isCheckPhotoEnabled());
            initialValues.put(CardsTable.server_indoor_map_id.name(), card.getServerIndoorMapId());

            // ContentUris.parseId reads the numeric last path segment of the returned row URI, and
            // the long result is narrowed to int.
            Uri insertUri = resolver.insert(ProviderContract.Cards.CONTENT_URI, initialValues);
            insertedId =  (int) ContentUris.parseId(insertUri);
        }
        return insertedId;
    }

    /**
     * Finds the row by server card id. Both -1 (no match) and 0 are treated as "no row", so
     * nothing is written and only a warning is logged.
     */
    public static void updateServerCard(ContentResolver resolver, Card card) {
        if (card == null) {
            Utils.logError(TAG, "updateServerCard: card == null");
        } else {
            // getCardDbId returns the _id of the first row with this card_id, so only that one row
            // is targeted below.
            int dbId = getCardDbId(resolver, card.getCardId());
            if (dbId != -1 && dbId != 0) {
                ContentValues initialValues = initBaseCardValues(card);
                initialValues.put(CardsTable.name.name(), card.getName());
                initialValues.put(CardsTable.Description.name(), card.getDescription());
                initialValues.put(CardsTable.Status.name(), card.getStatusId());

                initialValues.put(CardsTable.qr_code_ref.name(), card.getQrCode());
                initialValues.put(CardsTable.allowed_to_send.name(), card.isAllowedToSend());
                initialValues.put(CardsTable.news_url.name(), card.getNewsUrl());
                initialValues.put(CardsTable.expir_time_statr.name(), card.getExpirTimeStart());
                initialValues.put(CardsTable.expir_time_end.name(), card.getExpirTimeEnd());
                initialValues.put(CardsTable.template_status.name(), card.getTemplateStatusId());

                initialValues.put(CardsTable.full_number.name(), card.getFullNumber());
                initialValues.put(CardsTable.TemplateType.name(), card.getTemplateType());
                initialValues.put(CardsTable.protection_type.name(), card.getProtectionType());
                initialValues.put(CardsTable.template_id.name(), card.getTemplateId());

                initialValues.put(CardsTable.updated.name(), true);
                initialValues.put(CardsTable.is_points_enabled.name(), card.isPointsEnabled());
                initialValues.put(CardsTable.point_balance.name(), card.getPointsBalance());
                initialValues.put(CardsTable.merchant_id.name(), card.clientId);
                initialValues.put(CardsTable.discount_type.name(), card.getDiscountType().code());
                initialValues.put(CardsTable.loyalty_program_id.name(), card.loyaltyProgramId);

                initialValues.put(CardsTable.client_name.name(), card.clientName);
                initialValues.put(CardsTable.client_type_id.name(), card.clientTypeId);
                initialValues.put(CardsTable.keywords.name(), card.keywords);
                initialValues.put(CardsTable.is_allowed_to_gift.name(), card.isAllowedToGift);
                initialValues.put(CardsTable.number.name(), card.number);
                initialValues.put(CardsTable.full_number.name(), card.fullNumber);
                initialValues.put(CardsTable.front_image_hash.name(), card.frontImageHash);
                initialValues.put(CardsTable.back_image_hash.name(), card.backImageHash);
                initialValues.put(CardsTable.check_photo_enabled.name(), card.isCheckPhotoEnabled());
                initialValues.put(CardsTable.server_indoor_map_id.name(), card.getServerIndoorMapId());
                // Updates by the resolved local _id rather than by card_id, so exactly the row
                // found above is changed.
                resolver.update(ProviderContract.Cards.CONTENT_URI,
                        initialValues, "_id = ?", new String[]{Integer.toString(dbId)});
            } else {
                Log.w(TAG, "updateCard: (card_id=" + card.getCardId() + ") cant find card, skipped");
            }
        }
    }

    /**
     * Returns false only when the list sizes match and every server cardId from the fresh query
     * appears in cardIdsList. Row order is not compared. Example: cardIdsList [3, 4] with query
     * results having cardIds 4 and 3 returns false; results 3 and 9 return true; three results
     * against two ids return true without checking contents.
     */
    public static boolean isSearchAndSortCardsChanged(ContentResolver resolver, CardsFilterBuilder cardsFilter, List<Integer> cardIdsList) {
        List<BaseCard> searchAndSortBaseCardList = CardsDbHelper.getSearchAndSortBaseCardList(resolver, cardsFilter);
        if (cardIdsList.size() == searchAndSortBaseCardList.size()) {
            for (BaseCard baseCard : searchAndSortBaseCardList) {
                if (!cardIdsList.contains(baseCard.cardId)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Writes the flag by local _id, then records an AddedToFavorites statistic only when the flag
     * becomes true. Removing a favourite records no event, and an unknown id returns before any
     * write or statistic.
     */
    public static void setFavorite(ContentResolver resolver, int id, boolean isFavorite) {
        if (!exist(resolver, id)) {
            Log.w(TAG, "updateCard: ( _id=" + id + " ) cant find card, skipped");
            return;
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put(CardsTable.isFavorite.name(), isFavorite);
        resolver.update(ProviderContract.Cards.CONTENT_URI, initialValues, "_id = ?", new String[]{Integer.toString(id)});

        // add AddedToFavorites event
        if (isFavorite) {
            StatisticDbHelper.addStatistic(resolver, new BaseStat(BaseStat.Types.CARD, id, BaseStat.Events.AddedToFavorites));
        }
    }

    /**
     * Maps a server id to a local _id and returns -1 on a miss. Unlike getCardDbId, it skips the
     * query when serverId is -1.
     */
    public static int getIdByServerId(ContentResolver resolver, int serverId) {
        int result = -1;
        if (serverId != -1) {
            Cursor cursor = resolver.query(ProviderContract.Cards.CONTENT_URI, new String[]{CardsTable._id.name()}, CardsTable.card_id + " = ?", new String[]{Integer.toString(serverId)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Uses the local id when it is set. When it is -1, the method looks the row up by server id
     * instead. Only a positive result leads to an update, so 0 and -1 both skip it. Only Status
     * and last_sync_date are written, through the single-item URI.
     */
    public static void updateServerBaseCard(ContentResolver resolver, BaseCard updateCard) {
        int cardId = updateCard.id;
        if (cardId == -1) {
            cardId = CardsDbHelper.getIdByServerId(resolver, updateCard.cardId);
        }
        if (cardId > 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(CardsTable.Status.name(), updateCard.statusId);
            initialValues.put(CardsTable.last_sync_date.name(), updateCard.lastSyncDate);
            resolver.update(ProviderContract.Cards.buildUri(Integer.toString(cardId)), initialValues, null, null);
        }
    }

    /**
     * Writes only the status code, through the item URI for the local _id. A missing row is logged
     * and nothing is written.
     */
    public static void updateCardStatus(ContentResolver resolver, int cardId, Card.State status) {
        if (!exist(resolver, cardId)) {
            Utils.logError(TAG, "updateCardStatus: (card_id=" + cardId + ") not exist!");
            return;
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put(CardsTable.Status.name(), status.code());
        resolver.update(ProviderContract.Cards.buildUri(Integer.toString(cardId)), initialValues, null, null);
    }

    /**
     * Soft delete: the row stays in the table with PENDING_TO_DELETE. It is hidden by
     * getNotDeletedCardsCondition and is later returned by the pending-to-delete list methods.
     */
    public static void deleteCard(ContentResolver resolver, int cardId) {
        updateCardStatus(resolver, cardId, Card.State.PENDING_TO_DELETE);
    }

    /**
     * The card must exist, because getBaseCard returns null for an unknown id and the field reads
     * below use its result. Image files are removed from the internal and external files and cache
     * directories before the row is deleted.
     */
    public static void deleteCardAndFiles(Context context, ContentResolver resolver, int cardId) {
        BaseCard baseCard = CardsDbHelper.getBaseCard(resolver, cardId);
        File[] dirs = new File[]{context.getFilesDir(), context.getExternalFilesDir(null), context.getCacheDir(), context.getExternalCacheDir()};
        // delete card images
        FileUtils.deleteFileInDirs(baseCard.frontFilename, dirs);
        FileUtils.deleteFileInDirs(baseCard.backImageName, dirs);
        // finally delete card entry in database
        deleteCardEntry(resolver, cardId);
    }

    // removes the card row itself; the server is not told about the deletion here
    public static boolean deleteCardEntry(ContentResolver resolver, int cardId) {
        // Matches on local _id. The resolver reports the number of rows deleted, and any non-zero
        // count gives true.
        int result = resolver.delete(ProviderContract.Cards.CONTENT_URI, CardsTable._id.name() + "=?", new String[] {Integer.toString(cardId)});
        return result != 0;
    }

    /**
     * Lists SERVER-type rows marked PENDING_TO_DELETE through deleteCard. The status code is
     * concatenated into the SQL text.
     */
    public static List<BaseCard> getServerPendingToDeleteBaseCards(ContentResolver resolver) {
        List<BaseCard> result = new ArrayList<>();
        Cursor cur = resolver.query(ProviderContract.Cards.CONTENT_URI, CardsDbHelper.BASE_CARD_COLUMNS,
                getServerCardCondition() + " AND " + CardsTable.Status + "=" + Card.State.PENDING_TO_DELETE.code(), null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                result.add(new BaseCard(cur));
            }
            cur.close();
        }
        return result;
    }

    /**
     * Keeps only user cards marked PENDING_TO_DELETE that already have a server id. A user card
     * whose card_id is NULL or 0 is excluded by the negated isEmptyServerId fragment.
     */
    public static List<BaseCard> getPendingToDeleteUserBaseCardsList(ContentResolver resolver) {
        List<BaseCard> result = new ArrayList<>();
        Cursor cur = resolver.query(ProviderContract.Cards.CONTENT_URI,
                CardsDbHelper.BASE_CARD_COLUMNS,
                getUserCardCondition() + " AND " + CardsTable.Status + "=" + Card.State.PENDING_TO_DELETE.code() + " AND NOT " + isEmptyServerId(), null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                result.add(new BaseCard(cur));
            }
            cur.close();
        }
        return result;
    }

    /**
     * objectId is matched against the local _id. The row must also be a user card, have
     * upload_to_server = 1 and not be deleted or pending deletion. The full row is read so that
     * UserCard gets every column, and null is returned when nothing matches.
     */
    public static UserCard getUserCardToUploadImage(ContentResolver resolver, String objectId) {
        UserCard result = null;
        Cursor cur = resolver.query(ProviderContract.Cards.CONTENT_URI, null,
                CardsTable.upload_to_server + "=1 AND " + getUserCardCondition() + " AND " + CardsTable._id + "=? AND " + getNotDeletedCardsCondition(),
                new String[] {objectId}, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                result = new UserCard(cur);
            }
            cur.close();
        }
        return result;
    }

    // don't use baskets, ratings, coupons here!!!
    public static Uri insertUserCard(ContentResolver resolver, UserCard uCard, int storageType) throws SQLException, Exception {
        // Starts from the base values, then overrides the image names with names built from
        // getImage() plus a one-letter suffix: getImage() "abc" gives front "abcf" and back
        // "abcb". The row is stored with allowed_to_send true, points disabled with a balance of
        // 0, and updated_user_card true. The URI returned by the resolver identifies the new row.
        ContentValues initialValues = CardsDbHelper.initBaseCardValues(uCard);
        initialValues.put(CardsTable.front_image.name(), uCard.getImage() + "f");
        initialValues.put(CardsTable.BackImage.name(), uCard.getImage() + "b");
        initialValues.put(CardsTable.Description.name(), uCard.getDescription());
        initialValues.put(CardsTable.MediaStorage.name(), storageType);
        initialValues.put(CardsTable.allowed_to_send.name(), true);

        initialValues.put(CardsTable.full_number.name(), uCard.getBarCode());
        initialValues.put(CardsTable.merchant_id.name(), uCard.getClientId());
        initialValues.put(CardsTable.card_type.name(), uCard.getType().code());
        initialValues.put(CardsTable.Status.name(), uCard.statusId);
        initialValues.put(CardsTable.is_points_enabled.name(), false);
        initialValues.put(CardsTable.point_balance.name(), 0);
        initialValues.put(CardsTable.name.name(), uCard.getCardName());
        initialValues.put(CardsTable.upload_to_server.name(), uCard.isUploadToServer());
        initialValues.put(CardsTable.front_image_source.name(), uCard.getFrontImageSource().name());
        initialValues.put(CardsTable.back_image_source.name(), uCard.getBackImageSource().name());
        initialValues.put(CardsTable.updated_user_card.name(), true);
        initialValues.put(CardsTable.front_image_hash.name(), uCard.frontImageHash);
        initialValues.put(CardsTable.back_image_hash.name(), uCard.backImageHash);
        return resolver.insert(ProviderContract.Cards.CONTENT_URI, initialValues);
    }

    /**
     * Writes only the user-editable columns through the item URI for uCard.id, and leaves card_id,
     * Status and isFavorite unchanged. updated_user_card is set to true here; updateCardServerId
     * is the method in this class that sets it back to false. Returns the row count reported by
     * the resolver.
     */
    public static int updateUserCard(ContentResolver resolver, UserCard uCard, int storageType) throws SQLException, Exception {
        if (uCard == null || !exist(resolver, uCard.id)) {
            Utils.logError(TAG, "user card can't be null or not exist");
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put(CardsTable.Description.name(), uCard.getDescription());
        initialValues.put(CardsTable.MediaStorage.name(), storageType);
        initialValues.put(CardsTable.full_number.name(), uCard.getBarCode());
        initialValues.put(CardsTable.barcode_format.name(), uCard.barcodeFormat.getName());
        initialValues.put(CardsTable.merchant_id.name(), uCard.getClientId());
        initialValues.put(CardsTable.name.name(), uCard.getCardName());
        initialValues.put(CardsTable.upload_to_server.name(), uCard.isUploadToServer());
        initialValues.put(CardsTable.front_image_source.name(), uCard.getFrontImageSource().name());
        initialValues.put(CardsTable.back_image_source.name(), uCard.getBackImageSource().name());
        initialValues.put(CardsTable.updated_user_card.name(), true);
        initialValues.put(CardsTable.client_type_id.name(), uCard.clientTypeId);
        initialValues.put(CardsTable.front_image_hash.name(), uCard.frontImageHash);
        initialValues.put(CardsTable.back_image_hash.name(), uCard.backImageHash);

        return resolver.update(ProviderContract.Cards.buildUri(Integer.toString(uCard.id)), initialValues, null, null);
    }

    /**
     * Inserts only when no row already has this server card id, and returns null when the insert
     * is skipped. upload_to_server is stored as true, points are disabled and the balance starts
     * at 0.
     */
    public static Uri insertUserCardFromServer(ContentResolver resolver, UserCard uCard) {
        Uri uri = null;
        if (!serverCardExist(resolver, uCard.cardId)) {
            ContentValues initialValues = CardsDbHelper.initBaseCardValues(uCard);
            initialValues.put(CardsTable.card_id.name(), uCard.cardId);
            initialValues.put(CardsTable.name.name(), uCard.getCardName());
            initialValues.put(CardsTable.Description.name(), uCard.getDescription());
            initialValues.put(CardsTable.full_number.name(), uCard.getBarCode());
            initialValues.put(CardsTable.card_type.name(), uCard.getType().code());
            initialValues.put(CardsTable.merchant_id.name(), uCard.getClientId());
            initialValues.put(CardsTable.Status.name(), uCard.statusId);
            initialValues.put(CardsTable.is_points_enabled.name(), false);
            initialValues.put(CardsTable.point_balance.name(), 0);
            initialValues.put(CardsTable.upload_to_server.name(), true);
            initialValues.put(CardsTable.front_image_source.name(), uCard.getFrontImageSource().name());
            initialValues.put(CardsTable.back_image_source.name(), uCard.getBackImageSource().name());
            initialValues.put(CardsTable.isFavorite.name(), uCard.isFavorite);
            initialValues.put(CardsTable.front_image_hash.name(), uCard.frontImageHash);
            initialValues.put(CardsTable.back_image_hash.name(), uCard.backImageHash);
            uri = resolver.insert(ProviderContract.Cards.CONTENT_URI, initialValues);
        }
        return uri;
    }

    /**
     * Matches on local _id and returns -1 when the row does not exist, which callers can tell
     * apart from an update that reports 0 rows. The server id is written into card_id, so this
     * call can attach a server id to a local card.
     */
    public static int updateUserCardFromServer(ContentResolver resolver, UserCard uCard) {
        int updatedRows = -1;
        if (exist(resolver, uCard.id)) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(CardsTable.card_id.name(), uCard.cardId);
            initialValues.put(CardsTable.name.name(), uCard.getCardName());
            initialValues.put(CardsTable.Description.name(), uCard.getDescription());
            initialValues.put(CardsTable.full_number.name(), uCard.getBarCode());
            initialValues.put(CardsTable.card_type.name(), uCard.getType().code());
            initialValues.put(CardsTable.merchant_id.name(), uCard.getClientId());
            initialValues.put(CardsTable.Status.name(), uCard.statusId);
            initialValues.put(CardsTable.is_points_enabled.name(), false);
            initialValues.put(CardsTable.point_balance.name(), 0);
            initialValues.put(CardsTable.isFavorite.name(), uCard.isFavorite);
            initialValues.put(CardsTable.client_type_id.name(), uCard.clientTypeId);
            initialValues.put(CardsTable.front_image_hash.name(), uCard.frontImageHash);
            initialValues.put(CardsTable.back_image_hash.name(), uCard.backImageHash);

            updatedRows = resolver.update(ProviderContract.Cards.CONTENT_URI, initialValues, CardsTable._id + "=?", new String[] {Integer.toString(uCard.id)});
        }
        return updatedRows;
    }

    /**
     * After a user card reaches the server, this stores the server id, clears updated_user_card
     * and sets upload_to_server. An unknown local id is logged and nothing is written.
     */
    public static void updateCardServerId(ContentResolver resolver, BaseCard resultBaseCard) {
        if (!exist(resolver, resultBaseCard.id)) {
            Utils.logError(TAG, "updateCardStatus: (card_id=" + resultBaseCard.id + ") not exist!");
            return;
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put(CardsTable.card_id.name(), resultBaseCard.cardId);
        initialValues.put(CardsTable.updated_user_card.name(), false);
        initialValues.put(CardsTable.upload_to_server.name(), true);
        resolver.update(ProviderContract.Cards.CONTENT_URI, initialValues, CardsTable._id + " = ?", new String[]{Integer.toString(resultBaseCard.id)});
    }

    /**
     * When the card has a merchant_id other than null or "-1", the new balance is written to every
     * row with that merchant_id, not only to this card. Example: cards 10 and 11 both have
     * merchant_id 7; setting card 10 to 50 points sets card 11 to 50 as well. Without a merchant,
     * only the row with this _id changes.
     */
    public static void updateCardPointsBalance(ContentResolver resolver, int cardId, int newPointsBalance) {
        if (!exist(resolver, cardId)) {
            Utils.logError(TAG, "updateCardStatus: (card_id=" + cardId + ") not exist!");
            return;
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put(CardsTable.point_balance.name(), newPointsBalance);

        // Reads this card's merchant_id as a String so it can be compared with "-1" and bound as a
        // selection argument.
        String clientId = ProviderHelper.getField(resolver, ProviderContract.Cards.CONTENT_URI, CardsTable.merchant_id, Integer.toString(cardId));

        if (clientId == null || "-1".equals(clientId)) {
            resolver.update(ProviderContract.Cards.CONTENT_URI,
                    initialValues, CardsTable._id + " = ?", new String[] {Integer.toString(cardId)});
        } else {
            resolver.update(ProviderContract.Cards.CONTENT_URI,
                    initialValues, CardsTable.merchant_id + " = ?", new String[] {clientId});
        }
    }

    /*--------------------------------
     * Card's FeedBack contacts methods
     *--------------------------------*/
    public static void insertFeedBackContacts(ContentResolver resolver, int cardDbId, List<FeedBack> feedBackContacts) {
        // first remove old feedbacks
        resolver.delete(
                ProviderContract.Cards.CARDS_FEEDBACK_URI,
                FeedBackTable.card_id + "=?",
                new String[]{Integer.toString(cardDbId)});

        // insert new Feedback
        if (feedBackContacts == null || feedBackContacts.size() <= 0) {
            // Old contacts for the card were already deleted above, so a null or empty list leaves
            // the card with no feedback contacts.
            return;
        }

        // One ContentValues object is reused for every insert; clear() at the start of each pass
        // stops values from the previous contact carrying over.
        ContentValues initialValues = new ContentValues();
        for (FeedBack feedBack : feedBackContacts) {
            initialValues.clear();
            initialValues.put(FeedBackTable.card_id.name(), cardDbId);
            initialValues.put(FeedBackTable.type.name(), feedBack.getType().code());
            initialValues.put(FeedBackTable.contact.name(), feedBack.getContact());
            resolver.insert(ProviderContract.Cards.CARDS_FEEDBACK_URI, initialValues);
        }
    }

    /**
     * True when at least one feedback row refers to this local card id.
     */
    public static boolean cardHaveFeedBack(ContentResolver resolver, int cardDbId) {
        boolean result = false;
        Cursor cur = resolver.query(ProviderContract.Cards.CARDS_FEEDBACK_URI, new String[]{FeedBackTable.card_id.name()},
                FeedBackTable.card_id + "=?", new String[]{Integer.toString(cardDbId)}, null);
        if (cur != null) {
            result = cur.moveToFirst();
            cur.close();
        }
        return result;
    }

    /**
     * Returns the first contact of the requested type for the card, or null when none exists. The
     * type is bound as its numeric code, and the FeedBack is rebuilt from the stored type code and
     * contact string.
     */
    public static FeedBack getFeedBackContact(ContentResolver resolver, int cardId, FeedBack.FeedBackType feedbackType) {
        FeedBack result = null;
        Cursor c = resolver.query(ProviderContract.Cards.CARDS_FEEDBACK_URI, null,
                FeedBackTable.card_id + "=? AND " + FeedBackTable.type + "=?",
                new String[]{Integer.toString(cardId), Integer.toString(feedbackType.code())}, null);
        if (c.moveToFirst()) {
            result = new FeedBack(
                    FeedBack.FeedBackType.byCode(c.getInt(c.getColumnIndexOrThrow(FeedBackTable.type.name()))),
                    c.getString(c.getColumnIndexOrThrow(FeedBackTable.contact.name())));
        }
        c.close();
        return result;
    }

    /**
     * Returns the local _id of every favourite that passes the visibility conditions. On an empty
     * cursor moveToFirst leaves the cursor after the last row, so the loop body never runs and the
     * list stays empty.
     */
    public static List<Integer> getFavoriteIds(ContentResolver resolver) {
        List<Integer> ids = new ArrayList<>();
        Cursor cur = resolver.query(ProviderContract.Cards.CONTENT_URI, new String[]{CardsTable._id.name()},
                CardsDbHelper.getCardsToShowCondition() + " AND (" + CardsTable.isFavorite + " = 1)", null, null);
        if (cur != null) {
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                Integer tmpId = cur.getInt(0);
                ids.add(tmpId);
                cur.moveToNext();
            }
            cur.close();
        }
        return ids;
    }

    /**
     * Sets the storage type on every row whose front or back image name equals filename, so
     * several cards that share a file all change. Returns the number of rows updated.
     */
    public static int updateCardImageLocation(ContentResolver resolver, String filename, int storageType) throws SQLException, Exception {
        ContentValues initialValues = new ContentValues();
        initialValues.put(CardsTable.MediaStorage.name(), storageType);

        return resolver.update(ProviderContract.Cards.CONTENT_URI, initialValues, CardsTable.front_image + " = ? OR " + CardsTable.BackImage + " = ?", new String[]{filename, filename});
    }

    /**
     * Refreshes the given in-memory Card from its stored row through Card.updateCard. If the row
     * is missing, the object is left unchanged.
     */
    public static void updateCardModel(ContentResolver resolver, Card card) {
        Cursor cursor = resolver.query(ProviderContract.Cards.CONTENT_URI, null, CardsTable._id + "=?", new String[]{Integer.toString(card.id)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                card.updateCard(cursor);
            }
            cursor.close();
        }
    }

    /**
     * Maps a server card_id to the local _id of the first matching row and returns -1 on a miss.
     * There is no -1 guard, so an input of -1 is still queried.
     */
    public static int getCardDbId(ContentResolver resolver, int cardId) {
        int result = -1;
        Cursor cursor = resolver.query(ProviderContract.Cards.CONTENT_URI, new String[]{CardsTable._id.name()}, CardsTable.card_id + "=?", new String[]{Integer.toString(cardId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    // CATEGORY functions
    public static Uri createNewCategory(ContentResolver resolver, String order) {
        // A category is stored as a row in the cards table with type CATEGORY, the DiscountCard
        // template type, status OPEN and the given order. It has no front_image, which the
        // category exception in getNotEmptyImageCardsCondition allows.
        ContentValues values = new ContentValues();
        values.put(CardsTable.card_type.name(), BaseCard.Type.CATEGORY.code());
        values.put(CardsTable.card_template_type.name(), BaseCard.CardTemplateType.DiscountCard.code());
        values.put(CardsTable.Status.name(), Card.State.OPEN.code());
        values.put(CardsTable.order.name(), order);
        return resolver.insert(ProviderContract.Cards.CONTENT_URI, values);
    }

    /**
     * parent_id is taken from the last path segment of the category URI, which is the category's
     * local _id. The value of cardIDs is bound to one _id placeholder, so only a row whose _id
     * equals that exact string is moved.
     */
    public static void addCardToCategory(ContentResolver resolver, Uri newCategoryUri, String cardIDs, int order) {
        ContentValues values = new ContentValues();
        values.put(CardsTable.parent_id.name(), newCategoryUri.getLastPathSegment());
        values.put(CardsTable.order.name(), order);
        resolver.update(ProviderContract.Cards.CONTENT_URI, values, CardsTable._id + "=?", new String[]{cardIDs});
    }

    /**
     * Both positions are read before the row changes. newMaxOrder is one above the highest order
     * among top-level rows (parent_id NULL or 0), and newAfterCategoryOrder is one above the order
     * of the card's current category. Example: a top-level maximum of 5 gives 6, and a category at
     * order 2 gives 3. The reorder URI is then built from "6" and "3".
     */
    public static void removeCardFromCategory(ContentResolver resolver, Uri cardUri) {
        // the removed card goes after the highest order among cards without a parent
        int newMaxOrder = ProviderHelper.getMax(resolver, ProviderContract.Cards.CONTENT_URI, CardsTable.order,
                CardsTable.parent_id + " IS NULL OR " + CardsTable.parent_id + "=?", "0") + 1;
        // order right after the card's category
        String parentId = ProviderHelper.getField(resolver, ProviderContract.Cards.CONTENT_URI, CardsTable.parent_id, cardUri.getLastPathSegment());
        // The category's order is read as a String and parsed, so it must hold an integer.
        int newAfterCategoryOrder = Integer.parseInt(ProviderHelper.getField(resolver, ProviderContract.Cards.CONTENT_URI, CardsTable.order, parentId)) + 1;

        ContentValues values = new ContentValues();
        values.put(CardsTable.parent_id.name(), 0);
        values.put(CardsTable.order.name(), newMaxOrder);
        // parent_id is reset to 0 rather than NULL. The top-level condition above accepts both
        // values.
        resolver.update(ProviderContract.Cards.CONTENT_URI, values, CardsTable._id + "=?", new String[]{cardUri.getLastPathSegment()});

        // The same values are sent again, but the two order positions are carried in the reorder
        // URI for the provider to apply.
        resolver.update(ProviderContract.Cards.buildReorderUri(Integer.toString(newMaxOrder), Integer.toString(newAfterCategoryOrder)), values, null, null);
    }

    /**
     * Collects the front_image names of every row whose parent_id equals categoryId, whatever
     * their status. createCategoryImage builds the category image from this list.
     */
    public static List<String> getImages4Category(ContentResolver resolver,  String categoryId) {
        List<String> categoryImages = Lists.newArrayList();
        Cursor cursor = resolver.query(ProviderContract.Cards.CONTENT_URI, new String[] {CardsTable.front_image.name()}, CardsTable.parent_id + "=?", new String[]{categoryId}, null);
        if (cursor != null) {
            while(cursor.moveToNext()) {
                categoryImages.add(cursor.getString(0));
            }
            cursor.close();
        }
        return categoryImages;
    }

    public static void updateCategoryImageName(ContentResolver resolver, String categoryId, String newCategoryImageName) {
        ContentValues values = new ContentValues();
        values.put(CardsTable.front_image.name(), newCategoryImageName);
        resolver.update(ProviderContract.Cards.buildUri(categoryId), values, null, null);
    }

    public static void deleteCategory(ContentResolver resolver, String parentId) {
        resolver.delete(ProviderContract.Cards.CONTENT_URI, CardsTable._id + "=?", new String[]{parentId});
    }

    /**
     * Does nothing for a null or empty category id. The current image name is read on the calling
     * thread. The background task then removes the old preview file, its memory-cache entry and
     * its files in the app directories before it builds a new image from the children's images and
     * saves the new name. Deleting the old image first keeps the files under the old name from
     * outliving the rename.
     */
    public static void recreateCategoryImage(final Context context, final String categoryId) {
        if (!TextUtils.isEmpty(categoryId)) {
            final ContentResolver resolver = context.getContentResolver();
            String imageName = ProviderHelper.getField(resolver, ProviderContract.Cards.CONTENT_URI, CardsTable.front_image, categoryId);
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    ImageUtilities.getCachedImageFile(context, params[0], ImageUtilities.DrawableType.preview).delete();
                    ImageUtilities.removeImageFromCache(params[0], ImageUtilities.DrawableType.preview);
                    FileUtils.deleteFileInDirs(params[0], FileUtils.getFilesDirectories(context));
                    String newCategoryImageName = ImageUtilities.createCategoryImage(context, CardsDbHelper.getImages4Category(resolver, categoryId));
                    CardsDbHelper.updateCategoryImageName(resolver, categoryId, newCategoryImageName);
                    return null;
                }
            }.execute(imageName);
        }
    }

    // COUPON functions
    public static Uri insertCouponFromServer(ContentResolver resolver, CouponCard receivedCoupon) {
        // Inserts only when no row already has this server card id, and returns null when the
        // insert is skipped. The redemption codes are stored under the new row's local _id, which
        // is taken from the last path segment of the insert URI, so they can only be written after
        // the insert.
        Uri couponUri = null;
        if (!serverCardExist(resolver, receivedCoupon.cardId)) {
            ContentValues initialValues = CardsDbHelper.initBaseCardValues(receivedCoupon);
            addCouponFieldsToUpdate(initialValues, receivedCoupon);
            initialValues.put(CardsTable.is_points_enabled.name(), false);
            initialValues.put(CardsTable.point_balance.name(), 0);
            couponUri = resolver.insert(ProviderContract.Cards.CONTENT_URI, initialValues);
            updateRedemtionCodes(resolver, receivedCoupon, couponUri.getLastPathSegment());
        }
        return couponUri;
    }

    // must be same for insert and update
    private static void addCouponFieldsToUpdate(ContentValues initialValues, CouponCard receivedCoupon) {
        // The coupon's image hash is stored in front_image, which makes the coupon pass the
        // non-empty image condition only when that hash is present.
        initialValues.put(CardsTable.name.name(), receivedCoupon.getName());
        initialValues.put(CardsTable.Description.name(), receivedCoupon.getDescription());
        initialValues.put(CardsTable.full_number.name(), receivedCoupon.fullNumber);
        initialValues.put(CardsTable.front_image.name(), receivedCoupon.getImageHash());
        // A missing date is stored as SQL NULL. getNotExpiresCardsCondition treats a NULL end time
        // as never expiring.
        initialValues.put(CardsTable.expir_time_statr.name(), receivedCoupon.getValidFromDate() != null ? receivedCoupon.getValidFromDate().getTime() : null);
        initialValues.put(CardsTable.expir_time_end.name(), receivedCoupon.getValidToDate() != null ? receivedCoupon.getValidToDate().getTime() : null);
        initialValues.put(CardsTable.terms_of_use.name(), receivedCoupon.getTermsOfUse());
        initialValues.put(CardsTable.body.name(), receivedCoupon.getBody());
        initialValues.put(CardsTable.qr_code_ref.name(), receivedCoupon.getRedeemQrCode());
        initialValues.put(CardsTable.template_id.name(), receivedCoupon.templateId);
        initialValues.put(CardsTable.redemption_type.name(), receivedCoupon.getRedemptionType().code());

    }

    /**
     * Returns -1 when no row has this server card id. Otherwise it looks up the local _id through
     * the card_id value that initBaseCardValues put into the map, replaces the redemption codes
     * under that id, copies the id into receivedCoupon, and then updates every row whose card_id
     * matches.
     */
    public static int updateCouponFromServer(ContentResolver resolver, CouponCard receivedCoupon) {
        int updatedRows = -1;
        if (serverCardExist(resolver, receivedCoupon.cardId)) {
            ContentValues initialValues = CardsDbHelper.initBaseCardValues(receivedCoupon);
            addCouponFieldsToUpdate(initialValues, receivedCoupon);
            // get db _id not server id
            String dbCardId = ProviderHelper.getFirst(resolver, ProviderContract.Cards.CONTENT_URI, CardsTable._id, CardsTable.card_id + "=?", initialValues.getAsString(CardsTable.card_id.name()));
            updateRedemtionCodes(resolver, receivedCoupon, dbCardId);
            receivedCoupon.setId(Integer.parseInt(dbCardId));
            updatedRows = resolver.update(ProviderContract.Cards.CONTENT_URI, initialValues, CardsTable.card_id + "=?",
                    new String[]{Integer.toString(receivedCoupon.cardId)});
        }
        return updatedRows;
    }

    /**
     * Replaces the coupon's codes instead of merging them: all rows for this local coupon id are
     * deleted first, and then each code is inserted. An empty list therefore leaves the coupon
     * with no codes. cardId is the local _id as a String, not the server id, and one ContentValues
     * object is cleared and reused for each code.
     */
    public static void updateRedemtionCodes(ContentResolver resolver, CouponCard receivedCoupon, String cardId) {
        resolver.delete(ProviderContract.RedemptionCodes.CONTENT_URI, RedeemCodeTable.coupon_id + "=?", new String[]{cardId});
        ContentValues initialValues = new ContentValues();
        List<CouponCard.RedeemCode> redemptionCodeList = receivedCoupon.getRedemptionCodeList();
        for (CouponCard.RedeemCode redeemCode : redemptionCodeList) {
            initialValues.clear();
            initialValues.put(RedeemCodeTable.coupon_id.name(), cardId);
            initialValues.put(RedeemCodeTable.server_coupon_id.name(), redeemCode.couponId);
            initialValues.put(RedeemCodeTable.code.name(), redeemCode.code);
            resolver.insert(ProviderContract.RedemptionCodes.CONTENT_URI, initialValues);
        }
    }

}
