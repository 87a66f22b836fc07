/*
 * Builds the localized text shown when a card is shared. It loads the card row, and the loyalty
 * program row if the card has one, through the content provider. It then picks a string resource
 * from the share channel, whether the program is public, whether the customer already exists and
 * the card template type. Finally it fills the text's placeholders. The two shorter makeShareText
 * overloads pass a null link or a null ShareKind to the six-argument version. buildCardLink builds
 * the URL that fills {card_url}, and it also supplies that URL when the caller passes no link.
 */
package com.talnevex.yocard.ui.tools;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;
import com.talnevex.yocard.entries.BaseCard;

public class ShareHelper {

    /**
     * Only the SOCIAL branch reads this value, and only twitter changes the result by choosing a
     * Twitter-specific string; every other value, and null, gets the generic social text.
     */
    public static enum ShareKind{
        android,
        contact,
        qrcode,
        facebook,
        vkontakte,
        twitter
    }
    
    /**
     * These codes are positive, so buildCardLink appends them as a "_t" suffix; for example Sms
     * adds "_t5" to the link.
     */
    public static interface TagActivitySocialType{
        int Sms = 5;
        int Email = 6;
        
    }

    /**
     * makeShareText compares its shareType argument against these values; any other number skips
     * both branches and returns the default not-allowed text with its placeholders filled.
     */
    public static interface ShareType { public static final int CONTACT = 0, SOCIAL = 1; }

    /**
     * Passes a null link, so the link is always built from the card hash.
     */
    public static String makeShareText(Context cntx, int cardId, boolean existingCustomer,
            int shareType, ShareKind shareKind) {
        return makeShareText(cntx, cardId, existingCustomer, shareType, null, shareKind);
    }

    /**
     * Passes a null ShareKind, which never equals twitter, so social sharing through this overload
     * always gets the non-Twitter strings.
     */
    public static String makeShareText(Context cntx, int cardId, boolean existingCustomer,
            int shareType, String cardLink) {
        return makeShareText(cntx, cardId, existingCustomer, shareType, cardLink, null);
    }

    public static String makeShareText(Context cntx, int cardId, boolean isExistingCustomer,
            int shareType, String cardLink, ShareKind shareKind) {
        // This default is returned unchanged when the card row is missing, and in that case no
        // placeholders are replaced.
        String shareText = cntx.getString(R.string.share_card_isNotAllowed_non_existing);

        ContentValues cardValues = ProviderHelper.getRow(cntx.getContentResolver(),
                ContentUris.withAppendedId(ProviderContract.Cards.CONTENT_URI, cardId), null, null);

        // The code treats an empty row as "no card with this id" and relies on getRow returning a
        // non-null object, because size() is called without a null check.
        boolean isCardFind = cardValues.size() != 0;
        if (isCardFind) {
            String cardHash = cardValues.getAsString(CardsTable.card_hash.name());
            Long loyaltyRemoteId = cardValues.getAsLong(CardsTable.loyalty_program_id.name());
            boolean isLoyaltyExist = false;
            boolean isLoyaltyPublic = false;
            String loyaltyName = "";
            long clientId = -1;
            
            // With no link given, the result is the main URL plus "share/" and the hash, with no
            // suffixes, because -1 fails the activitySocialType > 0 test and the sender hash is
            // null.
            if (TextUtils.isEmpty(cardLink))
                cardLink = ShareHelper.buildCardLink(cardHash, -1, null);

            // The card stores the program's server-side id, so the program row is matched on
            // server_id and not on its local row id.
            if (loyaltyRemoteId != null) {
                ContentValues loyaltyProgramValues = ProviderHelper.getRow(cntx.getContentResolver(), ProviderContract.Loyalties.CONTENT_URI, null,
                        LoyaltyProgramTable.server_id + "=?", Long.toString(loyaltyRemoteId));

                // If the program row is missing, isLoyaltyExist stays false and the card is
                // handled like a card with no program, so the allowed_to_send rules apply.
                isLoyaltyExist = loyaltyProgramValues.size() != 0;
                if (isLoyaltyExist) {
                    // A null is_public counts as not public; only the exact value 1 counts as
                    // public.
                    isLoyaltyPublic = ((loyaltyProgramValues.getAsInteger(LoyaltyProgramTable.is_public.name()) == null) ? 
                                  false : loyaltyProgramValues.getAsInteger(LoyaltyProgramTable.is_public.name()) == 1);
                    loyaltyName = loyaltyProgramValues.getAsString(LoyaltyProgramTable.name.name());
                    // A missing client_id becomes -1, the same as when no program is found.
                    clientId = loyaltyProgramValues.getAsLong(LoyaltyProgramTable.client_id.name()) == null ? -1 : 
                               loyaltyProgramValues.getAsLong(LoyaltyProgramTable.client_id.name());
                }
            }

            // Unlike is_public, a null allowed_to_send counts as allowed; a stored 0 or any value
            // other than 1 blocks sharing.
            boolean isCardAllovingToShare = cardValues.getAsInteger(CardsTable.allowed_to_send
                    .name()) == null ? true : cardValues.getAsInteger(CardsTable.allowed_to_send
                    .name()) == 1;
            String cardName = cardValues.getAsString(CardsTable.name.name());
            BaseCard.CardTemplateType cardTemplateType = BaseCard.CardTemplateType.byCode(cardValues
                    .getAsInteger(CardsTable.card_template_type.name()));
            // Only the discount and loyalty templates use the card strings; every other template
            // gets the coupon strings.
            boolean isCardLoyalty = cardTemplateType == BaseCard.CardTemplateType.DiscountCard || cardTemplateType == BaseCard.CardTemplateType.LoyaltyCard;
            String clientName = cardValues.getAsString(CardsTable.client_name.name());
            // An empty or null client name is replaced by "yoCard" so that {client_name} always
            // has text.
            if (TextUtils.isEmpty(clientName)) {
                clientName = "yoCard";
            }

            // For contact sharing, a known program decides the text by its public flag and then by
            // card type, and allowed_to_send is ignored; the flag is read only when there is no
            // program.
            if (shareType == ShareType.CONTACT) {
                if (isLoyaltyExist) {
                    if (isLoyaltyPublic) {
                        if (isCardLoyalty) {
                            shareText = cntx
                                    .getString(isExistingCustomer ? R.string.share_card_public_existing
                                            : R.string.share_card_public_non_existing);
                        } else {
                            shareText = cntx
                                    .getString(isExistingCustomer ? R.string.share_coupon_public_email
                                            : R.string.share_coupon_public_non_existing);
                        }
                    } else {
                        // For a non-public program the customer status is checked first and the
                        // card type second, which gives four distinct strings.
                        if (!isExistingCustomer) {
                            if (isCardLoyalty) {
                                shareText = cntx
                                        .getString(R.string.share_card_nonpublic_non_existing);
                            } else {
                                shareText = cntx
                                        .getString(R.string.share_coupon_nonpublic_non_existing);
                            }
                        } else {
                            if (isCardLoyalty) {
                                shareText = cntx
                                        .getString(R.string.share_card_nonpublic_existing);
                            } else {
                                shareText = cntx
                                        .getString(R.string.share_coupon_nonpublic_sms);
                            }
                            
                        }
                    }
                } else {
                    if (isCardAllovingToShare) {
                        if (isCardLoyalty) {
                            shareText = cntx
                                    .getString(isExistingCustomer ? R.string.share_card_isAllowed_existing
                                            : R.string.share_card_isAllowed_non_existing);
                        } else {
                            shareText = cntx
                                    .getString(isExistingCustomer ? R.string.share_coupon_isAllowed_sms
                                            : R.string.share_coupon_isAllowed_non_existing);
                        }
                    } else {
                        if (isCardLoyalty) {
                            shareText = cntx
                                    .getString(isExistingCustomer ? R.string.share_card_isNotAllowed_existing
                                            : R.string.share_card_isNotAllowed_non_existing);
                        } else {
                            // A coupon that may not be shared gets the same text whether or not
                            // the customer exists.
                            shareText = cntx
                                    .getString(R.string.share_coupon_isNotAllowed_non_existing);
                        }
                        
                    }
                }
            } else if (shareType == ShareType.SOCIAL) {
                // Social texts ignore customer status, and the card type matters only when there
                // is no program and sharing is allowed.
                boolean isTwitter = shareKind == ShareKind.twitter;
                if (isLoyaltyExist) {
                    if (isLoyaltyPublic) {
                        shareText = cntx
                                .getString(isTwitter ? R.string.share_public_loyalty_social_twitter
                                        : R.string.share_public_loyalty_social);
                    } else {
                        shareText = cntx.getString(R.string.share_nonpublic_loyalty_social);
                    }
                } else {
                    if (isCardAllovingToShare) {
                        if (isCardLoyalty) {
                            shareText = cntx
                                    .getString(isTwitter ? R.string.share_card_is_allowed_social_twitter
                                            : R.string.share_isAllow_social);
                        } else {
                            shareText = cntx
                                    .getString(isTwitter ? R.string.share_coupon_is_allowed_social_twitter
                                            : R.string.share_coupon_isAllowed_social);
                        }
                    } else {
                        shareText = cntx.getString(R.string.share_isNotAllow_social);
                    }
                }
            }
            
            // Each placeholder is paired by index with its value, so the two arrays must stay the
            // same length and order.
            Pair<String[], String[]> marker = new Pair<String[], String[]>(
                    new String[] { "{card_name}", "{client_name}", "{loyalty_name}", "{card_url}" },
                    new String[] { cardName, clientName, loyaltyName, cardLink });

            // String.replace swaps every occurrence of each placeholder. It throws
            // NullPointerException on a null replacement, so a null card name or program name
            // fails here if the chosen text is reached.
            for (int i = 0; i < marker.first.length; i++) {
                shareText = shareText.replace(marker.first[i], marker.second[i]);
            }
        }
        return shareText;
    }

    /**
     * Each part is appended only when it is present; for example hash "abc", type 5 and sender
     * "xyz" give the main URL plus "share/abc_t5_rxyz". With an empty hash, any suffixes are
     * appended directly to the main URL.
     */
    public static String buildCardLink(String cardHash, int activitySocialType, String senderHash) {
        String cardLink = Config.YOCARD_MAIN_URL;
        if (!TextUtils.isEmpty(cardHash))
            cardLink += "share/" + cardHash;
        if (activitySocialType > 0)
            cardLink += "_t" + activitySocialType;
        if (!TextUtils.isEmpty(senderHash)) {
            cardLink += "_r" + senderHash;
        }
        return cardLink;
    }

}
