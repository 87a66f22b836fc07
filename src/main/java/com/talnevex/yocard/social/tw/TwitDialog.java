/*
 * Shows an editable message, prefilled from the "message" entry of the given Bundle, and posts it
 * through the Social app, cast to TwitterApp, when the user presses send. Sending is refused with
 * a toast while the text is empty; otherwise a TwitTask runs the post and either dismisses the
 * dialog on success or keeps it open with an error toast so the user can retry. Cancel just
 * dismisses.
 */
package com.talnevex.yocard.social.tw;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.SocialMessage;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.social.Social;
import com.talnevex.yocard.social.SocialDialog;
import com.talnevex.yocard.social.TwitterApp;
import com.talnevex.yocard.ui.loading.UiBlockingAsyncTask;
import com.talnevex.yocard.ui.sync.SyncManager;

import twitter4j.TwitterException;

public class TwitDialog extends SocialDialog {

	
	private Button send;
	private Button cancel;
	private EditText message;

	private Social mSocialApp;
	private SocialMessage mSocialMessage;
	/**
	 * Optional launch values; may be null, and only the "message" key is read.
	 */
	private Bundle mValues;

	public TwitDialog(Context context, Social socialApp, Bundle values) {
		super(context, socialApp);
		
		mSocialApp = socialApp;
		mValues = values;
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.dialog_social_tw_post);
	    
        message = (EditText) findViewById(R.id.message);
        if (mValues != null && mValues.containsKey("message")) {
        	message.setText(mValues.getString("message"));
        }
        
	    send = (Button) findViewById(R.id.send);
	    send.setOnClickListener(this);
	    
	    cancel = (Button) findViewById(R.id.cancel);
	    cancel.setOnClickListener(this);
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
	    	
	    	if (message.getText().length() == 0) {
		    	Toast.makeText(getContext(), R.string.err_empty_message, Toast.LENGTH_LONG).show();
	    	} else {
	    		new TwitTask(getContext()).execute();
	    	}
	    	break;
	    case R.id.cancel:
	    	dismiss();	    	
	        break;
	    }
	}

	/**
	 * loadRemotely signals failure by throwing RemoteException, the type onError receives; a
	 * normal return goes to onResult.
	 */
	private class TwitTask extends UiBlockingAsyncTask<Boolean> {
		public TwitTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean loadRemotely() throws RemoteException {
			String msg = message.getText().toString();
			
			twitter4j.Status status;
			try {
				// The cast assumes the Social passed to the constructor is a TwitterApp;
				// TwitterException is rewrapped because loadRemotely may only throw
				// RemoteException.
				status = ((TwitterApp) mSocialApp).twit(msg);
			} catch (TwitterException e) {
				throw new RemoteException(e.getMessage(), e);
			}
			
			// A null status maps to false, which onResult turns into the error toast without
			// closing the dialog.
			return status != null ? true : false;
		}
		
		@Override
		protected void onError(RemoteException exception) {
			super.onError(exception);
		}            

		@Override
		protected void onResult(Boolean result) {
			if (result) {
		    	Toast.makeText(getContext(), R.string.message_posted_on_wall, 
		    				   Toast.LENGTH_SHORT).show();
		    	TwitDialog.this.dismiss();
			} else {
		    	Toast.makeText(getContext(), R.string.err_post_on_wall, Toast.LENGTH_SHORT).show();
			}
		}

	}
	
}
