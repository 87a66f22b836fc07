/*
 * Wall-post dialog that works through the Social interface: the message is prefilled from the
 * "message" Bundle entry, checked on send, and posted by a PostOnWallTask. When the post fails
 * because a captcha is required, the task downloads the captcha image and onError reveals the
 * captcha section. The next send requires a non-empty answer, passes it to the Social app and
 * starts a new task. Success shows a toast and dismisses the dialog.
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
import com.talnevex.yocard.entries.SocialMessage;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.social.Social;
import com.talnevex.yocard.social.SocialDialog;
import com.talnevex.yocard.ui.loading.UiBlockingAsyncTask;
import com.talnevex.yocard.ui.sync.SyncManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class VkPostOnWallDialog extends SocialDialog {

    private ImageView captchaView;
	
	private Button send;
	private Button cancel;
	
	private EditText message;
	private LinearLayout captchaLayout;
	private EditText captchaText;

	private Social mSocialApp;
	private SocialMessage mSocialMessage;
	/**
	 * Optional launch values; may be null, and only the "message" key is read.
	 */
	private Bundle mValues;
	
	public VkPostOnWallDialog(Context context, Social socialApp, Bundle values) {
		super(context, socialApp);
		
		mSocialApp = socialApp;
		mValues = values;
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.dialog_social_vk_post_on_wall);
	    
        message = (EditText) findViewById(R.id.message);
        if (mValues != null && mValues.containsKey("message")) {
        	message.setText(mValues.getString("message"));
        }
	    
	    send = (Button) findViewById(R.id.send);
	    send.setOnClickListener(this);
	    
	    cancel = (Button) findViewById(R.id.cancel);
	    cancel.setOnClickListener(this);
	    
        // Made visible by onError on a captcha failure; captchaText inside it is read by the send
        // checks.
        captchaLayout = (LinearLayout) findViewById(R.id.captcha_layout);
        captchaText = (EditText) findViewById(R.id.captcha_text);
	}
		
	private void sendMessageToServer() {
	    if (mSocialMessage != null) {
	    	SyncManager.get(getContext()).SendSocialMessage(mSocialMessage);
	    }
	}

	@Override
	public void onClick(View v) {
	    super.onClick(v);
	    switch(v.getId()){
	    case R.id.send:
	    	
	    	// Checks run in order, so with both fields empty only the empty-message toast appears;
	    	// the captcha check applies only while the Social app reports a captcha request.
	    	if (message.getText().length() == 0) {
		    	Toast.makeText(getContext(), R.string.err_empty_message, Toast.LENGTH_LONG).show();
	    	} else if (mSocialApp.captchaNeded() && captchaText.getText().length() == 0) {
		    	Toast.makeText(getContext(), R.string.err_captcha_needed, Toast.LENGTH_LONG).show();
	    	} else {
		    	// The answer is handed over before the task starts, so the retried post can
		    	// include it.
		    	if (mSocialApp.captchaNeded())
		    		mSocialApp.setCaptchaText(captchaText.getText().toString());
		    	
	    		new PostOnWallTask(getContext()).execute();
	    	}

	    	break;
	    case R.id.cancel:
	    	dismiss();	    	
	        break;
	    }
	}

	private class PostOnWallTask extends UiBlockingAsyncTask<Boolean> {
		public PostOnWallTask(Context context) {
			super(context);
		}

		/**
		 * Written by loadRemotely on a captcha failure and read by onError afterwards; stays null
		 * otherwise.
		 */
		private Bitmap captchaImage;

		@Override
		protected Boolean loadRemotely() throws RemoteException {

			try {
				// A false return reaches onResult, while failures that throw reach onError through
				// the rethrow below.
				return mSocialApp.postOnTheWall(message.getText().toString()) 
						? true : false;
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
				// Rethrowing after the image fetch keeps the failure on the error path.
				throw exception;
			}
		}
		
		@Override
		protected void onError(RemoteException exception) {
			// A captcha request reveals the captcha section and the image loadRemotely fetched. The
			// base handler still runs for the error itself.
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
			// A false result keeps the dialog open with an error toast, so the user can edit and
			// resend.
			if (result) {
		    	Toast.makeText(getContext(), R.string.message_posted_on_wall, 
		    				   Toast.LENGTH_SHORT).show();
		    	VkPostOnWallDialog.this.dismiss();
			} else {
		    	Toast.makeText(getContext(), R.string.err_post_on_wall, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
