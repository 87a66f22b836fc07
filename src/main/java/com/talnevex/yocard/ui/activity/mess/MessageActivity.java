/*
 * Shows one stored message in a WebView and lets the user accept, archive, mark as spam, delete or
 * subscribe to its sender. onCreate loads the message row by the id extra and renders a quick
 * local version at once. It then starts HtmlTaskLoader, which on a background thread fetches the
 * body and image from the server, caches the image and returns full HTML. onLoadFinished swaps
 * that HTML in. The static helpers build that HTML: standard and system messages get their cached
 * image inlined as base64, while web messages have img tags pointed at local cached files and
 * embed tags replaced by video thumbnail links.
 */
package com.talnevex.yocard.ui.activity.mess;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.MessagesDbHelper;
import com.talnevex.yocard.data.helper.StatisticDbHelper;
import com.talnevex.yocard.entries.BaseMessage;
import com.talnevex.yocard.entries.BaseStat;
import com.talnevex.yocard.entries.Message;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.remote.GetImageBitmapFromStreamRequest;
import com.talnevex.yocard.remote.GetImageByHashRequest;
import com.talnevex.yocard.remote.GetImageRequest;
import com.talnevex.yocard.remote.GetMessageRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.MainReceiver;
import com.talnevex.yocard.ui.tools.UIUtils;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.EmoToast;
import com.talnevex.yocard.util.HtmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ErrorReporter;

public class MessageActivity extends BaseMessageActivity implements LoaderManager.LoaderCallbacks<String> {
    public static final String TAG = MessageActivity.class.getSimpleName();
    public static final String EXTRA_MESSAGE_ID = "extra_message_id";
    public static final boolean SHOW_ARCHIVE = false;
    /**
     * Loader ids for initLoader; onCreateLoader builds an HtmlTaskLoader only for
     * REMOTE_HTML_LOADER.
     */
    private static final int REMOTE_HTML_LOADER = 0;
    private static final int LOCAL_HTML_LOADER = 1;

    private WebView mWebView;
    private int messageId;
    private BaseMessage message;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_message);

        // -1 is used when the extra is missing; if no row is found for the id, the branch below
        // reports it and closes the screen.
        messageId = getIntent().getIntExtra(EXTRA_MESSAGE_ID, -1);

        message = MessagesDbHelper.getMessage(getContentResolver(), messageId);

        // On this path no views are wired and mWebView stays null, which is why onDestroy checks
        // it before use.
        if (message == null) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.err_incorrect_input_data, "messageId = "+ messageId),
                    Toast.LENGTH_SHORT).show();
            ErrorReporter.getInstance().handleSilentException(
                    new IllegalAccessException(getString(R.string.err_incorrect_input_data, "messageId = "+messageId)));
            finish();
        }
        else {
            //ActionBar
            ActionBar actionBar = getSupportActionBar();
            String sender = message.getSender();
            // A message with an empty sender is titled with the app name instead.
            if (TextUtils.isEmpty(sender)) {
                sender = getString(R.string.app_name);
            }

            actionBar.setTitle(sender);

            TextView acceptView = (TextView) findViewById(R.id.accept);
            acceptView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onAction(v.getId());
                }
            });

            // WEB messages label the button "ok", other non-system types "accept"; SYSTEM keeps
            // whatever text the layout gives it.
            if (message.getType() == BaseMessage.Type.WEB.code()) {
                acceptView.setText(R.string.ok);
            }
            else if (message.getType() != BaseMessage.Type.SYSTEM.code()) {
                acceptView.setText(R.string.accept);
            }

            mWebView = (WebView) findViewById(R.id.message_web_container);
            WebSettings webSettings = mWebView.getSettings();
            // File access is needed because findImgTags rewrites img sources to file: paths of
            // cached images.
            webSettings.setAllowFileAccess(true);
            mWebView.setWebViewClient(new MessageWebViewClient());
            UIUtils.makeWebViewTransparent(mWebView);
            progressBar = (ProgressBar) findViewById(R.id.progress_bar);

            // The empty image path means this first render has no image, only subject and body
            // from the local row, shown while the loader runs.
            String messageBody = makeStandartMessageBody(message, "");
            loadHtml(HtmlUtils.makeHtml(this, messageBody));

            Bundle bundle = new Bundle();
            // The key must match the one HtmlTaskLoader reads in its constructor.
            bundle.putInt("messageId", messageId);
            // forceLoad is what starts the work, since HtmlTaskLoader does not start itself; it
            // runs again on every onCreate.
            getSupportLoaderManager().initLoader(REMOTE_HTML_LOADER, bundle, this).forceLoad();

            if (message.isNew()) {
                // Clears the new flag off the UI thread; the task then asks MainReceiver to
                // refresh.
                new UpdateMessageIsNewTask().execute(message.getId());
            }

            // A view event is recorded under the CARD stat type each time a message screen opens
            // successfully.
            BaseStat baseStat = new BaseStat(BaseStat.Types.CARD, messageId, BaseStat.Events.MessageViewed);
            StatisticDbHelper.addStatistic(getContentResolver(), baseStat);
        }
    }

    private class MessageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL containing "youtube", such as the watch links made by findEmbedTags, opens
            // in an outside viewer; returning true keeps the WebView from loading it, other URLs
            // load in place.
            if(url.contains("youtube")){
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            return false;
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

    private void loadHtml(String html) {
        // Each call replaces the whole page, so the loader's result supersedes the first render;
        // content is given as UTF-8 text/html with an empty history URL.
        mWebView.loadDataWithBaseURL("fake://not/needed", html, "text/html", "utf-8", "");
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before destroy; the null check covers the
        // early-finish path in onCreate.
        if (mWebView != null && mWebView.getParent() != null) {
            ((ViewGroup) mWebView.getParent()).removeAllViews();
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delete is offered for every message, subscription only for WEB messages; both ids are
        // handled by onAction.
        menu.add(0, R.id.delete, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        if (message.getType() == BaseMessage.Type.WEB.code()) {
            menu.add(0, R.id.subscription_message, 0, R.string.btn_subscription_message).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is handled by onAction first, then the superclass still sees it.
        onAction(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by the accept button (whose view id is R.id.accept) and menu items; archive, spam,
     * accept and delete each set a status and category on the local row, start a sync and close
     * the screen, while unknown ids are ignored.
     */
    protected void onAction(int id) {
        ContentResolver cr = getContentResolver();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.to_archive:
                MessagesDbHelper.updateMessageStatusAndCategory(cr, messageId,
                        BaseMessage.Status.REJECTED.code(),
                        BaseMessage.Category.ARCHIVE.code());
                SyncService.syncMessagesAndCards(this, false);
                finish();
                break;
            case R.id.to_spam:
                MessagesDbHelper.updateMessageStatusAndCategory(cr,	messageId,
                        BaseMessage.Status.SPAM.code(),
                        BaseMessage.Category.SPAM.code());
                SyncService.syncMessagesAndCards(this, false);
                finish();
                break;
            case R.id.accept:
                User user = User.get();
                // A disabled user gets the user's own message as a toast and the message and
                // screen stay unchanged.
                if (user.isUserEnabled()) {
                    MessagesDbHelper.updateMessageStatusAndCategory(cr, messageId,
                            BaseMessage.Status.ACCEPTED.code(),
                            BaseMessage.Category.INVISIBLE.code());
                    SyncService.syncMessagesAndCards(this, false);
                    finish();
                } else {
                    EmoToast.makeText(this, user.getUserMessage(this), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.delete:
                MessagesDbHelper.updateMessageStatusAndCategory(cr, messageId,
                        BaseMessage.Status.DELETED.code(),
                        BaseMessage.Category.INVISIBLE.code());
                SyncService.syncMessagesAndCards(this, false);
                finish();
                break;
            case R.id.subscription_message:
                // The sender id is looked up from the database; the screen stays open.
                SubscribeDialogActivity.show(this, MessagesDbHelper.getSenderId(cr, messageId));
                break;
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        // INVISIBLE keeps the bar's space in the layout.
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts this screen for a local message id, the value onCreate reads back from
     * EXTRA_MESSAGE_ID.
     */
    public static void show(Context context, int messageId) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(MessageActivity.EXTRA_MESSAGE_ID, messageId);
        context.startActivity(intent);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // The bar is shown whenever a loader is created and hidden again in onLoadFinished.
        showProgress();
        switch (id) {
            case REMOTE_HTML_LOADER:
                return new HtmlTaskLoader(this, args);
            default: return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String result) {
        hideProgress();
        loadHtml(result);
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }

    private class UpdateMessageIsNewTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            // Each id passed is marked as no longer new.
            for (int messageId : params) {
                MessagesDbHelper.setIsNotNew(getContentResolver(), messageId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            MainReceiver.refresh(MessageActivity.this, 4);
        }
    }

    /**
     * Runs loadInBackground off the UI thread: re-reads the message row, fetches body and image by
     * message type, caches the image, then builds the final HTML.
     */
    static class HtmlTaskLoader extends AsyncTaskLoader<String> {
        private Context mContext;
        private int messageId;

        public HtmlTaskLoader(Context context, Bundle args) {
            super(context);
            mContext = context;
            messageId = args.getInt("messageId", -1);
        }

        @Override
        public String loadInBackground() {
            ContentResolver cr = mContext.getContentResolver();

            BaseMessage m = MessagesDbHelper.getMessage(cr, messageId);
            BaseMessage messageBody = null;

            // Images are requested at the configured favourite-card size.
            int width = Config.get(mContext).getFavCardWidth();
            int height = Config.get(mContext).getFavCardHeight();

            Bitmap image = null;
            // SYSTEM takes its body from the local system-message data and its image from the
            // card's front side; other types fetch the body from the server, WEB types skip the
            // image fetch here.
            switch (BaseMessage.Type.getByCode(m.getType())) {
                case SYSTEM:
                    messageBody = MessagesDbHelper.getSystemMessage(cr, messageId);

                    String imagePatch = ImageUtilities.getCacheImagePath(getContext(),
                            ImageUtilities.ImageType.messageCardCacheImage, Integer.toString(messageId));
                    // The card image is fetched only when no cached file exists for this message
                    // id, so a reopened system message uses the cache.
                    if (TextUtils.isEmpty(imagePatch)) {
                        try {
                            image = new GetImageBitmapFromStreamRequest(m.getCardId(),
                                    GetImageRequest.ImageType.Front,
                                    width, height).execute();
                        } catch (RemoteException e) {
                            Utils.logError(TAG, "GetMessageImageTask", e);
                        }
                        if (image != null) {
                            ImageUtilities.saveCacheImage(mContext,
                                    ImageUtilities.ImageType.messageCardCacheImage,
                                    messageId, image);
                        }
                    }
                    break;
                default:
                    // Запрашиваем html тела сообщения
                    try {
                        messageBody = new GetMessageRequest(User.get(), m.getServerId()).execute();
                    } catch (RemoteException e) {
                        Utils.logError(TAG, e.getMessage(), e);
                    }

                    if (messageBody != null) {
                        // The server copy carries no local id; setting it lets the update target
                        // the existing row.
                        messageBody.setId(m.getId());
                        MessagesDbHelper.updateMessageFromServer(getContext().getContentResolver(), (Message) messageBody);
                    }

                    // WEB messages get their images from their img tags in findImgTags instead.
                    if (BaseMessage.Type.getByCode(m.getType()) != BaseMessage.Type.WEB) {
                        try {
                            image = new GetImageBitmapFromStreamRequest(m.getServerId(),
                                    GetImageRequest.ImageType.Message,
                                    width, height).execute();
                        } catch (RemoteException e) {
                            Utils.logError(TAG, "GetMessageImageTask", e);
                        }
                        if (image != null) {
                            ImageUtilities.saveCacheImage(mContext,
                                    ImageUtilities.ImageType.messageCardCacheImage,
                                    m.getId(), image);
                        }
                    }
                    break;
            }

            // If the server or system lookup gave nothing, the HTML is built from the locally
            // stored row.
            messageBody = messageBody != null ? messageBody : m;

            // makeMessageBody reads the cache paths this method has just written.
            String makedMessageBody = MessageActivity.makeMessageBody(mContext, messageBody);

            return HtmlUtils.makeHtml(mContext, makedMessageBody);
        }
    }

    /**
     * One matched tag: input is the tag text as found, output its replacement or null, hash the
     * image hash or video id.
     */
    private static class TagHash {
        public static final int TAG_IMAGE = 0;
        public static final int TAG_EMBED = 1;

        String src;
        String input;
        int type = -1;
        String output;
        String hash;
    }

    /**
     * SYSTEM and the default case both inline the cached image for m's id via
     * makeStandartMessageBody; WEB returns the raw body with tags rewritten.
     */
    private static String makeMessageBody(Context context, BaseMessage m) {
        String baseMessage = null;

        switch (BaseMessage.Type.getByCode(m.getType())) {
            case SYSTEM:
                String imagePatch = ImageUtilities.getCacheImagePath(
                        context,
                        ImageUtilities.ImageType.messageCardCacheImage,
                        Integer.toString(m.getId()));

                baseMessage = makeStandartMessageBody(m, imagePatch);

                break;
            case WEB:
                List<TagHash> list = new ArrayList<>();
                baseMessage = m.getBody();

                // An empty or null body is returned unchanged.
                if (!TextUtils.isEmpty(baseMessage)) {
                    findImgTags(context, baseMessage, list);
                    findEmbedTags(baseMessage, list);

                    // replace swaps every occurrence of the tag text, so a duplicate tag's later
                    // entry finds nothing left; entries without output are skipped, and img
                    // entries are applied before embed ones.
                    for (TagHash tagHash : list) {
                        if (tagHash.input != null && tagHash.output != null) {
                            baseMessage = baseMessage.replace(tagHash.input, tagHash.output);
                        }
                    }
                }
                break;
            default:
                String iPatch = ImageUtilities.getCacheImagePath(
                        context,
                        ImageUtilities.ImageType.messageCardCacheImage,
                        Integer.toString(m.getId()));

                baseMessage = makeStandartMessageBody(m, iPatch);
                break;
        }

        return baseMessage;
    }

    private static void findEmbedTags(String baseMessage, List<TagHash> list) {
        // The lazy quantifiers make each match stop at the first src value and the first closing
        // bracket after it.
        Pattern tag = Pattern.compile("<embed.*?src=\"(.*?)\".*?>");
        Pattern hash = Pattern.compile("(?<=v(\\=|\\/))([-a-zA-Z0-9_]+)|(?<=youtu\\.be\\/)([-a-zA-Z0-9_]+)");
        Matcher tagMatcher = tag.matcher(baseMessage);
        while (tagMatcher.find()) {
            TagHash tagHash = new TagHash();
            tagHash.input = tagMatcher.group();
            tagHash.type = TagHash.TAG_EMBED;

            // Video id is taken from this embed tag only
            Matcher imgMatcher = hash.matcher(tagHash.input);
            if (imgMatcher.find()) {
                tagHash.hash = imgMatcher.group();
                // The thumbnail link points to a watch URL, so a tap goes through the "youtube"
                // check in shouldOverrideUrlLoading.
                tagHash.output = "<a href=\"http://www.youtube.com/watch?v="+tagHash.hash+"\"><img src=\"http://i.ytimg.com/vi/"+tagHash.hash+"/default.jpg\"/></a>";
            }

            // Tags with no id are still listed but carry no output, so makeMessageBody leaves them
            // as they are.
            list.add(tagHash);
        }
    }

    private static void findImgTags(Context context, String baseMessage, List<TagHash> list) {
        Pattern tag = Pattern.compile("<img.*?src=\"(.*?)\".*?>");
        // Captures the src value between the opening quote and the next quote.
        Pattern img = Pattern.compile( "(?<=src=['|\"])[^'|\"]*?(?=['|\"])" );
        Matcher tagMatcher = tag.matcher(baseMessage);

        while (tagMatcher.find()) {
            TagHash tagHash = new TagHash();
            tagHash.input = tagMatcher.group();
            tagHash.type = TagHash.TAG_IMAGE;

            String url = null;
            String hash = null;
            Matcher imgMatcher = img.matcher(tagHash.input);
            if (imgMatcher.find()) {
                url = imgMatcher.group();
                // The hash is the URL with "/image/hash/" removed, so "/image/hash/ab12" gives
                // "ab12"; a URL without that part is used whole.
                hash = url.replace("/image/hash/", "");
            }

            // hash is never null once url is set, so only tags without a readable src are skipped.
            if (url == null || hash == null) {
                continue;
            }

            Bitmap bitmap = null;
            try {
                // This network call runs on the loader's background thread, as makeMessageBody is
                // called only from loadInBackground.
                bitmap = new GetImageByHashRequest(hash, 480).exec();
            } catch (RemoteException e) {
                Utils.logError(TAG, e.getMessage(), e);
            }

            ImageUtilities.saveCacheImage(
                    context,
                    ImageUtilities.ImageType.messageCardCacheImage,
                    hash, bitmap);

            String imagePatch = ImageUtilities.getCacheImagePath(
                    context,
                    ImageUtilities.ImageType.messageCardCacheImage,
                    hash);

            // The src is pointed at the cached file with a "file:/" prefix, which relies on the
            // file access enabled in onCreate.
            tagHash.output = tagHash.input.replace(url, "file:/"+imagePatch);
            list.add(tagHash);
        }
    }

    /**
     * Builds an optional inline image from the file at iPatch, then the subject heading, then the
     * body; an empty path, as in onCreate's first render, gives no image.
     */
    private static String makeStandartMessageBody(BaseMessage m, String iPatch) {
        String newBaseMessage = "";

        if (!TextUtils.isEmpty(iPatch)) {
            InputStream in;
            ByteArrayOutputStream baos = null;
            byte[] inputRaw = null;
            try {
                in = new FileInputStream(iPatch);
                baos = new ByteArrayOutputStream();
                // The file is copied one byte at a time until read returns -1.
                int next = in.read();

                while (next > -1) {
                    baos.write(next);
                    next = in.read();
                }

                baos.flush();
                inputRaw = baos.toByteArray();

                in.close();
                baos.close();
            } catch (FileNotFoundException e) {
                Utils.logError(TAG, e);
            } catch (IOException e) {
                Utils.logError(TAG, e);
            }

            // A failed read leaves inputRaw null, so the image is simply omitted.
            if (inputRaw != null) {
                String imageBase64 = Base64.encodeToString(inputRaw, Base64.DEFAULT);
                newBaseMessage += "<img class=\"image\" src=\"data:image/jpeg;base64,";
                newBaseMessage += imageBase64;
                newBaseMessage += "\" width=\"100%\" /><br/>";
            }
        }

        String subject = m.getSubject();
        // The subject is HTML-escaped and a null subject gives an empty heading, while the body
        // below is inserted as raw HTML and its div omitted when empty.
        newBaseMessage += "<h2 class=\"subject\"><b>"+(subject != null ? TextUtils.htmlEncode(subject) : "")+"</b></h2>";

        if (!TextUtils.isEmpty(m.getBody())) {
            newBaseMessage += "<div class=\"body\">"+m.getBody()+"</div>";
        }

        return newBaseMessage;
    }

}
