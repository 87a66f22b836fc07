package com.talnevex.yocard.social.entries;

/**
 * The Facebook user the app registers with: e-mail and id from the Graph API, plus the access
 * token that vouches for them.
 */
public class FbUser {
    private String email;
    private String userId;
    private String accessToken;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
