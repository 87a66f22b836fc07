/*
 * Holds an OAuth access token with its expiry value, user id and access time. One constructor
 * takes all four values directly; the other reads token, expires_in and user_id from the fragment
 * of a redirect URL. For example, "x#access_token=abc&expires_in=3600&user_id=7" gives token
 * "abc", expires 3600 and user id "7", and leaves accessTime 0.
 */
package com.talnevex.yocard.social.oauth;

public class AccessToken {
	private String token;
	private long expires;
	private String userId;
	private long accessTime;

	public AccessToken (String token, long expires, String userId, long accessTime) {
		this.token = token;
		this.expires = expires;
		this.userId = userId;
		this.accessTime = accessTime;
	}
	
	// Parses the token values from the URL fragment (after '#')
	public AccessToken(String access_token) {
	      String[] tokens = access_token.split("#");
	      
	      
	      if (tokens.length > 1){
	    	  String[] tokens2 = tokens[1].split("&");
	    	  
	    	  // Unknown keys are ignored, and keys that do not appear leave their field null or 0.
	    	  for (int i = 0; i < tokens2.length; i++){
	    		  String tmp  = tokens2[i].split("=")[0];
	    		  String value = tokens2[i].split("=")[1];
	    		  
	    		  if (tmp.equals("access_token")) token = value;
	    		  if (tmp.equals("expires_in")) expires = Long.parseLong(value);
	    		  if (tmp.equals("user_id")) userId = value;
	    	  }
	      }
	    }

	public String getToken() {
		return token;
	}

	public long getExpires() {
		return expires;
	}

	public String getUserId() {
		return userId;
	}

	public long getAccessTime() {
		return accessTime;
	}
	
	
}
