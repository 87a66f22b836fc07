/*
 * Builds the content URIs and MIME type strings through which the app addresses its content
 * provider under authority com.talnevex.yocard.data. Each nested class covers one data set. Its
 * CONTENT_URI is the root URI plus one path segment, and fixed sub-URIs add one more literal
 * segment. The build methods append caller values through Uri.Builder.appendPath, which encodes
 * each segment. The getIdFromUri helpers go the other way, parsing the second path segment as an
 * int, so they only work on URIs whose second segment is a decimal number.
 */
package com.talnevex.yocard.data.prov;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.talnevex.yocard.entries.SyncEvent;

public class ProviderContract {

    /**
     * Authority shared by every URI below; a ContentResolver only routes these URIs to a provider
     * registered under this same string.
     */
    public static final String CONTENT_AUTHORITY = "com.talnevex.yocard.data";

    private static final Uri BASE_CONTENT_URI =
            Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * The PATH_ constants used here are declared at the foot of the outer class. That still works
     * because they are compile-time constants, which are inlined wherever they are read.
     */
    public static class Statistic implements BaseColumns{
        /**
         * Evaluates to vnd.android.cursor.dir/vnd.yocard.statistic, the type for a set of rows;
         * CONTENT_ITEM_TYPE below is the single-row form with the vnd.android.cursor.item prefix.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.yocard.statistic";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.yocard.statistic";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_STATISTIC).build();

        /**
         * Path statistic/cards. Its second segment is not numeric, so passing this URI to
         * getIdFromUri throws NumberFormatException.
         */
        public static final Uri CARDS_STAT_URI =
                CONTENT_URI.buildUpon().appendPath("cards").build();


        public static Uri buildStatisticUri(String cardServerIdString){
            return CONTENT_URI.buildUpon().appendPath(cardServerIdString).build();
        }

        /**
         * Parses path segment 1 as an int, since segment 0 is the data set name: statistic/17
         * yields 17. A URI with a single segment throws IndexOutOfBoundsException, and a
         * non-numeric segment throws NumberFormatException. The getIdFromUri methods of the other
         * nested classes follow the same rule.
         */
        public static int getIdFromUri(Uri uri){
            return Integer.parseInt(uri.getPathSegments().get(1));
        }
    }

    /**
     * buildElementUri and getIdFromUri below are inverses when the id string is a decimal int: "8"
     * gives messages/8, which parses back to 8.
     */
    public static class Messages implements BaseColumns{
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.yocard.messages";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.yocard.messages";
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES).build();
        public static Uri buildElementUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
        public static int getIdFromUri(Uri uri) {
            return Integer.parseInt(uri.getPathSegments().get(1));
        }
    }

    public static class Events implements BaseColumns{
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.yocard.events";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.yocard.events";
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_EVENTS).build();

        /**
         * Appends the enum constant's declared name as segment 1, so renaming a SyncEvent.Action
         * constant changes the URI built for it.
         */
        public static Uri buildActionUri(SyncEvent.Action action) {
            return CONTENT_URI.buildUpon().appendPath(action.name()).build();
        }

        /**
         * Gives events/<action>/<status>, three segments, differing from the one-argument form
         * only by the trailing status name.
         */
        public static Uri buildActionUri(SyncEvent.Action action, SyncEvent.Status status) {
            return CONTENT_URI.buildUpon().appendPath(action.name())
                    .appendPath(status.name()).build();
        }
        /**
         * On a URI from buildActionUri, segment 1 is an enum name, so parsing it throws
         * NumberFormatException; only numeric second segments parse.
         */
        public static int getIdFromUri(Uri uri) {
            return Integer.parseInt(uri.getPathSegments().get(1));
        }

    }

    /**
     * Unlike most sibling classes, Cards declares no MIME type constants. Its fixed sub-URIs
     * (expired, tomarkets, show and the rest) share the cards/<word> shape with buildUri, so words
     * and plain ids occupy the same segment position.
     */
    public static  class Cards implements BaseColumns{


        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath(PATH_CARDS).build();

        public static final Uri EXPIRED_CARDS_URI = CONTENT_URI.buildUpon().
                appendPath("expired").build();

        public static final Uri CARDS_TO_MARKETS_URI = CONTENT_URI.buildUpon().
                appendPath("tomarkets").build();

        public static final Uri CARDS_LAYOUTS_URI = CONTENT_URI.buildUpon().
                appendPath("layouts").build();

        public static final Uri CARDS_FEEDBACK_URI = CONTENT_URI.buildUpon().
                appendPath("feedback").build();

        public static final Uri CARDS_WIDGET_URI = CONTENT_URI.buildUpon().
                appendPath("widget").build();

        public static final Uri CARDS_TO_SHOW = CONTENT_URI.buildUpon().
                appendPath("show").build();

        public static final Uri CARDS_IMAGE = CONTENT_URI.buildUpon().
                appendPath("image").build();


        public static Uri buildUri(String resultIdString) {
            return CONTENT_URI.buildUpon().
                    appendPath(resultIdString).build();
        }

        /**
         * Builds cards/reorder/<previous>/<next> from the two strings as given; for example "2"
         * and "7" give cards/reorder/2/7.
         */
        public static Uri buildReorderUri(String previousPosition, String nextPosition){
         return CONTENT_URI.buildUpon().appendPath("reorder").
                 appendPath(previousPosition).appendPath(nextPosition).build();
        }


        /**
         * Produces exactly the URI buildUri produces for the same argument, so nothing in the URI
         * tells the two apart.
         */
        public static Uri buildCardDiscountTypeUri(String id){
            return CONTENT_URI.buildUpon().
                  appendPath(id).build();
        }



        public static int getIdFromUri(Uri uri) {
            return Integer.parseInt(uri.getPathSegments().get(1));
        }

        /**
         * Starts from the root, not from CONTENT_URI, giving card_image/<id>/front or /back; for
         * example 12 with false gives card_image/12/back.
         */
        public static Uri buildImageUri(long id, boolean isFrontSide) {
            return BASE_CONTENT_URI.buildUpon().appendPath("card_image").
                    appendPath(Long.toString(id)).
                    appendPath(isFrontSide ? "front" : "back").build();
        }


        /**
         * Unlike buildImageUri, this stays under cards and takes a string: cards/<serverId>/front
         * or /back.
         */
        public static Uri buildCardImageUri(String serverId, boolean isFrontSide){
            return CONTENT_URI.buildUpon().
                    appendPath(serverId).
                    appendPath(isFrontSide ? "front" : "back").build();
        }
    }

    /**
     * Inherits every static member of Cards, so Coupons.CONTENT_URI is the cards URI itself; only
     * COUPON_CONTENT_URI, cards/coupons, is specific to this class.
     */
    public static class Coupons extends  Cards{
        public static final Uri COUPON_CONTENT_URI =
                CONTENT_URI.buildUpon().appendPath("coupons").build();
    }

    public static class Clients implements BaseColumns{
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.yocard.clients";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.yocard.clients";


        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath(PATH_CLIENTS).build();

        /**
         * Path clients/server. Its second segment is a word, so getIdFromUri cannot parse it.
         */
        public static final Uri CLIENTS_FOR_SERVER_URI = CONTENT_URI.buildUpon().
                appendPath("server").build();


        public static Uri buildUri(String resultIdString) {
            return CONTENT_URI.buildUpon().
                    appendPath(resultIdString).build();
        }

        public static int getIdFromUri(Uri uri) {
            return Integer.parseInt(uri.getPathSegments().get(1));
        }

    }

    public static class Shops implements BaseColumns{
        /**
         * The MIME types name vnd.yocard.branches even though the path segment is shops.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.yocard.branches";
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.yocard.branches";


        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath(PATH_SHOPS).build();

        public static final Uri CATEGORIES_URI = CONTENT_URI.buildUpon().
                appendPath("categories").build();

        public static final Uri KEYWORDS_URI =
                CONTENT_URI.buildUpon().appendPath("keywords").build();

        public static final Uri SEARCHING_URI =
                CONTENT_URI.buildUpon().appendPath("searching").build();

        /**
         * Builds shops/card/<id>. The id sits in segment 2 and segment 1 is the word card, so
         * getIdFromUri throws on this URI.
         */
        public static Uri buildWithCardUri(int id){
            return CONTENT_URI.buildUpon().appendPath("card").appendPath(Integer.toString(id)).build();
        }

        public static Uri buildUri(String resultIdString) {
            return CONTENT_URI.buildUpon().
                    appendPath(resultIdString).build();
        }

        public static int getIdFromUri(Uri uri) {
            return Integer.parseInt(uri.getPathSegments().get(1));
        }

    }
    public static class Identifiers implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath(PATH_IDENTIFIERS).build();



        /**
         * The appended segment is a table name string, so getIdFromUri succeeds on these URIs only
         * when that string happens to be a decimal int.
         */
        public static Uri buildUri(String tableNameString){
            return CONTENT_URI.buildUpon().appendPath(tableNameString).build();
        }

        public static int getIdFromUri(Uri uri) {
            return Integer.parseInt(uri.getPathSegments().get(1));
        }

    }

    public static class QrHistory implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath(PATH_QR_HISTORY).build();
        /**
         * Path qrhistory/cards, one literal segment below CONTENT_URI.
         */
        public static final Uri QR_WITH_CARDS_URI = CONTENT_URI.buildUpon().
                appendPath("cards").build();

    }

    public static class Points implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath(PATH_POINTS).build();
    }

    public static class Notifications implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath(PATH_NOTIFICATIONS).build();
    }

    public static class Loyalties implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath(PATH_LOYALTIES).build();

        public static Uri buildUri(String resultIdString) {
            return CONTENT_URI.buildUpon().
                    appendPath(resultIdString).build();
        }

    }

    /**
     * The classes from LoyaltyCoupons through Offer append a literal table-name string instead of
     * a PATH_ constant. Each one exposes a single CONTENT_URI.
     */
    public static class LoyaltyCoupons implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath("loyalty_program_coupons_table").build();
    }

    public static class LoyaltyCouponCategories implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath("loyalty_coupon_categories_table").build();
    }

    public static class RedemptionCodes implements  BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath("redeem_code_table").build();
    }

    public static class CardTemplates implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath("templates_table").build();
    }

    public static class BlackListClients implements BaseColumns{
        /**
         * Its segment black_list_table is the same string as BlackListTable.TABLE_NAME.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath("black_list_table").build();
    }

    public static class IndoorBeacon implements  BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath("indoor_beacon_table").build();
    }

    public static class IndoorLayer implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath("indoor_layer_table").build();
    }

    public static class IndoorMap implements  BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath("indoor_map_table").build();
    }

    public static class IndoorMapCategory implements  BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath("indoor_map_category_table").build();
    }

    public static class IndoorShop implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath("indoor_shop_table").build();
    }

    public static class Offer implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath("offer_table").build();

        /**
         * Builds offer_table/<id> from the string as given.
         */
        public static Uri buildUri(String id){
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }

    /**
     * Systems does not implement BaseColumns, so it carries no _ID or _COUNT; its one URI uses the
     * path clenup.
     */
    public static class Systems{
        public static final Uri CLENUP_CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath(PATH_CLENUP).build();
    }

    public static class LocationRegion implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().
                appendPath(PATH_LOCATION_REGIONS).build();
    }


    /**
     * Path segments for the nested classes above. Changing one of these changes every URI built
     * from it.
     */
    public static final String PATH_STATISTIC = "statistic";
    public static final String PATH_IDENTIFIERS = "identifiers";
    public static final String PATH_QR_HISTORY = "qrhistory";
    public static final String PATH_POINTS = "points";
    public static final String PATH_CLIENTS = "clients";
    public static final String PATH_SHOPS = "shops";
    public static final String PATH_CARDS = "cards";
    public static final String PATH_EVENTS = "events";
    public static final String PATH_MESSAGES = "messages";
    public static final String PATH_NOTIFICATIONS = "notifications";
    public static final String PATH_LOYALTIES = "loyalties";
    public static final String PATH_CLENUP = "clenup";
    public static final String PATH_LOCATION_REGIONS = "location_regions";
}
