package com.talnevex.yocard.model.loader;

/**
 * List of loader ids for each screen.
 */
public class LoaderIds {

    /**
     * Ids must differ among loaders started by the same loader manager, because a reused id hands
     * back the existing loader instead of a new one.
     */
    public static final int INDOOR_MAP_LOADER = 0;

    public static final int OFFERS_LIST_LOADER = 20;

    public static final int OFFER_BY_ID_LOADER = 21;

    public static final int OFFER_DETAIL_IMAGE_LOADER = 22;


}
