/*
 * Lets the user post a message to their VK wall from a full screen, calling VkApp directly.
 * onCreate warns when there is no connection and wires the send, cancel and logout buttons. After
 * a send, onPostExecute either finishes the activity, reveals the captcha section with the
 * downloaded image, or shows an error toast. A captcha answer typed there is handed to VkApp on
 * the next send, before its request is built.
 */
package com.talnevex.yocard.social.vk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.SocialMessage;
import com.talnevex.yocard.social.oauth.AccessToken;
import com.talnevex.yocard.ui.sync.SyncManager;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Activity form of the wall post. It logs in through VkApp when no valid token is stored and posts
 * from an AsyncTask started by the click handler.
 */
public class VkPostOnWallActivity extends Activity implements View.OnClickListener {
	
	private Button send;
	private Button cancel;
	private Button logout;
	
	private EditText message;

	private VkApp vkApp;
	
	private ProgressDialog mSpinner;
	private SocialMessage mSocialMessage;
	private ImageView captchaView;
	private LinearLayout captchaLayout;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_vk_post_on_wall);

	    mSpinner = new ProgressDialog(this);
	    mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    mSpinner.setMessage("Loading...");

    	// The alert does not stop onCreate: setup continues behind it, and its OK button finishes
    	// the activity.
    	if (!Utils.checkInternet(this, 0))
    		new AlertDialog.Builder(this)
    	    .setTitle(R.string.internet_warning)
    	    .setMessage(R.string.err_no_internet_connection)
    	    .setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		    	    dialog.dismiss();
		    	    finish();
				}
			})
    	    .create()
    	    .show();
    	
		// Built with the activity as context, which VkApp also uses for its login dialog.
		vkApp = new VkApp(VkPostOnWallActivity.this);

		if (!vkApp.hasAccessToken()) {
			vkApp.setListener(new VkApp.VkDialogListener() {
				@Override
				public void onError(String error) {
			    	// Closing the login with an error closes the activity too, since posting needs
			    	// a token.
			    	VkPostOnWallActivity.this.finish();
				}
				
				@Override
				public void onComplete(String url) {
				    // onComplete delivers the redirect URL; an AccessToken is built from it and
				    // stored, so later hasAccessToken checks and posts use it.
				    vkApp.saveAccessToken(new AccessToken(url));
				}
			});
			vkApp.showLoginDialog();
		}
		
        mSpinner = new ProgressDialog(this);
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
		
	    message = (EditText) findViewById(R.id.message);
	    
	    send = (Button) findViewById(R.id.send);
	    send.setOnClickListener(this);
	    
	    cancel = (Button) findViewById(R.id.cancel);
	    cancel.setOnClickListener(this);
	    
	    logout = (Button) findViewById(R.id.logout);
	    logout.setOnClickListener(this);
	}
	
	/**
	 * Cancel, logout and a successful post all exit through here, so the spinner is dismissed
	 * before the activity closes, whether or not it is showing.
	 */
	@Override
	public void finish() {
	    mSpinner.dismiss();
		super.finish();
	}
	
	private void sendMessageToServer() {
	    if (mSocialMessage != null) {
	    	SyncManager.get(getApplicationContext())
	    			.SendSocialMessage(mSocialMessage);
	    }
	}

	@Override
	public void onClick(View v) {
	    switch(v.getId()){
	    case R.id.send:
	        // The post runs off the UI thread, so the spinner is shown until its answer arrives.
	        mSpinner.show();
	    	// Set only after an earlier attempt failed with a captcha; the typed answer must reach
	    	// VkApp before postToWall builds its URL.
	    	if (vkApp.captchaNeeded) {
	    		EditText captchaText = (EditText) findViewById(R.id.captcha_text);
		    	vkApp.setCaptchaText(captchaText.getText().toString());
	    	}
	    	// The text is read here on the UI thread, since doInBackground must not touch views.
	    	final String text = message.getText().toString();
	    	new AsyncTask<Void, Void, Boolean>() {
	    		// Filled by doInBackground on a captcha failure and read by onPostExecute on the
	    		// UI thread.
	    		private Bitmap image;

	    		@Override
	    		protected Boolean doInBackground(Void... params) {
	    			boolean posted = vkApp.postToWall(text);
	    			// The captcha image is downloaded here too; a bad URL or an IO error leaves it
	    			// null.
	    			if (!posted && vkApp.captchaNeeded) {
	    				try {
	    					URL imageUrl = new URL(vkApp.captchaImg);
	    					image = BitmapFactory.decodeStream(imageUrl.openStream());
	    				} catch (MalformedURLException e) {
	    					e.printStackTrace();
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    				}
	    			}
	    			return posted;
	    		}

	    		@Override
	    		protected void onPostExecute(Boolean posted) {
			    	// Each branch dismisses the spinner shown by the click; only success finishes
			    	// the activity, so a failed post can be retried.
			    	if (posted) {
				        Toast.makeText(VkPostOnWallActivity.this, "Message posted to the wall!", Toast.LENGTH_SHORT).show();
				        mSpinner.dismiss();
				    	finish();
			    	} else {
			    		if (vkApp.captchaNeeded) {
					        Toast.makeText(VkPostOnWallActivity.this, "You need to enter captcha!", Toast.LENGTH_LONG).show();
					        mSpinner.dismiss();
					        captchaLayout = (LinearLayout) findViewById(R.id.captcha_layout);
					        captchaLayout.setVisibility(View.VISIBLE);
						    captchaView = (ImageView) findViewById(R.id.captcha_img);
						    captchaView.setImageBitmap(image);
			    		} else {
					        Toast.makeText(VkPostOnWallActivity.this, "Error post to the wall!", Toast.LENGTH_SHORT).show();
					        mSpinner.dismiss();
			    		}
			    	}
	    		}
	    	}.execute();
	        break;
	    case R.id.cancel:
	    	finish();
	        break;
	    // Logout clears the cookies and the saved token before closing, so the next visit logs in
	    // again.
	    case R.id.logout:
			vkApp.logout(this);
			vkApp.resetAccessToken();
	    	finish();
	        break;
	    }
	}

}
