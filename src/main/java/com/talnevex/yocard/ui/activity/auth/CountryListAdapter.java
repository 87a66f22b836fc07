/*
 * Adapts a list of Country entries to checked text rows showing each country's toString, and keeps
 * a selected index that callers set and read. IconDrawable is a square flag drawable sized by the
 * country_flag_height dimension. Its constructor posts a GetCountryIconTask 50 ms later; the task
 * downloads a GIF for the lower-cased ISO code over HTTP, scales it down if it is too tall and
 * hands the bitmap back so the drawable redraws. Until a bitmap arrives, or if the download fails,
 * the drawable draws only a transparent square.
 */
package com.talnevex.yocard.ui.activity.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.Country;
import com.talnevex.yocard.ui.sync.OneTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class CountryListAdapter extends ArrayAdapter<Country> {
	private List<Country>  mCountriesList;
	private static final String ICON_API_URL = "http://images.example/Images/flags/%s.gif";
	/**
	 * Starts at 0 for a non-empty list and -1 for an empty one; setSelectedItem stores any value
	 * without a range check.
	 */
	private int mSelectedItem;
	/**
	 * Pixel size used as both the width and the height of a flag.
	 */
	private int mCountryFlagHeight;


	public CountryListAdapter(Context ctx, int TextViewResId, List<Country> countriesList) {
		super(ctx, TextViewResId, countriesList);
		this.mCountriesList = countriesList;
		if (this.mCountriesList.size() > 0) {
			mSelectedItem = 0;
		} else {
			mSelectedItem = -1;
		}
		mCountryFlagHeight = ctx.getResources().getDimensionPixelSize(R.dimen.country_flag_height);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only new views come from ArrayAdapter with the given layout id, and recycled views
			// are relabeled below. Both casts require the layout's root view to be a
			// CheckedTextView.
			convertView = super.getView(position, convertView, parent);
		}

		((CheckedTextView)convertView).setCompoundDrawablePadding(5);
		((CheckedTextView)convertView).setText(mCountriesList.get(position).toString());
		return convertView;
	}
	
	public void setSelectedItem(int item){
		mSelectedItem = item;
	}
	
	public int getSelectedItem(){
		return mSelectedItem;
	}
	
	class IconDrawable extends Drawable {
		private Bitmap mBitmap;

		public IconDrawable(final String ISOCode) {
			// The Handler binds to the looper of the constructing thread, so the drawable must be
			// created on a thread with a Looper; the task starts from there after 50 ms.
			Handler handle = new Handler();
			handle.postDelayed(new Runnable() {
				public void run() {
					new GetCountryIconTask(IconDrawable.this, ISOCode)
							.execute();
				}
			}, 50);
		}

		@Override
		public void draw(Canvas canvas) {
			Paint emptyPaint = new Paint();
			emptyPaint.setColor(Color.TRANSPARENT);
			// The transparent rectangle draws nothing visible; the bitmap, once present, is drawn
			// unscaled at the top-left corner.
			canvas.drawRect(0, 0, mCountryFlagHeight, mCountryFlagHeight, emptyPaint);
			if (mBitmap != null) {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				canvas.drawBitmap(mBitmap, 0, 0, paint);
			}
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getIntrinsicWidth() {
			return mCountryFlagHeight;
		}

		@Override
		public int getIntrinsicHeight() {
			return mCountryFlagHeight;
		}

		@Override
		public int getMinimumWidth() {
			return mCountryFlagHeight;
		}

		@Override
		public int getMinimumHeight() {
			return mCountryFlagHeight;
		}

		/**
		 * Called from onPostExecute on the main thread; invalidateSelf asks the view hosting the
		 * drawable to redraw.
		 */
		public void setBitmap(Bitmap result) {
			mBitmap = result;
			invalidateSelf();
		}
	}

	class GetCountryIconTask extends OneTask<Void, Void, Bitmap> {
		private IconDrawable drawable;
		private String ISOCode;

		public GetCountryIconTask(IconDrawable drawable, String countryCode) {
			super();
			this.drawable = drawable;
			this.ISOCode = countryCode;
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.outWidth = mCountryFlagHeight;
			// For example, the code "DE" is inserted as "de" into the icon URL pattern.
			return LoadImage(String.format(ICON_API_URL, ISOCode.toLowerCase()));
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result means the download or decode failed, and the drawable stays blank.
			if (result != null) {
				drawable.setBitmap(result);
			}
		}


		private Bitmap LoadImage(String URL) {
			Bitmap bitmap = null;
			InputStream in = null;
			try {
				in = getInFromUrl(URL);
				Bitmap rawBitmap = BitmapFactory.decodeStream(in);
				if (rawBitmap != null) {
					// Only images taller than the flag size are scaled, and always to a square.
					// With a flag height of 24, a 40x30 image becomes 24x24, so its aspect ratio
					// is not kept. Shorter images are used as they are.
					if (rawBitmap.getHeight() > mCountryFlagHeight) {
						bitmap = Bitmap.createScaledBitmap(rawBitmap,
								mCountryFlagHeight,
								mCountryFlagHeight, true);
						// The raw bitmap is recycled once the scaled copy exists, because nothing
						// else references it.
						rawBitmap.recycle();
					} else {
						bitmap = rawBitmap;
					}
				}
			} catch (IOException e1) {
			} finally {
				// The stream is closed whatever the outcome, and errors from closing are ignored.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e2) {
					}
				}
			}
			return bitmap;
		}

		/**
		 * Returns a stream only on HTTP 200; any other status disconnects and returns null. Any
		 * exception, including a failed cast for a non-HTTP connection, also yields null.
		 */
		private InputStream getInFromUrl(String strURL) throws IOException {
			InputStream in = null;
			URL url = new URL(strURL);
			URLConnection conn1 = url.openConnection();
			try {
				HttpURLConnection conn = (HttpURLConnection) conn1;
				conn.setRequestMethod("GET");
				conn.connect();
				int HttpResult = conn.getResponseCode();
				if (HttpResult == HttpURLConnection.HTTP_OK) {
					in = conn.getInputStream();
				} else {
					conn.disconnect();
				}
			} catch (Exception ex) {
				in = null;
				if (conn1 instanceof HttpURLConnection) {
					((HttpURLConnection) conn1).disconnect();
				}
			}
			return in;
		}

	}
}
