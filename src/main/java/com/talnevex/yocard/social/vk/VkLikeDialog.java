/*
 * Offers a single like button that asks the Social app to like the app inside a LikeTask. When the
 * request fails because a captcha is required, the task downloads the captcha image and onError
 * reveals the captcha section. The user types the answer and presses like again, and onClick hands
 * that text to the Social app before the new task starts. Success shows a toast and closes the
 * dialog.
 */
package com.talnevex.yocard.social.vk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.social.Social;
import com.talnevex.yocard.social.SocialDialog;
import com.talnevex.yocard.ui.loading.UiBlockingAsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class VkLikeDialog extends SocialDialog {

    public ImageView captchaView;
	
	private Button like;
	
	/**
	 * Made visible by onError on a captcha failure; captchaText inside it is read on the next
	 * click.
	 */
	private LinearLayout captchaLayout;
	private EditText captchaText;

	private Social mSocialApp;
	
	public VkLikeDialog(Context context, Social socialApp) {
		super(context, socialApp);
		
		mSocialApp = socialApp;
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.dialog_social_vk_like);
	    
	    like = (Button) findViewById(R.id.like);
	    // The button label is set in code, overriding whatever text the layout gives it.
	    like.setText("I like yoCard");
	    like.setOnClickListener(this);
	    
        captchaLayout = (LinearLayout) findViewById(R.id.captcha_layout);
        captchaText = (EditText) findViewById(R.id.captcha_text);
	}
	
	@Override
	public void onClick(View v) {
	    super.onClick(v);
	    switch(v.getId()){
	    case R.id.like:
	    	// The captcha text is passed on even when empty; only the wall-post dialog checks for
	    	// an empty answer.
	    	if (mSocialApp.captchaNeded())
	    		mSocialApp.setCaptchaText(captchaText.getText().toString());
    		new LikeTask(getContext()).execute();
	        break;
	    }
	}

	private class LikeTask extends UiBlockingAsyncTask<Boolean> {
		public LikeTask(Context context) {
			super(context);
		}

		/**
		 * Written by loadRemotely on a captcha failure and read afterwards by onError; stays null
		 * otherwise.
		 */
		private Bitmap captchaImage;

		@Override
		protected Boolean loadRemotely() throws RemoteException {
			
			try {
				return mSocialApp.likeSomesing() ? true : false;
			} catch (RemoteException exception) {
				// On a captcha request the image is downloaded here, off the UI thread, for onError
				// to show. On a bad URL or an IO error it stays null and the section shows without
				// an image.
				if (mSocialApp.captchaNeded()) {
					try {
						URL imageUrl = new URL(mSocialApp.getCaptchaImage());
						captchaImage = BitmapFactory.decodeStream(imageUrl.openStream());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Rethrown so the failure still reaches onError after the image fetch.
				throw exception;
			}
		}
		
		@Override
		protected void onError(RemoteException exception) {
			// The captcha section, with the image loadRemotely fetched, is shown only when the
			// Social app reports a captcha request. Other errors go straight to the base handler.
			if (mSocialApp.captchaNeded()) {
		        if(captchaLayout.getVisibility() != View.VISIBLE)
		            captchaLayout.setVisibility(View.VISIBLE);
		        
			    captchaView = (ImageView) findViewById(R.id.captcha_img);
			    captchaView.setImageBitmap(captchaImage);
			}
			super.onError(exception);
		}

		@Override
		protected void onResult(Boolean result) {
			// A false result keeps the dialog open with an error toast, so the like can be
			// retried.
			if (result) {
		    	Toast.makeText(getContext(), R.string.like_success, Toast.LENGTH_SHORT).show();
		    	VkLikeDialog.this.dismiss();
			} else {
		    	Toast.makeText(getContext(), R.string.err_like, Toast.LENGTH_SHORT).show();
			}
		}
	}    

}
