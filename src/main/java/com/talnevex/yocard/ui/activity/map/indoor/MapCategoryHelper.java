/*
 * Maps a shop's server category ids to marker icon drawables, in an outline set and a filled set.
 * Each list overload picks the first id other than 1 and passes it to the matching int overload.
 * Ids 2 to 8 have their own drawable. Any other id, including the default 0 from a null list, an
 * empty list or a list of only 1s, gets the category 9 drawable.
 */
package com.talnevex.yocard.ui.activity.map.indoor;

import com.talnevex.yocard.R;

import java.util.List;

public class MapCategoryHelper {

    /**
     * Fallback id, which the switch sends to the default branch.
     */
    public static final int DEF_SERVER_ID = 0;

    // Picks the first category other than 1
    public static int getCategoryIconId(List<Integer> serverCategoryIdsList){
        int serverId = DEF_SERVER_ID;
        if (serverCategoryIdsList != null && !serverCategoryIdsList.isEmpty()) {
            for (int categoryId: serverCategoryIdsList) {
                if (categoryId == 1)
                    continue;
                serverId = categoryId;
                break;
            }
        }
        return getCategoryIconId(serverId);
    }

    public static int getCategoryIconId(int serverId) {
        int icon;
        // Id 9 and every unknown id share the default branch.
        switch (serverId) {
            case 2:
                icon = R.drawable.indoor_map_category_2;
                break;
            case 3:
                icon = R.drawable.indoor_map_category_3;
                break;
            case 4:
                icon = R.drawable.indoor_map_category_4;
                break;
            case 5:
                icon = R.drawable.indoor_map_category_5;
                break;
            case 6:
                icon = R.drawable.indoor_map_category_6;
                break;
            case 7:
                icon = R.drawable.indoor_map_category_7;
                break;
            case 8:
                icon = R.drawable.indoor_map_category_8;
                break;
            default:
                icon = R.drawable.indoor_map_category_9;
                break;
        }
        return icon;
    }

    // Picks the first category other than 1
    public static int getCategoryFillIconId(List<Integer> serverCategoryIdsList){
        int serverId = DEF_SERVER_ID;
        if (serverCategoryIdsList != null && !serverCategoryIdsList.isEmpty()) {
            for (int categoryId: serverCategoryIdsList) {
                if (categoryId == 1)
                    continue;
                serverId = categoryId;
                break;
            }
        }
        return getCategoryFillIconId(serverId);
    }

    public static int getCategoryFillIconId(int serverId) {
        int icon;
        // Follows the same id to drawable mapping as getCategoryIconId, with the filled variants.
        switch (serverId) {
            case 2:
                icon = R.drawable.indoor_map_category_2_filled;
                break;
            case 3:
                icon = R.drawable.indoor_map_category_3_filled;
                break;
            case 4:
                icon = R.drawable.indoor_map_category_4_filled;
                break;
            case 5:
                icon = R.drawable.indoor_map_category_5_filled;
                break;
            case 6:
                icon = R.drawable.indoor_map_category_6_filled;
                break;
            case 7:
                icon = R.drawable.indoor_map_category_7_filled;
                break;
            case 8:
                icon = R.drawable.indoor_map_category_8_filled;
                break;
            default:
                icon = R.drawable.indoor_map_category_9_filled;
                break;
        }
        return icon;
    }
}
