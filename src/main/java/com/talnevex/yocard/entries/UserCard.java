package com.talnevex.yocard.entries;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.talnevex.yocard.App;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.ui.activity.addcard.EditCardActivity;

import java.io.File;

import org.json.JSONObject;

/**
 * A card the user made on the device (or on another device and received through GetUserCards):
 * name, description, barcode and two card faces that are either photos or rendered from the
 * retailer's template.
 */
public class UserCard extends BaseCard {

    private String cardName;
    private String description;
    private String barCode;
    private String image;
    private boolean uploadToServer;
    private EditCardActivity.ImageSource frontImageSource;
    private EditCardActivity.ImageSource backImageSource;
    private Uri frontImageUri;
    private Uri backImageUri;

    public UserCard(Type type) {
        super(type);
    }

    /**
     * Reads a cards_table row. The image URIs point at the stored face files.
     */
    public UserCard(Cursor cur) {
        super(cur);
        cardName = cur.getString(cur.getColumnIndexOrThrow(CardsTable.name.name()));
        description = cur.getString(cur.getColumnIndexOrThrow(CardsTable.Description.name()));
        barCode = cur.getString(cur.getColumnIndexOrThrow(CardsTable.full_number.name()));
        uploadToServer = cur.getInt(cur.getColumnIndexOrThrow(CardsTable.upload_to_server.name())) != 0;
        // rows from before the image sources were stored have none
        String source = cur.getString(cur.getColumnIndexOrThrow(CardsTable.front_image_source.name()));
        frontImageSource = TextUtils.isEmpty(source) ? null : EditCardActivity.ImageSource.valueOf(source);
        source = cur.getString(cur.getColumnIndexOrThrow(CardsTable.back_image_source.name()));
        backImageSource = TextUtils.isEmpty(source) ? null : EditCardActivity.ImageSource.valueOf(source);

        Context context = App.get();
        boolean external = cur.getInt(cur.getColumnIndexOrThrow(CardsTable.MediaStorage.name())) == 1;
        File dir = external ? context.getExternalFilesDir(null) : context.getFilesDir();
        if (frontFilename != null) {
            frontImageUri = Uri.fromFile(new File(dir, frontFilename));
        }
        if (backImageName != null) {
            backImageUri = Uri.fromFile(new File(dir, backImageName));
        }
    }

    /**
     * An element of GetUserCards' "UsersCards". The server id comes as "ServerId"; a side
     * without an image hash is rendered from the template, the others are downloaded.
     */
    public UserCard(JSONObject json) {
        super(json);
        cardType = Type.USER;
        cardId = json.optInt("ServerId", cardId);
        cardName = json.optString("ClientName");
        description = json.optString("Description");
        barCode = json.optString("CardNumber");
        uploadToServer = true;
        frontImageSource = TextUtils.isEmpty(frontImageHash) ? EditCardActivity.ImageSource.Template
                : EditCardActivity.ImageSource.Photo;
        backImageSource = TextUtils.isEmpty(backImageHash) ? EditCardActivity.ImageSource.Template
                : EditCardActivity.ImageSource.Photo;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    /**
     * The base name of the face files: name + "f" and name + "b".
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
        frontFilename = image + "f";
        backImageName = image + "b";
    }

    public boolean isUploadToServer() {
        return uploadToServer;
    }

    public void setUploadToServer(boolean uploadToServer) {
        this.uploadToServer = uploadToServer;
    }

    public EditCardActivity.ImageSource getFrontImageSource() {
        return frontImageSource;
    }

    public void setFrontImageSource(EditCardActivity.ImageSource source) {
        this.frontImageSource = source;
    }

    public EditCardActivity.ImageSource getBackImageSource() {
        return backImageSource;
    }

    public void setBackImageSource(EditCardActivity.ImageSource source) {
        this.backImageSource = source;
    }

    public Uri getFrontImageUri() {
        return frontImageUri;
    }

    public void setFrontImageUri(Uri uri) {
        this.frontImageUri = uri;
    }

    public Uri getBackImageUri() {
        return backImageUri;
    }

    public void setBackImageUri(Uri uri) {
        this.backImageUri = uri;
    }
}
