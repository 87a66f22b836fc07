/*
 * Error screen for a scan that did not resolve to a usable tag: it shows a message and an image,
 * and lets the user open the scanned value with ACTION_VIEW or close the host activity. setResult
 * supplies the error code, message and tag. The message is cached so onCreateView can apply it if
 * it arrives first, while choosing the image needs the views to exist already.
 */
package com.talnevex.yocard.ui.activity.scan;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.tools.Utils;

public class NotYotagFragment extends SherlockFragment implements View.OnClickListener {

    private static final String TAG = "NotYotagDialogFragment";

    private static final String EXTRA_URL = "extra_url";

    private String mUrl;
    private TextView mErrorView;
    private TextView mErrorDescView;
    private ImageView mErrorImageView;
    private String mError;

    /**
     * Stores the url in the arguments under EXTRA_URL; the open button uses mUrl, which setResult
     * assigns.
     */
    public static NotYotagFragment newInstance(String url) {
        NotYotagFragment fragment = new NotYotagFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_not_yotag_dialog, container, false);
        root.findViewById(R.id.open).setOnClickListener(this);
        root.findViewById(R.id.close).setOnClickListener(this);
        mErrorImageView = (ImageView) root.findViewById(R.id.error_image);
        mErrorView = (TextView) root.findViewById(R.id.error_text);
        mErrorDescView = (TextView) root.findViewById(R.id.error_desc_text);
        mErrorDescView.setVisibility(View.GONE);
        // Applies a message that setResult delivered before the view existed.
        if(mError != null){
            mErrorView.setText(mError);
        }
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.open) {
            // Opens the scanned tag with ACTION_VIEW; if no app handles it, the error is logged
            // and the screen stays.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Utils.logError(TAG, e);
            }
        } else if (v.getId() == R.id.close) {
            getActivity().finish();
        }
    }

    /**
     * Picks the image by code. For 1, a tag containing Config.YOCARD_QR_URL gets the not-found
     * image, and any other tag gets the not-a-yocard image plus the description.
     * TAG_DOES_NOT_EXISTS always gets that second pair, and other codes get the not-found image.
     * The image and description views are used directly, so this has to run after onCreateView,
     * and code 1 needs a non-null tag.
     */
    public void setResult(int errorCode, String errorMessage, String scannedTag) {
        mError = errorMessage;
        mUrl = scannedTag;
        if(mErrorView != null && mError != null){
            mErrorView.setText(mError);
        }
        switch (errorCode) {
            case 1:
                if (mUrl.contains(Config.YOCARD_QR_URL)) {
                    mErrorImageView.setImageResource(R.drawable.img_yotag_not_found);
                } else {
                    mErrorDescView.setVisibility(View.VISIBLE);
                    mErrorImageView.setImageResource(R.drawable.img_not_yocard_tag);
                }
                break;
            case RemoteException.CodeErrors.TAG_DOES_NOT_EXISTS:
                mErrorDescView.setVisibility(View.VISIBLE);
                mErrorImageView.setImageResource(R.drawable.img_not_yocard_tag);
                break;
            default:
                mErrorImageView.setImageResource(R.drawable.img_yotag_not_found);
        }
    }

}
