/*
 * Shows one card row from the content provider as an HTML page in a WebView. The row's content URI
 * comes in through the fragment arguments and feeds two loaders. A cursor loader reads the row's
 * id and name for the action bar title and the delete action. A background loader builds the page
 * body from the row's front image and description. Every page goes through loadHtml, which drops a
 * body into a skeleton built once in onActivityCreated, so the WebView and the skeleton must both
 * exist before the first call.
 */
package com.talnevex.yocard.ui.activity.coupon;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.remote.GetImageStreamByHashRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.loading.RemoteTaskListener;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.HtmlUtils;

import java.io.InputStream;

public class CouponWebFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Log tag; HtmlLoader uses it when an image download fails.
     */
    public static final String TAG = "CouponFragment";

    /**
     * Argument key for the card's content URI; both loaders read it from the same bundle.
     */
    private static final String COUPON_URI = "COUPON_URI";

    /**
     * Both loaders share one LoaderManager, so these ids must stay distinct.
     */
    private static final int HTML_LOADER = 1;
    private static final int COUPON_CURSOR_LOADER = 2;
    /**
     * Filled by the cursor loader; until the row arrives, the delete dialog gets 0 and null.
     */
    private int mCouponId;
    private String mCouponName;

    private String mHtmlSkeleton;
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setAllowFileAccess(true);
        // Routes link clicks through MessageWebViewClient.
        mWebView.setWebViewClient(new MessageWebViewClient());

        return mWebView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Uri data = null;
        if (getArguments() != null) {
            data = getArguments().getParcelable(COUPON_URI);
        }
        // The skeleton carries the "#body#" marker that loadHtml replaces; it must be built before
        // loadHtml is first called.
        mHtmlSkeleton = HtmlUtils.makeHtml(getActivity(), "#body#");
        // Placeholder page shown until the HTML loader delivers its body.
        loadHtml("Loading...");
        getLoaderManager().initLoader(COUPON_CURSOR_LOADER, getArguments(), this)
                .forceLoad();

        initHtmlLoader();

        setHasOptionsMenu(true);

    }

    private void initHtmlLoader() {

        // Reads the URI from the arguments, so the fragment must be created through newInstance;
        // with no arguments, args.getParcelable fails.
        getLoaderManager().initLoader(HTML_LOADER, getArguments(), new LoaderManager.LoaderCallbacks<String>() {

            @Override
            public Loader<String> onCreateLoader(int loader, Bundle args) {

                // Progress turns on here and off again in loadHtml.
                getSherlockActivity().setSupportProgressBarVisibility(true);

                return new HtmlLoader(getActivity(), (Uri) args.getParcelable(COUPON_URI));
            }

            @Override
            public void onLoadFinished(Loader<String> loader2, String body) {

                // An empty body, from a missing row or cursor, renders the bare skeleton.
                loadHtml(body);
            }

            @Override
            public void onLoaderReset(Loader<String> loader2) {

                loadHtml(getString(R.string.err_general));
            }
        }).forceLoad();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.add(0, R.id.use, 0, "Use")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, R.id.delete, 0, "Delete")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loader, Bundle args) {

        // A null projection returns every column of the row.
        return new CursorLoader(getActivity(), (Uri) args.getParcelable(COUPON_URI),
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader2, Cursor data) {

        // Only the first row is used; an empty cursor leaves the id, name and title unchanged.
        if (data != null && data.moveToFirst()) {
            mCouponId = data.getInt(data.getColumnIndex("_id"));
            mCouponName = data.getString(data.getColumnIndex(CardsTable.name.name()));
            getSherlockActivity().getSupportActionBar().setTitle(mCouponName);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                getActivity().finish();
                break;

            case R.id.delete:

                // On success the screen closes; on failure only a toast appears and the screen
                // stays open.
                Utils.showDeleteCardDialog(getActivity(), mCouponId, mCouponName,
                        new RemoteTaskListener<Boolean>() {

                            @Override
                            public void onSuccess(Boolean result) {

                                getActivity().finish();
                            }

                            @Override
                            public void onError(Exception e) {

                                Toast.makeText(getActivity(), R.string.err_general, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });

                break;

            default:
                break;
        }

        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    private void loadHtml(String body) {

        // String.replace swaps every "#body#" occurrence, and the body goes in unescaped, so the
        // loader's HTML renders as markup.
        mWebView.loadDataWithBaseURL("fake://not/needed", mHtmlSkeleton.replace(
                "#body#", body), "text/html", "utf-8", "");

        // Also hides the progress bar after the placeholder page and the reset error page.
        getSherlockActivity().setSupportProgressBarVisibility(false);
    }

    /**
     * Static, so it keeps no reference to the fragment; it only needs the URI and the loader's
     * context.
     */
    private static class HtmlLoader extends AsyncTaskLoader<String> {

        private Uri mUri;

        public HtmlLoader(Context context, Uri uri) {

            super(context);
            mUri = uri;
        }

        @Override
        public String loadInBackground() {

            StringBuilder htmlBuilder = new StringBuilder();

            // The projection order fixes the indexes below: 0 is the image hash and 1 is the
            // description.
            Cursor c = getContext().getContentResolver().query(mUri,
                    new String[]{
                            CardsTable.front_image.name(),
                            CardsTable.Description.name()
                    },
                    null,
                    null,
                    null);

            if (c != null) {
                if (c.moveToFirst()) {

                    String imgHash = c.getString(0);
                    String description = c.getString(1);

                    String imagePath = ImageUtilities.getCacheImagePath(getContext(),
                            imgHash);

                    // A null path means the image is not cached. It is then fetched at 480, saved,
                    // and its path looked up again. If the request throws, the stream stays null
                    // and is still passed to the cache call.
                    if (imagePath == null) {
                        InputStream stream = null;
                        try {
                            GetImageStreamByHashRequest request = new GetImageStreamByHashRequest(
                                    imgHash, 480);
                            stream = request.execute();
                        } catch (RemoteException e) {
                            Utils.logError(TAG, e.getMessage(), e);
                        }
                        ImageUtilities.saveInputStreamToCache(getContext(), stream,
                                imgHash);
                        imagePath = ImageUtilities.getCacheImagePath(getContext(),
                                imgHash);
                    }

                    String base64 = HtmlUtils.getBase64FromFile(imagePath);
                    // The image is inlined as a base64 data URI at full page width, so the page
                    // needs no file or network access to show it.
                    htmlBuilder.append(
                            "<img class=\"image\" src=\"data:image/jpeg;base64,")
                            .append(base64).append("\" width=\"100%\" /><br/>");

                    // The description is inserted as raw HTML.
                    htmlBuilder.append("<div class=\"body\">").append(description)
                            .append("</div>");
                }
                // Closed whether or not a row was found.
                c.close();
            }

            // Empty when the query returns null or no rows.
            return htmlBuilder.toString();
        }

    }

    private class MessageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView browser, String url) {

            boolean result = false;

            // URLs containing "youtube" go out through an ACTION_VIEW intent, and returning true
            // stops the WebView from loading them. Every other URL returns false, so the WebView
            // loads it itself.
            if (url.contains("youtube")) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(myIntent);

                result = true;
            }

            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
        }

    }

    /**
     * The only place the COUPON_URI argument is set; both loaders depend on it.
     */
    public static Fragment newInstance(Uri data) {

        Fragment f = new CouponWebFragment();
        Bundle args = new Bundle();
        args.putParcelable(COUPON_URI, data);
        f.setArguments(args);
        return f;
    }

}
