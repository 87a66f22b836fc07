package com.talnevex.yocard.ui.activity.support;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.FeedBackTable;
import com.talnevex.yocard.entries.FeedBack;
import com.talnevex.yocard.ui.tools.Utils;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog-style list of a card's feedback contacts. Tapping a phone or mail row hands off to a
 * dialer or mail app and closes the dialog.
 */
public class FeedBackActivity extends TrackedActivity {

    private static final String EXTRA_CARD_ID = "extra_card_id";
    protected static final String TAG = FeedBackActivity.class.getSimpleName();

    private int cardId;
    private ListView feedBackListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_feedback);
        // Called after setContentView so the window spans the full width but sizes its height to
        // the list.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // -1 means the extra was missing. 0 is also treated as no card, and the activity closes
        // before building the list.
        cardId = getIntent().getIntExtra(EXTRA_CARD_ID, -1);
        if (cardId == 0 || cardId == -1) {
            finish();
            return;
        }

        feedBackListView = (ListView) findViewById(R.id.feedback_list);
        feedBackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only PHONE and MAIL produce an intent. Any other type leaves the dialog open.
                Intent intent = null;
                final FeedBackAdapter adapter = (FeedBackAdapter) feedBackListView.getAdapter();
                FeedBack feedBack = adapter.getItem(position);
                switch (feedBack.getType()) {

                    case PHONE:
                        intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + feedBack.getContact()));
                        break;
                    case MAIL:
                        intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse("mailto:"+feedBack.getContact()));
                        break;
                }

                if(intent != null) {
                    // With no app to handle the intent, the error is only logged and the dialog
                    // still closes.
                    try {
                        startActivity(intent);
                    }catch (ActivityNotFoundException e){
                        Utils.logError(TAG, e.getMessage(), e);
                    }
                    finish();
                }
            }
        });
        // Created after the cardId check because the adapter's constructor queries by cardId.
        feedBackListView.setAdapter(new FeedBackAdapter());

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * show dialog activity
     *
     * @param context context, uses for call start activity
     * @param cardDbId db id if card
     */
    public static void show(Context context, int cardDbId) {
        Intent intent = new Intent(context, FeedBackActivity.class);
        intent.putExtra(EXTRA_CARD_ID, cardDbId);

        context.startActivity(intent);
    }


    /**
     * Loads every row once, on construction. A null cursor leaves the list empty.
     */
    class FeedBackAdapter extends BaseAdapter{

        List<FeedBack> items = new ArrayList<FeedBack>();
        public FeedBackAdapter(){
            ContentResolver cr = getContentResolver();
            // Synchronous query on the calling thread, limited to rows of this card.
            Cursor cur = cr.query(ProviderContract.Cards.CARDS_FEEDBACK_URI, null, FeedBackTable.card_id+ "=?", new String[]{Integer.toString(cardId)}, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    // getColumnIndexOrThrow throws if the type or contact column is absent from
                    // the cursor.
                    items.add(new FeedBack(FeedBack.FeedBackType.byCode(cur.getInt(cur.getColumnIndexOrThrow(FeedBackTable.type.name()))), cur.getString(cur.getColumnIndexOrThrow(FeedBackTable.contact.name()))));
                }
                cur.close();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public FeedBack getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on each call. Any type other than PHONE gets the mail
            // icon.
            LinearLayout layout = (LinearLayout) LayoutInflater.from(FeedBackActivity.this).inflate(R.layout.item_feedback, null, false);
            ((ImageView) layout.findViewById(R.id.icon)).setImageResource(items.get(position).getType() == FeedBack.FeedBackType.PHONE ? R.drawable.btn_phone_big_selector : R.drawable.btn_mail_big_selector);
            ((TextView) layout.findViewById(R.id.name)).setText(items.get(position).getContact());

            return layout;
        }
    }
}
