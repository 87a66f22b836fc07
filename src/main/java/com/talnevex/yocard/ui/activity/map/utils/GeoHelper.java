package com.talnevex.yocard.ui.activity.map.utils;

import com.talnevex.yocard.entries.Shop;

import java.util.ArrayList;
import java.util.List;

public class GeoHelper {

    /**
     * Shops whose category list holds the given BaseShop.Categories ordinal, in the order given.
     */
    public static List<Shop> findMarkerWithCategory(List<Shop> shops, int categoryOrdinal) {
        List<Shop> result = new ArrayList<Shop>();
        for (Shop shop : shops) {
            if (shop.getCategories().contains(categoryOrdinal)) {
                result.add(shop);
            }
        }
        return result;
    }

    private GeoHelper() {
    }
}
