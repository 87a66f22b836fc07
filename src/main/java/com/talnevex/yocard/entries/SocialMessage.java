/*
 * Carries one outgoing social post: an int platform code, an int message kind and the posted text,
 * with a card hash that can be attached later. The two nested interfaces only hold the int codes,
 * and the factory methods pick them for Facebook sharing and Facebook likes.
 */
package com.talnevex.yocard.entries;

public class SocialMessage {

    public interface SocialPlatformType {
        public static final int Facebook = 1;
        public static final int Twitter = 2;
        public static final int Foursquare = 3;
    }

    public interface SocialMessageType {
        public static final int Sharing = 1;
        public static final int Checkin = 2;
        public static final int Like = 3;
    }

    public static final int FACEBOOK_MESSAGE = 4;

    private final int socialType;
    private final int socialMessageType;
    private final String data;
    private String cardHash;

    public SocialMessage(int socialType, int socialMessageType, String data) {
        this.socialType = socialType;
        this.socialMessageType = socialMessageType;
        this.data = data;
    }

    public int getSocialType() {
        return socialType;
    }

    public int getSocialMessageType() {
        return socialMessageType;
    }

    public String getPostedData() {
        return data;
    }

    public String getCardHash() {
        return cardHash;
    }

    /**
     * cardHash is the only mutable field and stays null until this is called.
     */
    public void setCardHash(String cardHash) {
        this.cardHash = cardHash;
    }

    public static SocialMessage createFacebookPostMessage(String data) {
        return new SocialMessage(SocialPlatformType.Facebook, SocialMessageType.Sharing, data);
    }

    public static SocialMessage createFacebookLikeMessage(String data) {
        return new SocialMessage(SocialPlatformType.Facebook, SocialMessageType.Like, data);
    }
}
