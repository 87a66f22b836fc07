/*
 * Shows a list of ways to share a loyalty card, a coupon or the app, and sends the chosen one to a
 * social network, a contact, a QR code screen or any app that accepts a plain-text ACTION_SEND.
 * onCreate reads the card row from the content provider and derives the subject, share link and
 * image link, which the share paths later read. ShareAdapter fills the list on a background
 * AsyncTask behind a progress dialog, and onListItemClick dispatches on the clicked item's
 * ShareKind. Paths that start another activity close this one, and every close runs an event sync
 * through the overridden finish.
 */
package com.talnevex.yocard.ui.activity.share;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talnevex.yocard.App;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.restapi.request.GetShortUrlRequest;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.social.Social;
import com.talnevex.yocard.social.Social.SocialType;
import com.talnevex.yocard.ui.tools.ShareHelper;
import com.talnevex.yocard.ui.tools.ShareHelper.ShareKind;
import com.google.zxing.client.android.encode.EncodeActivity;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends ListActivity {

    final int AUTHORIZE_ACTIVITY_RESULT_CODE = 1;

    static final int ACTION_DEFAULT = 0;
    static final int ACTION_MAIL = 1;
    static final int ACTION_SMS = 2;
    static final int ACTION_QRCODE = 3;
    static final int ACTION_FACEBOOK = 4;

    /**
     * Stays null for shop and app shares; for card and coupon it is at least the empty string, and
     * initShareList uses that to decide whether the five fixed share targets appear.
     */
    private String mCardName;
    private int    mCardId;
    private String mCardHash;
    private long   mLoyaltyServerId;
    private String subject;
    private String mCardLink;
    private String imageLink;
    private Type mShareType;
    private boolean mIsAllovedToSend;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_share);

        // The type arrives as a Serializable extra written by show(); getExtras() is dereferenced
        // directly, so the activity must be started with extras present.
        mShareType = (Type) getIntent().getExtras().get("type");
        if (mShareType == Type.card || mShareType == Type.coupon) {
            // Defaults are set before the query so that a missing row or a null cursor still
            // leaves usable values: an empty name, no hash and not allowed to send.
            mCardId = getIntent().getIntExtra("id", 0);
            mCardName = "";
            mIsAllovedToSend = false;
            mCardHash = null;
            mLoyaltyServerId = -1;

            // Looks up one card by its local _id through the provider.
            Cursor c = getContentResolver().query(
                    ProviderContract.Cards.CONTENT_URI, null,
                    CardsTable._id + "=?",
                    new String[]{Integer.toString(mCardId)}, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    String cardName = c.getString(c.getColumnIndexOrThrow(CardsTable.name.name()));
                    // A null name column becomes "", so the subject and getShareName never receive
                    // null.
                    mCardName = (cardName == null) ? "" : cardName;
                    // The column is stored as an integer flag; only the value 1 counts as allowed.
                    mIsAllovedToSend = c.getInt(c.getColumnIndexOrThrow(CardsTable.allowed_to_send.name())) == 1;
                    mLoyaltyServerId = c.getLong(c.getColumnIndexOrThrow(CardsTable.loyalty_program_id.name()));
                    mCardHash = c.getString(c.getColumnIndex(CardsTable.card_hash.name()));
                }
                c.close();
            }

            subject = getString(R.string.share_card_subject, mCardName);
            // Default picture for a card without a hash; the branch below replaces it with a
            // per-card tag image.
            imageLink = Config.YOCARD_MAIN_URL + "Images/install-tag.jpg";
            // Without a hash the link falls back to the main URL. With hash "abc" the code becomes
            // "abc_1", the link becomes the main URL plus "share/abc_1" and the picture the main
            // URL plus "tag/abc_1.png".
            if (TextUtils.isEmpty(mCardHash)) {
                mCardLink = Config.YOCARD_MAIN_URL;
            }
            else {
                int socialPlatform = SocialPlatform.GET_CARD;
                String qrCode = mCardHash + "_" + socialPlatform;
                mCardLink = Config.YOCARD_MAIN_URL + "share/" + qrCode;
                imageLink = Config.YOCARD_MAIN_URL + "tag/" + qrCode + ".png";
            }
        }
        else if (mShareType == Type.app) {
        }
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.share_card_with_friend, getShareName()));
        // Creating the adapter immediately starts loading the share targets in the background, so
        // the list stays empty until that task finishes.
        setListAdapter(new ShareAdapter());
    }

    @Override
    public void finish() {
        // Back presses, launched share intents and the loading dialog's cancel listener all close
        // the screen through this method, so pending events are synced before it goes away.
        SyncService.syncEvents(this, false);
        super.finish();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter item at the clicked position decides the share path; the row id is not used,
        // since getItemId returns 0 for every row.
        ShareAdapter adapter = ((ShareAdapter) getListAdapter());
        final ShareItem shareItem = adapter.getItem(position);
        final Bundle values = new Bundle();
        Intent intent = null;

        switch (shareItem.shareKind) {
            // Contact, Facebook, VK and Twitter open their own screen or dialog and leave intent
            // null, so this activity stays open behind them.
            case contact:
                SendCardActivity.show(this,
                        ProviderContract.Cards.buildUri(Integer.toString(mCardId)));

                break;

            case facebook:
                // post on facebook
                values.putString("message", subject + "\n" + mCardLink);
                values.putString("name", "yoCard");
                values.putString("link", mCardLink);
                if (imageLink != null) {
                    values.putString("picture", imageLink);
                }
                values.putString("caption", subject);
                values.putString("description", getDescription(shareItem.shareKind));
                // The card hash is forwarded only when the card has one.
                if (!TextUtils.isEmpty(mCardHash)) {
                    values.putString("cardHash", mCardHash);
                }
                // Social.get takes the SocialType ordinal, not the enum value itself.
                Social social = Social.get(this, SocialType.facebook.ordinal());
                social.showPostOnWallDialog(values);
                break;

            case vkontakte: {
                // VK receives only a message, built with the full card link.
                values.putString("message", getDescription(shareItem.shareKind));
                Social.get(this, SocialType.vkontakte.ordinal()).showPostOnWallDialog(values);
            }
            break;

            case twitter:
                // The card link is shortened asynchronously through the app's Volley queue, and
                // the post dialog opens only when that request answers. On success the message
                // uses the short id from the response; on error it falls back to the full
                // mCardLink, so a failed shortener still lets the tweet go out.
                App.get().addRequest(new GetShortUrlRequest(ShareHelper.buildCardLink(mCardHash, 0, null), new Response.Listener<GetShortUrlRequest.ShortnerResponse>() {
                    @Override
                    public void onResponse(GetShortUrlRequest.ShortnerResponse response) {
                        // post on twitter with the shortened link
                        values.putString("message", getDescription(shareItem.shareKind, response.id));
                        Social.get(ShareActivity.this, SocialType.twitter.ordinal()).showPostOnWallDialog(values);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        values.putString("message", getDescription(shareItem.shareKind));
                        Social.get(ShareActivity.this, SocialType.twitter.ordinal()).showPostOnWallDialog(values);
                    }
                }));
                break;

            case qrcode: {
                // Launches the bundled ZXing encoder to show mCardLink as a text QR code; the
                // action string and the ENCODE_ extras are the keys the encoder reads.
                intent = new Intent(this, EncodeActivity.class);
                intent.setAction("com.google.zxing.client.android.ENCODE");
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
                intent.putExtra("ENCODE_DATA", mCardLink);
            }
            break;

            default:
                // Items reaching this branch are those built from queryIntentActivities, each
                // carrying the ResolveInfo of the app the user picked.
                ResolveInfo app = shareItem.getResolveInfo();
                ActivityInfo ai = app.activityInfo;
                // The explicit component sends ACTION_SEND straight to the chosen activity,
                // skipping the system chooser.
                ComponentName component = new ComponentName(ai.applicationInfo.packageName, ai.name);
                intent = new Intent(Intent.ACTION_SEND);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(component);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, getDescription(shareItem.shareKind));
                break;
        }

        // Only the QR code and device-app paths set an intent; after launching it the activity
        // closes, which also runs the sync in finish.
        if (intent != null) {
            startActivity(intent);
            this.finish();
        }
    }

    /**
     * Share text built with the full card link.
     */
    private String getDescription(ShareKind sareKind) {
        return getDescription(sareKind, mCardLink);
    }

    /**
     * Both overloads end here; the Twitter path passes a shortened link in place of mCardLink.
     */
    private String getDescription(ShareKind sareKind, String cardLink) {
        return ShareHelper.makeShareText(this, mCardId, true, 1, cardLink, sareKind);
    }

    private String getShareName() {
        // For an app share, or a card with an empty name, the title names the app instead.
        return TextUtils.isEmpty(mCardName) ? getString(R.string.app_name) : mCardName;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs inside the adapter's doInBackground, so it must not touch views. The query returns
     * every activity that handles a plain-text ACTION_SEND; the fixed targets come first and
     * device apps follow in the order the package manager returns them.
     */
    private List<ShareItem> initShareList() {
        final List<ShareItem> list = new ArrayList<>();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "test");
        emailIntent.setType("text/plain");
        PackageManager pm = getPackageManager();

        List<ResolveInfo> resolvedInfoList = pm.queryIntentActivities(emailIntent, 0);

        // mCardName is non-null only for the card and coupon types, so shop and app shares list
        // only the device apps.
        if (mCardName != null) {
            list.add(new ShareItem(ShareKind.contact, getString(R.string.share_card_to_contact),
                    getResources().getDrawable(R.drawable.contacts)));
            list.add(new ShareItem(ShareKind.facebook, getString(R.string.share_card_to_facebook),
                    getResources().getDrawable(R.drawable.ic_facebook)));
            list.add(new ShareItem(ShareKind.vkontakte, getString(R.string.share_card_to_vk),
                    getResources().getDrawable(R.drawable.ic_vkontakte)));
            list.add(new ShareItem(ShareKind.twitter, getString(R.string.share_card_to_twitter),
                    getResources().getDrawable(R.drawable.ic_twitter)));
            list.add(new ShareItem(ShareKind.qrcode, getString(R.string.share_card_as_qr_code),
                    getResources().getDrawable(R.drawable.ic_zxing)));
        }

        for (final ResolveInfo resolveInfo : resolvedInfoList) {
            // Labels and icons are loaded from the package manager here, off the UI thread.
            ShareItem item = new ShareItem(resolveInfo.loadLabel(pm).toString(), resolveInfo.loadIcon(pm));
            item.setResolveInfo(resolveInfo);
            list.add(item);
        }
        return list;
    }

    /**
     * One row of the share list: display text, icon, and either a fixed ShareKind or a ResolveInfo
     * for a device app.
     */
    public static class ShareItem {
        public final String text;
        public final Drawable icon;

        /**
         * Default kind for rows built with the two-argument constructor, which routes them to the
         * default branch of the click switch.
         */
        public ShareKind shareKind = ShareHelper.ShareKind.android;
        public Intent intent;

        public ShareItem(ShareKind t, String text, Drawable icon) {
            shareKind = t;
            this.text = text;
            this.icon = icon;
        }

        public ShareItem(String text, Drawable icon) {
            this.text = text;
            this.icon = icon;
        }

        private ResolveInfo resolveInfo;
        private boolean haveSms;

        public void setResolveInfo(ResolveInfo ri) {
            resolveInfo = ri;
        }

        public ResolveInfo getResolveInfo() {
            return resolveInfo;
        }

        public void setType(ShareKind t) {
            shareKind = t;
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        public Intent getIntent() {
            return intent;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Owns the row list; its constructor shows a dialog and starts an AsyncTask, so it must be
     * created on the UI thread after the activity's views exist.
     */
    class ShareAdapter extends BaseAdapter {
        List<ShareItem> mItems = new ArrayList<ShareItem>();

        public ShareAdapter() {
            // Indeterminate, non-cancelable dialog; its cancel listener closes the activity.
            final ProgressDialog dlg = ProgressDialog.show(ShareActivity.this, null,
                    getString(R.string.remote_data_loading), true, false, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ShareActivity.this.finish();
                        }
                    });
            // initShareList runs off the UI thread; onPostExecute appends its result on the UI
            // thread and refreshes the list.
            new AsyncTask<Void, Void, List<ShareItem>>() {
                @Override
                protected List<ShareItem> doInBackground(Void... params) {
                    return initShareList();
                }

                @Override
                protected void onPostExecute(List<ShareItem> result) {
                    mItems.addAll(result);
                    notifyDataSetChanged();
                    dlg.dismiss();

                    // The container is shown with a grow-from-top animation only after the rows
                    // exist.
                    View c = findViewById(R.id.container);
                    c.setVisibility(View.VISIBLE);
                    c.startAnimation(AnimationUtils.loadAnimation(ShareActivity.this, R.anim.grow_from_top));
                }
            }.execute();
        }

        public int getCount() {
            return mItems.size();
        }

        public ShareItem getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            // All rows share id 0; clicks rely on the position instead.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            // Reuses the recycled row when one is given, otherwise inflates the platform's
            // single-line dialog item.
            if (convertView == null) {
                view = (TextView) LayoutInflater.from(ShareActivity.this).inflate(
                        android.R.layout.select_dialog_item, null, false);
            }
            else {
                view = (TextView) convertView;
            }

            view.setText(mItems.get(position).text);
            view.setCompoundDrawablesWithIntrinsicBounds(mItems.get(position).icon, null, null, null);
            // Converts 5 dp to pixels with rounding: at density 2.0, 5*2+0.5 = 10.5 becomes 10 px;
            // at 1.5 it is 8.0, so 8 px.
            int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
            view.setCompoundDrawablePadding(dp5);
            return view;
        }
    }

    /**
     * Platform codes appended to the card hash after an underscore when building share links;
     * GET_CARD also feeds ShareCardAsyncTask.getLink.
     */
    public interface SocialPlatform {
        int GET_CARD = 1;
        int REG_REQUEST = 2;
    }

    /**
     * Starts the screen for a share type and local card id; onCreate reads both extras back, and
     * only the card and coupon types use the id.
     */
    public static void show(Context context, Type type, int cardId) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("id", cardId);
        context.startActivity(intent);
    }

    public static enum Type {
        card, shop, app, coupon
    }
}
