/*
 * Key names for JSON payloads. The casing mixes PascalCase, camelCase and lowercase, so each
 * string must match the counterpart's field name exactly, including capitals.
 */
package com.talnevex.yocard.util;

public interface ConstantsJson {
    String VALUE = "Value";
    String DATE = "Date";
    String DATA_PAY_LOAD = "DataPayload";
    String TYPE_ID = "TypeId";
    String ACTION_LIST = "actionList";
    String CLIENT_ID = "clientid";
    String APPLICATION_IDENTIFIER = "applicationidentifier";
    String IMAGE = "image";
    String IMAGE_HASH = "imagehash";

    String MAP_ID = "mapId";

    String CHECK_PHOTO_ENABLED = "CheckPhotoEnabled";
    String FRONT_IMAGE_HASH = "FrontImageHash";
    String BACK_IMAGE_HASH = "BackImageHash";
    String GEO_LATITUDE = "GeoLatitude";
    String GEO_LONGITUDE = "GeoLongitude";
    String LOYALTY_COUPON_ID = "LoyaltyCouponId";
    String INDOOR_MAP_ID = "IndoorMapId";
}
