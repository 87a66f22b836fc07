/*
 * Loads one side of a card's details image in the background. It reads the template type and the
 * front or back image value from the card row, and ImageUtilities.getCardDetailesImage turns them
 * into a bitmap. The type read during the load is kept for getCardType, which callers should read
 * only after the load has finished.
 */
package com.talnevex.yocard.ui.activity.card;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.TableField;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;

public class CardImageLoader extends AsyncTaskLoader<Bitmap> {
    private Uri mCardUri;
    private BaseCard.CardTemplateType mType;
    private boolean mFront;
    private final Context mContext;

    private static final String TAG = "ImageLoader";

    public CardImageLoader(Context context, Uri uri, boolean front) {
        super(context);
        this.mContext = context;
        this.mCardUri = uri;
        this.mFront = front;
        ProviderContract.Cards.buildImageUri(ContentUris.parseId(uri), front);
    }

    @Override
    public Bitmap loadInBackground() {
        final ContentValues values = ProviderHelper.getRow(mContext.getContentResolver(), mCardUri, new TableField[] {
                CardsTable.card_template_type, CardsTable.front_image, CardsTable.BackImage
        }, null);
        // The front flag picks which image column is passed on to the image lookup.
        final String imageHash = values.getAsString(mFront ? CardsTable.front_image.name() : CardsTable.BackImage.name());
        // The stored integer code is mapped back to a template type, which also decides how the
        // image is produced.
        mType = BaseCard.CardTemplateType.byCode(values.getAsInteger(CardsTable.card_template_type.name()));
        return ImageUtilities.getCardDetailesImage(mContext, imageHash, mType);
    }

    public BaseCard.CardTemplateType getCardType() {
        return mType;
    }

    @Override
    public void onContentChanged() {
        // The base Loader forces a new load when started and otherwise only marks the content as
        // changed.
        super.onContentChanged();
        Utils.logError(TAG, "ImageLoader -> onContentChanged");
    }
}
