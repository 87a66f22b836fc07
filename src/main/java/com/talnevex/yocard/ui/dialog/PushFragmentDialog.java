/*
 * Shows a push notification as a dialog and turns its payload into a "go to" action. The arguments
 * carry string values for "actionType", "entityId", "message" and "title". onCreateView parses the
 * two ids, renders the text and switches on the action type. For messages, cards, coupons, loyalty
 * programs and retailers it looks up the local row matching the server id, adds a preview view to
 * the item container and wires the button and preview to open that row. If the row is missing, it
 * falls back to the matching list screen. For offers it may first refresh them over RestApi, save
 * them through OfferDbHelper and only then open the detail, using mGoToButton and mProgressDone as
 * the shared busy indicator.
 */
package com.talnevex.yocard.ui.dialog;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.OfferDbHelper;
import com.talnevex.yocard.data.helper.ProviderHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.CardsTable;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramCouponsTable;
import com.talnevex.yocard.data.table.LoyaltyProgramTable;
import com.talnevex.yocard.data.table.MessagesTable;
import com.talnevex.yocard.data.table.OfferTable;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.Offer;
import com.talnevex.yocard.restapi.RestApi;
import com.talnevex.yocard.restapi.core.RequestCallBack;
import com.talnevex.yocard.restapi.request.GetOffersRequest;
import com.talnevex.yocard.ui.MainActivity;
import com.talnevex.yocard.ui.activity.addcard.CreateCardByRetailerActivity;
import com.talnevex.yocard.ui.activity.addcard.CreateCardByTemplateActivity;
import com.talnevex.yocard.ui.activity.card.CardDetailActivity;
import com.talnevex.yocard.ui.activity.dev.a3.CardsDragAdapter;
import com.talnevex.yocard.ui.activity.dev.a3.SimpleCardView;
import com.talnevex.yocard.ui.activity.loyalty.LoyaltyListActivity;
import com.talnevex.yocard.ui.activity.loyalty.LoyaltyListFragment;
import com.talnevex.yocard.ui.activity.mess.MessageActivity;
import com.talnevex.yocard.ui.activity.offer.OffersActivity;
import com.talnevex.yocard.ui.activity.offer.OffersFragment;
import com.talnevex.yocard.ui.activity.retailer.RetailerView;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.BaseMessageView;
import com.talnevex.yocard.ui.view.CouponItemView;
import com.talnevex.yocard.ui.view.LoyaltyItemView;
import com.talnevex.yocard.util.SharedPrefFacade;

import java.util.ArrayList;
import java.util.Date;

public class PushFragmentDialog extends DialogFragment {

    /**
     * Log tag passed to Utils.logError when an id string fails to parse.
     */
    private static final String TAG = "NotifyFragmentDialog";

    /**
     * Root of the inflated layout, kept so onCreateView can return it after every branch has
     * filled it.
     */
    private View mRootView;
    /**
     * Holds at most one preview view. It starts hidden, and showContentViewItem reveals it only if
     * a branch added a child.
     */
    private ViewGroup mItemViewContainer;
    /**
     * Its text and listener are replaced through setupGoToButton. It is disabled while an offers
     * download is running.
     */
    private Button mGoToButton;
    /**
     * Shown next to the button while offers load. It is set back to INVISIBLE, not GONE, when
     * loading ends.
     */
    private ProgressBar mProgressDone;

    /**
     * The Bundle becomes the fragment arguments. Both ids must be decimal strings, because
     * onCreateView reads them with getString and Integer.parseInt, not getInt.
     */
    public static PushFragmentDialog newInstance(Bundle data) {
        PushFragmentDialog fragment = new PushFragmentDialog();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate so the no-title transparent theme is set before DialogFragment builds
        // its dialog.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_NoTitleBar_Transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_notify_dialog, container, false);
        // -1 survives when a key is missing or not a number, since Integer.parseInt(null) also
        // throws NumberFormatException. An actionType of -1 reaches the default OK branch, and an
        // entityId of -1 fails every "> 0" check, so only fallback screens are offered.
        int actionTypeValue = -1;
        int entityId = -1;
        String message = "";
        String title = null;
        Bundle args = getArguments();
        if(args!=null){
            try {
                actionTypeValue = Integer.parseInt(args.getString("actionType"));
            } catch (NumberFormatException e) {
                Utils.logError(TAG, e);
            }
            try {
                entityId = Integer.parseInt(args.getString("entityId"));
            } catch (NumberFormatException e) {
                Utils.logError(TAG, e);
            }
            // May be null when the key is absent. TextUtils.isEmpty below treats null as empty, so
            // the view keeps its layout text.
            message = args.getString("message");
            title = args.getString("title");
        }
        // Final copy so the anonymous click listeners below can capture the parsed type.
        final int actionType = actionTypeValue;

        TextView notifyMessageView = (TextView) mRootView.findViewById(R.id.notify_message);
        if(!TextUtils.isEmpty(message)){
            // The message is rendered as HTML markup, while the title further down is set as plain
            // text.
            notifyMessageView.setText(Html.fromHtml(message));
        }

        TextView notifyTitleView = (TextView) mRootView.findViewById(R.id.notify_title);
        if(!TextUtils.isEmpty(title)){
            // The title view is made visible only when a non-empty title arrived.
            notifyTitleView.setVisibility(View.VISIBLE);
            notifyTitleView.setText(title);
        }
        AnimationDrawable animatedDrawable = (AnimationDrawable) ((ImageView) mRootView.findViewById(R.id.animated_icon)).getDrawable();
        animatedDrawable.start();

        mItemViewContainer = (ViewGroup) mRootView.findViewById(R.id.item_container);
        // Hidden up front. Offer and loyalty-coupon branches never add a preview, so for them it
        // stays gone.
        mItemViewContainer.setVisibility(View.GONE);

        mGoToButton = (Button) mRootView.findViewById(R.id.done);
        mProgressDone = (ProgressBar) mRootView.findViewById(R.id.progress_done_btn);

        // Each branch ends by calling setupGoToButton once, so the button always gets a label and
        // a listener.
        switch (actionType){
            case 1: // message
                String buttonText = null;
                View.OnClickListener clickListener = null;
                final int messageServerId = entityId;
                // Only positive server ids are looked up; a failed parse leaves -1 and goes
                // straight to the fallback.
                if(messageServerId > 0) {
                    // Matches on the server id, not the local _id. Only the first matching row is
                    // used.
                    Cursor cursor = getActivity().getContentResolver().query(
                            ProviderContract.Messages.CONTENT_URI,
                            null,
                            MessagesTable.server_id + "=?",
                            new String[]{Integer.toString(messageServerId)},
                            null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            buttonText = getString(R.string.push_go_to_the_message);
                            // The local row id, which is what MessageActivity.show receives,
                            // unlike the server id used in the query.
                            final int baseMessageId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                            BaseMessageView messageView = new BaseMessageView(getActivity());
                            messageView.update(cursor);
                            clickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MessageActivity.show(getActivity(), baseMessageId);
                                    dismiss();
                                }
                            };
                            // The container itself is made clickable, and the same listener is
                            // also given to the button below.
                            mItemViewContainer.addView(messageView);
                            mItemViewContainer.setOnClickListener(clickListener);
                        }
                        // Closed whether or not a row matched. The preview was bound from it
                        // before this point.
                        cursor.close();
                    }
                }

                // A null listener here means either no positive id or no local row, so the button
                // opens the common message list in MainActivity instead.
                if (clickListener == null) {
                    buttonText = getString(R.string.push_go_to_messages);
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.setData(MainActivity.Uris.COMMON_MESSAGES_URI);
                            startActivity(intent);
                            dismiss();
                        }
                    };
                }
                setupGoToButton(buttonText, clickListener);
                break;
            case 2: // card
            case 8: // coupon
                // buttonText and clickListener were declared under case 1 but share the switch
                // scope. They must be assigned again here because that earlier path did not run.
                clickListener = null;
                buttonText = null;
                final int serverCardId = entityId;
                // Cards and coupons are both rows of the Cards table, looked up by card_id. Type 2
                // uses the card adapter's projection, and type 8 passes null to get all columns.
                if (serverCardId > 0) {
                    Uri uri = ProviderContract.Cards.CONTENT_URI;
                    String[] projection = (actionType == 2)
                            ? CardsDragAdapter.CardQuery.PROJECTION
                            : null;
                    Cursor cursor = getActivity().getContentResolver().query(
                            uri,
                            projection,
                            CardsTable.card_id + "=?",
                            new String[]{Integer.toString(serverCardId)},
                            null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            final int baseCardId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                            View view;
                            final int openFrom;
                            // A card is drawn as a SimpleCardView at fixed card_width ×
                            // card_height, centered in the container cast to FrameLayout. A coupon
                            // uses CouponItemView with default layout params.
                            if (actionType == 2) {
                                buttonText = getString(R.string.push_go_to_the_card);
                                view = new SimpleCardView(getActivity());
                                ((SimpleCardView) view).setCard(cursor);
                                ((FrameLayout)mItemViewContainer).addView(view,
                                        new FrameLayout.LayoutParams(
                                                getResources().getDimensionPixelSize(R.dimen.card_width),
                                                getResources().getDimensionPixelSize(R.dimen.card_height),
                                                Gravity.CENTER));
                                // The openFrom value is passed to CardDetailActivity unchanged.
                                openFrom = CardDetailActivity.OpenCardFrom.CARDS;
                            } else {
                                buttonText = getString(R.string.push_go_to_the_coupon);
                                view = new CouponItemView(getActivity());
                                ((CouponItemView) view).bindView(cursor);
                                mItemViewContainer.addView(view);
                                openFrom = CardDetailActivity.OpenCardFrom.COUPONS;
                            }
                            // Final alias so the listener can hand the preview to
                            // CardDetailActivity.show as the source view.
                            final View cardView = view;
                            clickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CardDetailActivity.show(getActivity(), cardView,
                                            ProviderContract.Cards.buildUri(Integer.toString(baseCardId)), openFrom);
                                    dismiss();
                                }
                            };
                            // Here the listener sits on the preview view itself rather than on the
                            // container as in the other branches.
                            view.setOnClickListener(clickListener);
                        }
                        cursor.close();
                    }
                }

                // No matching card row: type 2 falls back to the cards list and type 8 to the
                // coupons list, both inside MainActivity selected by data URI.
                if (clickListener == null) {
                    if (actionType == 2) {
                        buttonText = getString(R.string.push_go_to_cards);
                    } else {
                        buttonText = getString(R.string.push_go_to_coupons);
                    }
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            if (actionType == 2) {
                                intent.setData(MainActivity.Uris.COMMON_CARDS_URI);
                            } else {
                                intent.setData(MainActivity.Uris.COMMON_COUPONS_URI);
                            }
                            startActivity(intent);
                            dismiss();
                        }
                    };
                }
                setupGoToButton(buttonText, clickListener);
                break;
            case 3: // loyalty program
                buttonText = null;
                clickListener = null;
                // Same lookup pattern as messages, against the Loyalties table by server_id.
                final int loyaltyServerId = entityId;
                if (loyaltyServerId > 0) {
                    Cursor cursor = getActivity().getContentResolver().query(
                            ProviderContract.Loyalties.CONTENT_URI,
                            null,
                            LoyaltyProgramTable.server_id + "=?",
                            new String[]{Integer.toString(loyaltyServerId)},
                            null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            buttonText = getString(R.string.push_go_to_the_loyalty);
                            final int loyaltyId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                            LoyaltyItemView loyaltyItemView = new LoyaltyItemView(getActivity());
                            // The add-program part of the item view is hidden before binding, so
                            // the preview only shows the program.
                            loyaltyItemView.findViewById(R.id.add_programm_layout).setVisibility(View.GONE);
                            loyaltyItemView.bindView(cursor);
                            mItemViewContainer.addView(loyaltyItemView);

                            clickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The clicked view is passed on: the container when the
                                    // preview is tapped, the button when the button is tapped.
                                    LoyaltyListFragment.showLoyaltyProgram(getActivity(), v, loyaltyId);
                                    dismiss();
                                }
                            };
                            mItemViewContainer.setOnClickListener(clickListener);
                        }
                        cursor.close();
                    }
                }

                if (clickListener == null) {
                    buttonText = getString(R.string.push_go_to_loyalties);
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(), LoyaltyListActivity.class));
                            dismiss();
                        }
                    };
                }
                setupGoToButton(buttonText, clickListener);
                break;
            case 7: // retailer
                buttonText = null;
                clickListener = null;
                // Same lookup pattern, against the Clients table by server_id.
                final int retailerServerId = entityId;
                if (retailerServerId > 0) {
                    Cursor cursor = getActivity().getContentResolver().query(
                            ProviderContract.Clients.CONTENT_URI,
                            null,
                            ClientsTable.server_id + "=?",
                            new String[]{Integer.toString(retailerServerId)},
                            null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            buttonText = getString(R.string.push_go_to_the_retailer);
                            final int baseClientId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                            RetailerView retailerView = new RetailerView(getActivity());
                            retailerView.updateViewByCursor(cursor);
                            mItemViewContainer.addView(retailerView);

                            clickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A found retailer opens card creation from its template,
                                    // passing the local client _id as "extra_client_id".
                                    Intent intent = new Intent(getActivity(), CreateCardByTemplateActivity.class);
                                    intent.putExtra("extra_client_id", baseClientId);
                                    startActivity(intent);
                                    dismiss();
                                }
                            };
                            mItemViewContainer.setOnClickListener(clickListener);
                        }
                        cursor.close();
                    }
                }

                // Without a local retailer row, the button opens the retailer-based card creation
                // screen with no extra.
                if (clickListener == null) {
                    buttonText = getString(R.string.push_go_to_retailers);
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(), CreateCardByRetailerActivity.class));
                            dismiss();
                        }
                    };
                }
                setupGoToButton(buttonText, clickListener);
                break;
            // offers of types 1..4
            case 9:
                clickOnOffers(1, entityId);
                break;
            case 10:
                clickOnOffers(2, entityId);
                break;
            case 11:
                clickOnOffers(3, entityId);
                break;
            case 12:
                clickOnOffers(4, entityId);
                break;
            case 13: // new coupon in a loyalty card
                final int serverLoyaltyCouponId = entityId;
                // The coupon lookup is deferred to the click; nothing is queried while the dialog
                // is built.
                clickOnNewCouponInLoyaltyCard(serverLoyaltyCouponId);
                break;
            default:
                // Any other type, including -1 from a missing or bad value, gets an OK button that
                // only closes the dialog.
                setupGoToButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                break;
        }
        // Reveals the container only if one of the lookup branches added a preview.
        showContentViewItem();
        return mRootView;
    }

    /**
     * Builds a button whose click resolves a loyalty coupon to the loyalty card that holds it. The
     * click looks up the coupon by its server id and reads its loyalty_server_id and local _id. It
     * then finds a card whose loyalty_program_id equals that server id and whose template type is
     * LoyaltyCard, and opens that card's detail focused on the coupon.
     */
    private void clickOnNewCouponInLoyaltyCard(final int serverLoyaltyCouponId) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serverLoyaltyCouponId > 0) {
                    ContentResolver cr = getActivity().getContentResolver();
                    Cursor cursor = ProviderHelper.getCursor(cr,
                            ProviderContract.LoyaltyCoupons.CONTENT_URI,
                            null,
                            LoyaltyProgramCouponsTable.serverLoyaltyCouponId.name() + "=?",
                            Integer.toString(serverLoyaltyCouponId));
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // The coupon's loyalty_server_id is the value matched against the
                            // card's loyalty_program_id in the next query.
                            int couponLoyaltyServerId = cursor.getInt(cursor.getColumnIndexOrThrow(LoyaltyProgramCouponsTable.loyalty_server_id.name()));
                            final int loyaltyProgramCouponId = cursor.getInt(cursor.getColumnIndexOrThrow(LoyaltyProgramCouponsTable._id.name()));
                            Cursor cardCursor = ProviderHelper.getCursor(cr,
                                    ProviderContract.Cards.CONTENT_URI,
                                    null,
                                    CardsTable.loyalty_program_id.name() + "=? AND " + CardsTable.card_template_type + "=?",
                                    Integer.toString(couponLoyaltyServerId),
                                    Integer.toString(BaseCard.CardTemplateType.LoyaltyCard.code()));
                            if (cardCursor != null){
                                if(cardCursor.moveToFirst()){
                                    int baseCardId = cardCursor.getInt(cardCursor.getColumnIndexOrThrow("_id"));
                                    // This view is built only as the source view for
                                    // CardDetailActivity; it is never added to the dialog's
                                    // layout.
                                    View view = new SimpleCardView(getActivity());
                                    ((SimpleCardView) view).setCard(cardCursor);
                                    // The card detail opens as from the card list, with the coupon's local
                                    // _id, so it shows that coupon inside the card.
                                    CardDetailActivity.showCoupon(getActivity(), view,
                                            ProviderContract.Cards.buildUri(Integer.toString(baseCardId)),
                                            CardDetailActivity.OpenCardFrom.CARDS, loyaltyProgramCouponId);
                                    dismiss();
                                }
                                cardCursor.close();
                            }
                        }
                        cursor.close();
                    }
                }
                // Reached on every click path, so the dialog closes even when no coupon or card
                // row matched.
                dismiss();
            }
        };
        setupGoToButton(getString(R.string.push_go_to_the_coupon), clickListener);
    }


    /**
     * Wires the button for an offer of the given type. If offers need a refresh, a download starts
     * at once with -1 sentinels, which only saves them, and the button stays disabled until that
     * finishes. On click, a type outside 1 to 4 opens the offer list. Otherwise it either
     * downloads again with the real type and id, which then opens the detail, or opens the detail
     * right away.
     */
    private void clickOnOffers(final int offerType, final int entityId) {

        //if data not sync
        if(OffersFragment.isNeedRequestOffers()){
            mProgressDone.setVisibility(View.VISIBLE);
            mGoToButton.setEnabled(false);
            // The -1, -1 pair tells saveOffers to store the offers and re-enable the button
            // without navigating anywhere.
            loadOffers(-1, -1);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(offerType <= 0 || offerType > 4){
                    Intent intent = new Intent(getActivity(), OffersActivity.class);
                    startActivity(intent);
                    dismiss();
                }else {
                    // Checked again at click time rather than reusing the result from setup.
                    if(OffersFragment.isNeedRequestOffers()){
                        mProgressDone.setVisibility(View.VISIBLE);
                        mGoToButton.setEnabled(false);
                        loadOffers(offerType, entityId);
                    }else {
                        openOfferDetail(offerType, entityId);
                    }
                }
            }
        };
        // The label reuses the coupon string for all offer types.
        setupGoToButton(getString(R.string.push_go_to_the_coupon), clickListener);
    }

    private void showContentViewItem() {
        // A child exists only when a lookup branch found its row and added a preview.
        if (mItemViewContainer.getChildCount() > 0) {
            mItemViewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces any earlier label and listener; each switch branch calls it exactly once.
     */
    private void setupGoToButton(String text, View.OnClickListener onClickListener) {
        mGoToButton.setText(text);
        mGoToButton.setOnClickListener(onClickListener);
    }

    /**
     * Requests the offer list from RestApi. A good response is handed to saveOffers with the same
     * type and id. A failed one restores the button and progress bar, opens the full offer list
     * and closes the dialog.
     */
    private void loadOffers(final int offerType, final int entityId) {
        RestApi.init().getOffers(new RequestCallBack<GetOffersRequest.GetOffersResponse>() {
            @Override
            public void onResponse(GetOffersRequest.GetOffersResponse response) {
                // A dialog dismissed before the answer has no screen left to update.
                if (getActivity() == null) {
                    return;
                }
                if (response.isOk()) {
                    ArrayList<Offer> offers = response.getOffers();
                    // The decision between saving only and opening a detail is left to saveOffers.
                    saveOffers(offers, offerType, entityId);
                } else {
                    mGoToButton.setEnabled(true);
                    mProgressDone.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(getActivity(), OffersActivity.class);
                    startActivity(intent);
                    dismiss();
                }
            }
        });
    }

    /**
     * Stores the downloaded offers through OfferDbHelper and records the current time as the
     * offers update date. With either value equal to -1, it only re-enables the button. Otherwise
     * it opens the detail, for example opening detail for (2, 57). An entityId of -1 from a failed
     * parse also takes the save-only path, so the dialog stays open with the button enabled.
     */
    private void saveOffers(ArrayList<Offer> offers, final int offerType, final int entityId) {
        ContentResolver cr = getActivity().getContentResolver();
        if(offerType == -1 || entityId == -1) {
            OfferDbHelper.saveOffers(cr, offers, new OfferDbHelper.OnSaveOffersListener() {
                @Override
                public void onSaveOffers() {
                    // Runs when OfferDbHelper signals the save is done, which is when the progress
                    // bar is hidden.
                    SharedPrefFacade.setOffersUpdateDate(new Date());
                    mGoToButton.setEnabled(true);
                    mProgressDone.setVisibility(View.INVISIBLE);
                }
            });
        }else {
            OfferDbHelper.saveOffers(cr, offers, new OfferDbHelper.OnSaveOffersListener() {
                @Override
                public void onSaveOffers() {
                    SharedPrefFacade.setOffersUpdateDate(new Date());
                    openOfferDetail(offerType, entityId);
                }
            });
        }
    }

    /**
     * Finds the local row whose serverId and type both match, and opens OffersActivity. When a row
     * is found it passes that row's _id as "extra_offer_db_id"; otherwise it opens the activity
     * with no extra. The dialog is dismissed in both cases.
     */
    private void openOfferDetail(final int offerType, final int entityId) {
        Intent intent = new Intent(getActivity(), OffersActivity.class);
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor = cr.query(
                ProviderContract.Offer.CONTENT_URI,
                new String[] {OfferTable._id.name()},
                OfferTable.serverId + "= ? AND " + OfferTable.type + "=?",
                new String[] {Integer.toString(entityId), Integer.toString(offerType)},
                null
        );

        if(cursor.moveToFirst()){
            // The local id is sent as a String extra, not an int.
            String dbId = Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(OfferTable._id.name())));
            intent.putExtra("extra_offer_db_id", dbId);
            startActivity(intent);
            dismiss();
        }else {
            startActivity(intent);
            dismiss();
        }
        // The cursor is closed after the activity has been started.
        if(!cursor.isClosed()){
            cursor.close();
        }
    }

}
