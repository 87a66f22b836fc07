/*
 * Displays one shop branch's details; the intent extras carry the branch id and a card's database
 * id. onCreate loads the branch through BranchesDbHelper and turns each non-empty contact field
 * into a MarketProperty row. A tap on a row dials, mails, browses or opens a social like dialog,
 * and a long press offers share or copy from a context menu. The card's discount type decides
 * which discount badge is built, and each tap on the badge slides it between collapsed and open.
 * The shop picture comes from the image cache, or is fetched off the main thread, cached, and then
 * read back from the cache.
 */
package com.talnevex.yocard.ui.activity.map;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.BranchesDbHelper;
import com.talnevex.yocard.entries.Card;
import com.talnevex.yocard.entries.Shop;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.remote.GetImageRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.social.Social;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CopyOfMarketActivity extends SherlockActivity implements View.OnClickListener{

    
    /**
     * Log tag passed to the Utils logging calls in this class.
     */
    private final String TAG = "MarketActivity";
    /**
     * Branch loaded in onCreate; the click handlers, badges and image code all read it, so it must
     * be set before any of them run.
     */
    private Shop mShop;
    private int mShopId;

    private PropertyAdapter adapter;
    private ListView propertyListView;

	private AnimationSet regOpen;
	private AnimationSet regClose;
	/**
	 * Records which animation last ran on the regular badge; it starts false because
	 * loadRegularDiscount leaves the badge collapsed.
	 */
	private boolean regularOpened;
	private LinearLayout regularDiscLay;
	private AnimationSet topOpen;
	private AnimationSet topClose;
	/**
	 * Same role as regularOpened, for the top badge.
	 */
	private boolean topOpened;
	private LinearLayout topDiscLay;
	private ImageButton facebookLike;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_market);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ic_maps_business);

        // getExtras() must be non-null; an absent id reads as 0, and the check below then ends the
        // activity.
        mShopId = getIntent().getExtras().getInt("id");
		int cardDbId = getIntent().getExtras().getInt("cardDbId");
		
		Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.getStringExtra(SearchManager.QUERY);
        }
        
        // 0 means no branch was given; returning right after finish keeps the code below from
        // querying or reading a missing shop.
        if (mShopId == 0) {
            this.finish();
            return;
        }
		
        // The type returned here is used by the switch further down to choose which discount badge
        // is loaded.
        Card.DiscountType discountType = BranchesDbHelper.getCardDiscountType(this.getContentResolver(),mShopId,cardDbId);
        
        mShop = BranchesDbHelper.getBranchEntry(getContentResolver(), mShopId);
        getSupportActionBar().setTitle(mShop.name);

        // Rows appear in the order they are added, and empty or null fields are skipped, so a
        // position does not stand for a fixed kind of field; the type field records the kind
        // instead. The description uses the two-argument constructor and so gets type NONE.
        List<MarketProperty> propertyList = new ArrayList<MarketProperty>();
        if(mShop.notes != null && mShop.notes.length() != 0)
            propertyList.add(new MarketProperty(getString(R.string.market_description), mShop.notes));
        if(mShop.location != null && mShop.location.length() != 0)
            propertyList.add(new MarketProperty(getString(R.string.market_adress), mShop.location, MarketProperty.ADDRESS_TYPE));
        if(mShop.phone != null && mShop.phone.length() != 0)
            propertyList.add(new MarketProperty(getString(R.string.market_phone), mShop.phone, MarketProperty.PHONE_TYPE));
        if(mShop.email != null && mShop.email.length() != 0)
            propertyList.add(new MarketProperty(getString(R.string.market_email), mShop.email, MarketProperty.MAIL_TYPE));
        if(mShop.facebookUrl != null && mShop.facebookUrl.length() != 0)
            propertyList.add(new MarketProperty(getString(R.string.market_facebook), mShop.facebookUrl, MarketProperty.FACEBOOK_TYPE));
        if(mShop.twitterUrl != null && mShop.twitterUrl.length() != 0)
            propertyList.add(new MarketProperty(getString(R.string.market_twitter), mShop.twitterUrl, MarketProperty.TWITTER_TYPE));
        if(mShop.vkontakteUrl != null && mShop.vkontakteUrl.length() != 0)
            propertyList.add(new MarketProperty(getString(R.string.market_vkontakte), mShop.vkontakteUrl, MarketProperty.VKONTAKTE_TYPE));
		if(mShop.webSiteURL != null && mShop.webSiteURL.length() != 0)
			propertyList.add(new MarketProperty(getString(R.string.market_website), mShop.webSiteURL, MarketProperty.SITE_URL_TYPE));
		
        adapter = new PropertyAdapter(this, R.layout.item_market_property, propertyList);
        propertyListView = (ListView) findViewById(android.R.id.list);
        propertyListView.setAdapter(adapter);
        // OnItemClick is an inner class of the adapter, so it is created through this adapter
        // instance, which gives it access to propertyList.
        propertyListView.setOnItemClickListener(adapter.new OnItemClick());
        
        // With this registration a long press on a row leads to onCreateContextMenu and then
        // onContextItemSelected.
        registerForContextMenu(propertyListView);

		//check discount type
		switch (discountType) {
		case Regular:
			loadRegularDiscount();
			break;
		case Top:
			loadTopDiscount();
			break;
		// Any type other than Top falls back to the regular badge, so one badge is set up per
		// launch.
		default:
			loadRegularDiscount();
		}
		
		loadShopImage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar's up arrow, enabled in onCreate, simply closes this screen.
        case android.R.id.home:
            this.finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.branch_details_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // info.position indexes the same list the adapter was built from, so getItem returns the
        // row that was long-pressed.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.share:
            share(adapter.getItem(info.position));
            break;
        case R.id.copy_to_clipboard:
            copyToClipboard(adapter.getItem(info.position).value);
            break;
        default:
            break;
        }
        return super.onContextItemSelected(item);
    }

    private void share(MarketProperty marketProperty) {
        // Example: shop "Cafe" and label "Phone" give the subject "Cafe" - Phone, with the name in
        // quotes; the shared text is that subject, a newline, then the row value.
        final String subject = "\"" + mShop.name + "\" - " + marketProperty.label;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, subject + "\n" + marketProperty.value);
        startActivity(Intent.createChooser(share, getString(R.string.branch_detail_share) + " "
                + subject));
    }

    @SuppressWarnings("deprecation")
    private void copyToClipboard(String text) {
        // Uses the older text ClipboardManager; setText replaces whatever text the clipboard held
        // before.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }

    private class PropertyAdapter extends ArrayAdapter<MarketProperty> {
        List<MarketProperty> propertyList;
        int res;

        public class OnItemClick implements AdapterView.OnItemClickListener {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // Each action reads the shop field for the tapped kind, which is the same string
                // the row shows. Rows of type NONE or ADDRESS_TYPE reach default and leave intent
                // null, so tapping them does nothing.
                switch (propertyList.get(position).type) {
                case MarketProperty.PHONE_TYPE:
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mShop.phone));
                    break;
                case MarketProperty.MAIL_TYPE:
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mShop.email));
                    break;
                case MarketProperty.FACEBOOK_TYPE:
                    // Facebook and VK rows open a like dialog through Social rather than an
                    // intent, so intent stays null and nothing is started after the switch.
                    final Bundle facebookParams = new Bundle();
                    facebookParams.putString("href", mShop.facebookUrl);
                    Social.get(CopyOfMarketActivity.this, Social.SocialType.facebook.ordinal()).showLikeDialog(facebookParams);
                    break;
                case MarketProperty.VKONTAKTE_TYPE:
                    final Bundle vkontakteParams = new Bundle();
                    vkontakteParams.putString("message", mShop.vkontakteUrl);
                    Social.get(CopyOfMarketActivity.this, Social.SocialType.vkontakte.ordinal()).showLikeDialog(vkontakteParams);
                    break;

                case MarketProperty.SITE_URL_TYPE:
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mShop.webSiteURL
                            .contains("http") ? mShop.webSiteURL : "http://" + mShop.webSiteURL));                    
                    break;
                case MarketProperty.TWITTER_TYPE:
                	String mobileTwitterUrl = mShop.twitterUrl;
                	if(!mobileTwitterUrl.contains("m.twitter")  && !mobileTwitterUrl.contains("m.twitter")) 
                		mobileTwitterUrl = mobileTwitterUrl.replace("twitter.com", "m.twitter.com");
                	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mobileTwitterUrl));
                	break;
                default:
                    break;
                }
                
                if (intent != null){
                	// When no app can handle the intent, startActivity throws
                	// ActivityNotFoundException; the exception is only logged, so the tap has no
                	// visible effect.
                	try {
    					startActivity(intent);
    				} catch (ActivityNotFoundException e) {
    					Utils.LogMessage(TAG, e.getMessage());
    				}                
                }
            }
        }
        

        public PropertyAdapter(Context context, int textViewResourceId,
                List<MarketProperty> objects) {
            super(context, textViewResourceId, objects);
            propertyList = objects;
            res = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a view is inflated, with no parent, only when no old row is
            // available for reuse.
            if (convertView == null) {
                LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflator.inflate(res, null, false);
            }

            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(propertyList.get(position).label);
            ((TextView) convertView.findViewById(R.id.value)).setText(propertyList.get(position).value); 
            // Text and icon are set again on every call because a recycled view still holds the
            // previous row's values.
            Drawable icon = null;
            switch (propertyList.get(position).type) {
            case MarketProperty.FACEBOOK_TYPE:
                icon = getResources().getDrawable(R.drawable.ic_white_facebook);
                break;
            case MarketProperty.PHONE_TYPE:
                icon = getResources().getDrawable(R.drawable.ic_white_phone);
                break;
            case MarketProperty.SITE_URL_TYPE:
                icon = getResources().getDrawable(R.drawable.ic_white_web);
                break;
            case MarketProperty.TWITTER_TYPE:
                icon = getResources().getDrawable(R.drawable.ic_white_twitter);
                break;
            case MarketProperty.MAIL_TYPE:
                icon = getResources().getDrawable(R.drawable.ic_white_mail);
                break;
            case MarketProperty.VKONTAKTE_TYPE:
                icon = getResources().getDrawable(R.drawable.ic_white_vkontakte);
                break;
            case MarketProperty.ADDRESS_TYPE: 
                icon = getResources().getDrawable(R.drawable.ic_white_address);
                break;
            }
            
            // The filter paints translucent black over the white icon's opaque pixels, which
            // darkens the icon.
            if(icon != null)
            	icon.setColorFilter(Color.parseColor("#96000000"), PorterDuff.Mode.SRC_ATOP);
            
            // This runs even when icon is null, which clears any right-hand icon a recycled row
            // still shows, as for the description row.
            title.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            
            return convertView;
        }

        @Override
        public MarketProperty getItem(int position) {
            return propertyList.get(position);
        }
    }

    private class MarketProperty {
        /**
         * Row kinds that OnItemClick and getView switch on to choose the action and the icon; NONE
         * gets neither.
         */
        public final static int NONE = 0;
        public final static int FACEBOOK_TYPE = 1;
        public final static int SITE_URL_TYPE = 2;
        public final static int VKONTAKTE_TYPE = 3;
        public final static int PHONE_TYPE = 4;
        public final static int MAIL_TYPE = 5;
        public final static int TWITTER_TYPE = 6;
        public final static int ADDRESS_TYPE = 7;
        
        String value;
        String label;
        int type;

        public MarketProperty(String label, String value) {
            this(label, value, NONE);
        }

        public MarketProperty(String label, String value, int type) {
            this.label = label;
            this.value = value;
            this.type = type;
        }
    }
    
	/**
	 * Null, empty, and any number whose integer part is zero count as no discount. For example
	 * "0.5" parses to 0.5 and truncates to 0, so it is empty, while "5" is not. Text that is not a
	 * plain number, such as "10%", throws NumberFormatException and counts as non-empty, so it is
	 * still shown.
	 */
	public boolean isEmptyDiscount(String discount){
		
		if(TextUtils.isEmpty(discount) || discount.equals("0") || discount.equals("0.0") || discount.equals("0.00"))
			return true;
		else try{
			if((int)Double.parseDouble(discount) == 0) return true;
		}catch(NumberFormatException e){
			return false;
		}
		
		return false;
	}
	
    /**
     * value must be non-null. An empty value hides the view's parent, so the whole label-and-value
     * row disappears, not just the text.
     */
    private void setValueOrHide(TextView view, String value){
        if(value.length() != 0){
            view.setText(value);
        }
        else
            ((View)view.getParent()).setVisibility(View.GONE);
    }

    /**
     * Returns null when the file is missing or decoding runs out of memory, so callers must check
     * the result; opt passes decode options straight to BitmapFactory.
     */
    private static Bitmap readImageFromFile(Context ctx, String fileName, int storageLocation, BitmapFactory.Options opt ){
        Bitmap bitmap = null;
        try {
            // location 1 is external storage, anything else is internal app storage
            if (storageLocation == 1){
                File localFile = new File(ctx.getExternalFilesDir(null), fileName);
                bitmap = BitmapFactory.decodeStream(new FileInputStream(localFile), null, opt);
            }
            else
                bitmap = BitmapFactory.decodeStream(ctx.openFileInput(fileName), null, opt);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    
    return bitmap;
    }

	@Override
	public void onClick(View v) {
		// A badge gets its click listener only after its open and close animations are built, so
		// they are non-null here. Each tap plays the opposite of the last animation and then flips
		// the flag.
		switch (v.getId()) {
        case R.id.regular_discount_layout:
        	if(regularOpened){
        		regularDiscLay.startAnimation(regClose);
        		regularOpened = false;
        	}else{
        		regularDiscLay.startAnimation(regOpen);
        		regularOpened = true;
        	}
            break;
        case R.id.top_discount_layout:
        	if(topOpened){
        		topDiscLay.startAnimation(topClose);
        		topOpened = false;
        	}else{
        		topDiscLay.startAnimation(topOpen);
        		topOpened = true;
        	}
            break;
		
		}
		
	}
	
	private void loadTopDiscount(){
        // The layout is looked up even when the discount is empty, but it is only shown and made
        // clickable when there is a value.
        topDiscLay = (LinearLayout) findViewById(R.id.top_discount_layout);
		
		if(!isEmptyDiscount(mShop.topDiscount)){
			// The badge slides horizontally by the label width in pixels. Opening moves it from
			// shift back to 0 while it fades from half to full opacity, and closing does the
			// reverse, both over 500 ms.
			int shift = getResources().getDimensionPixelSize(R.dimen.market_discount_label_width);

	        topOpen = new AnimationSet(true);
	        Animation translate = new TranslateAnimation(shift, 0, 0, 0);
	        topOpen.addAnimation(translate);
	        
	        translate = new AlphaAnimation(0.5f,1f);
	        topOpen.addAnimation(translate);
	        topOpen.setDuration(500);
	        // fillAfter keeps the view in the animation's end state; without it the badge would
	        // jump back to its layout position when the animation ends.
	        topOpen.setFillAfter(true);
	        
	        topClose = new AnimationSet(true);
	        translate = new TranslateAnimation(0, shift, 0, 0);
	        topClose.addAnimation(translate);
	        
	        translate = new AlphaAnimation(1f,0.5f);
	        topClose.addAnimation(translate);
	        topClose.setDuration(500);
	        topClose.setFillAfter(true);
			
			// Example: " 15" becomes "15%", while "15%" stays as it is.
			String discount = mShop.topDiscount.trim();
			if(!discount.contains("%")){
				discount += "%";
			}
			((TextView) topDiscLay.getChildAt(0)).setText(discount);
			topDiscLay.setOnClickListener(this);
			topDiscLay.setVisibility(View.VISIBLE);
			// Playing the close animation at once leaves the badge collapsed, which matches
			// topOpened starting false, so the first tap opens it.
			topDiscLay.startAnimation(topClose);
			
		}
		
	}
	
	private void loadRegularDiscount(){
        regularDiscLay = (LinearLayout) findViewById(R.id.regular_discount_layout);
		
		// Same steps as loadTopDiscount, but using the regular discount value, the regOpen and
		// regClose animations and the regularOpened flag.
		if(!isEmptyDiscount(mShop.regularDiscount)){
			int shift = getResources().getDimensionPixelSize(R.dimen.market_discount_label_width);
			
	        regOpen = new AnimationSet(true);
	        Animation translate = new TranslateAnimation(shift, 0, 0, 0);
	        regOpen.addAnimation(translate);
	        
	        translate = new AlphaAnimation(0.5f,1f);
	        regOpen.addAnimation(translate);
	        regOpen.setDuration(500);
	        regOpen.setFillAfter(true);
	        
	        regClose = new AnimationSet(true);
	        translate = new TranslateAnimation(0, shift, 0, 0);
	        regClose.addAnimation(translate);
	        
	        translate = new AlphaAnimation(1f,0.5f);
	        regClose.addAnimation(translate);
	        regClose.setDuration(500);
	        regClose.setFillAfter(true);

			
			String discount = mShop.regularDiscount.trim();
			if(!discount.contains("%")){
				discount += "%";
			}
			((TextView) regularDiscLay.getChildAt(0)).setText(discount);
			regularDiscLay.setVisibility(View.VISIBLE);
			regularDiscLay.setOnClickListener(this);
			regularDiscLay.startAnimation(regClose);
		}
		
	}
	
    private class GetShopImageTask extends AsyncTask<Void , Void, Void> {
    
        private ProgressBar imageLoadingProgress;
        
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread, so the progress bar can be shown here before
            // the download starts.
            imageLoadingProgress = ((ProgressBar) findViewById(R.id.progress_loading_image));
            imageLoadingProgress.setVisibility(View.VISIBLE);
        }
    
        @Override
        protected Void doInBackground(Void... params) {
            Bitmap shopBitmap = null;
            User user = User.get();
            // The image is requested as a square, with the screen width used for both dimensions.
            int screenWidth = Config.get(getApplicationContext()).getScreenWidth();
            try{
                shopBitmap = new GetImageRequest(
                                    user, 
                                    mShop.getBranchId(),
                                    GetImageRequest.ImageType.Branch,
                                    screenWidth, screenWidth).execute();
            }
            catch (RemoteException re){
                // A failed request is logged and leaves shopBitmap null, so nothing is cached.
                Utils.logError(TAG, "GetShopDetailsTask", re);
            }
            if(shopBitmap != null){
                // The image is cached under the shop id, the same key that loadShopImage and
                // onPostExecute read, while the request itself uses the branch id.
                ImageUtilities.saveCacheImage(CopyOfMarketActivity.this, 
                                 ImageUtilities.ImageType.shopCacheImage, mShop.getId(), shopBitmap);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void tmp) {
            imageLoadingProgress.setVisibility(View.GONE);
            // The picture is read back from the cache rather than passed on from doInBackground;
            // if fetching or saving failed this returns null and only the progress bar is hidden.
            FastBitmapDrawable shopBitmap = ImageUtilities.getCacheImage(
                    CopyOfMarketActivity.this, ImageUtilities.ImageType.shopCacheImage, mShop.getId());
            if (shopBitmap != null)
                setShopImage(shopBitmap);
        }
    } 
	
    private void loadShopImage(){
        // A cached image is shown at once without a network request; otherwise the background task
        // fetches it and caches it.
        FastBitmapDrawable shopBitmap = ImageUtilities.getCacheImage(
                this, ImageUtilities.ImageType.shopCacheImage, mShop.getId());
        if (shopBitmap != null)
            setShopImage(shopBitmap);
        else{
            new GetShopImageTask().execute();
        }
    } 
    
    private void setShopImage(Drawable shopBitmap){
        ImageView shopImageView = (ImageView) CopyOfMarketActivity.this.findViewById(R.id.market_image); 
        // The image view is made visible only once a picture exists to put in it.
        shopImageView.setVisibility(View.VISIBLE);
        shopImageView.setImageDrawable(shopBitmap);
    }

}
