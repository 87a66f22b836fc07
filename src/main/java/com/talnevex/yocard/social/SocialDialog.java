/*
 * Base dialog that installs a root layout with a title view, a container and a logout button, and
 * routes subclasses' setContentView and setTitle calls into those views. In onCreate the title
 * becomes the user's social name, fetched in the background, when the session is valid, and the
 * logout button is shown and wired only then. A ProgressDialog spinner is shown on demand and
 * hidden one second after hideSpinner through a Handler.
 */
package com.talnevex.yocard.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talnevex.yocard.Constants;
import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.tools.Utils;

/**
 * Authorization dialog
 */
public class SocialDialog extends Dialog implements View.OnClickListener {

    // Dialog Views.
    private Button logout;

    // Network
    private boolean mIsConnectedToInternet;
	private Social mSocialApp;
	private ProgressDialog mSpinner;
    private Handler mHandler = new Handler();
    /**
     * Posted by hideSpinner on the main-thread Handler to close the spinner after its delay.
     */
    Runnable mRunable = new Runnable() {
		public void run() {
            mSpinner.dismiss();
        }
    };
    

	public SocialDialog(Context context, Social socialApp) {
        super(context);
        mSocialApp = socialApp;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before any content is set; the root layout is
        // installed with super.setContentView because the overrides below add into its container,
        // which must already exist.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        super.setContentView(R.layout.dialog_social_root);

        // Title
        if (mSocialApp.isSessionValid()) {
        	setUserNameAsTitle();
        } else {
        	setTitle(R.string.social_authorization);
        }
        
        
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");

        logout = (Button) findViewById(R.id.logout);
        if (mSocialApp.isSessionValid()) {
            logout.setVisibility(View.VISIBLE);
            logout.setOnClickListener(this);
        }
    }

    /**
     * Get user name and set is as title
     */
	private void setUserNameAsTitle() {
		new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String name = null;
                // A failed lookup leaves name null and the title unchanged.
                try {
                    name = mSocialApp.getUserName();
                } catch (RemoteException rexc) {
                }
                return name;
            }

            @Override
            protected void onPostExecute(String result) {
                if (!TextUtils.isEmpty(result)) {
                    setTitle(result);
                }
            }
        }.execute();
	}

	@Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflater.inflate(layoutResID, null, false));
    }

    public void setContentView(View view) {
        ViewGroup mContent = (ViewGroup) findViewById(R.id.container);
        // Index 0 puts the new view first among the container's children.
        mContent.addView(view, 0);
    }

    public void setTitle(CharSequence text) {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(text);
    }
    
    public void showSpinner() {
        mSpinner.show();
    }

    public void hideSpinner() {
        mHandler.removeCallbacks(mRunable);
        // Cancelling the pending close first means repeated calls keep only one dismissal, one
        // second after the latest call.
        mHandler.postDelayed(mRunable, 1000);
    }


//====================== Click listener ==================================
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update: {
                mIsConnectedToInternet = Utils.checkInternet(getContext(), Constants.ConnectionType.all.ordinal());
            }
            break;
            case R.id.logout: {
                // Clears the session through the Social object, then closes this dialog.
                mSocialApp.logout();
                dismiss();
            }
            break;
        }
    }
    
    public void dismiss() {
        // Closes the spinner along with the dialog so it is not left on screen.
        mSpinner.dismiss();
        super.dismiss();
    }
}
