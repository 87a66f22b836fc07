/*
 * Shows the messages of one category, passed in as an intent extra, and lets the user move them to
 * the archive or spam categories. A single message is moved from its long-press context menu, and
 * a checked set is moved from the footer buttons. Each move updates status and category through
 * MessagesDbHelper and then removes the row from the adapter. checkedMessages holds adapter
 * positions, so every removal must keep those positions in step. The footer slides in when the
 * first row is checked and out when none are. Any change sets messagesChanges, which starts a sync
 * in onDestroy, and the list is reloaded from the database on every resume.
 */
package com.talnevex.yocard.ui.activity.tab;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.MessagesDbHelper;
import com.talnevex.yocard.entries.BaseMessage;
import com.talnevex.yocard.service.SyncService;
import com.talnevex.yocard.ui.activity.mess.MessageActivity;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.ui.view.MessagesAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InboxActivity extends ListActivity {

    private static final String TAG = InboxActivity.class.getSimpleName();
    /**
     * Key of the category extra; show writes it and onCreate reads it.
     */
    private static final String EXTRA_CATEGORY_ID = "category";
    private MessagesAdapter adapter;
    private Button to_archive;
    private Button to_spam;
    /**
     * Row positions, not message ids, as reported by the adapter's check callback; a position must
     * be lowered by one whenever a row before it is removed.
     */
    private List<Integer> checkedMessages;
    private View fotter;
    private Animation fade_in;
    private Animation fade_out;
    private TextView inboxCount;
    private int category;
    /**
     * True once the slide-in has played, so checking a second or third row does not replay it.
     */
    private boolean isShowFooter;
    /**
     * Set by any move or any check change; onDestroy starts a sync only when it is true.
     */
    private boolean messagesChanges;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        // With fill-after set, the footer keeps the end state of the last animation, so after
        // sliding out it stays off screen.
        fade_in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        fade_in.setDuration(500);
        fade_in.setFillAfter(true);
        fade_out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        fade_out.setDuration(500);
        fade_out.setFillAfter(true);
        Bundle options = getIntent().getExtras();
        // getInt gives 0 if the key is absent; show always puts it.
        category = options.getInt(EXTRA_CATEGORY_ID);
        TextView inboxTitle = (TextView) findViewById(R.id.list_title);
        //get titles for current category
        int[] catVal = getResources().getIntArray(R.array.categories_values);
        // categories_values and categories are parallel arrays: the index of the matching value
        // picks the title. If nothing matches, the layout's own title stays.
        for (int i = 0; i < catVal.length; i++) {
            if (catVal[i] == category) {
                String[] titles = getResources().getStringArray(R.array.categories);
                inboxTitle.setText(titles[i]);
                break;
            }
        }
        inboxCount = (TextView) findViewById(R.id.list_count);
        checkedMessages = new ArrayList<Integer>();
        fotter = findViewById(R.id.footer);
        to_archive = (Button) findViewById(R.id.archive);
        // There is no point offering a move into the category already shown, so that button is
        // hidden; the spam button below follows the same rule.
        if (category == BaseMessage.Category.ARCHIVE.code()) {
            to_archive.setVisibility(View.GONE);
        }
        to_spam = (Button) findViewById(R.id.btn_spam);
        if (category == BaseMessage.Category.SPAM.code()) {
            to_spam.setVisibility(View.GONE);
        }
        adapter = new MessagesAdapter(this, category);
        setListAdapter(adapter);
        initListener();
        // register context menu
        registerForContextMenu(getListView());
        messagesChanges = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume so that changes made while away, for example in MessageActivity,
        // show up here along with a fresh count.
        adapter.setMessages(MessagesDbHelper.getMessagesByCategory(getContentResolver(), category));
        inboxCount.setText("(" + adapter.getCount() + ")");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.message_options_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the long-pressed row's index in the adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.archive:
            try {
                // Archiving writes status REJECTED and category ARCHIVE in one update; the row is
                // then removed locally even if the update threw.
                MessagesDbHelper.updateMessageStatusAndCategory(getContentResolver(), //
                        adapter.getItem(info.position).getId(), //
                        BaseMessage.Status.REJECTED.code(), //
                        BaseMessage.Category.ARCHIVE.code());
            } catch (SQLException e) {
            } catch (Exception e) {
            }
            adapter.removeItem(info.position);
            // Keeps checked positions valid after the removal: checked {2, 5} with row 3 removed
            // becomes {2, 4}.
            shiftCheckedAfterRemoval(info.position);
            adapter.notifyDataSetChanged();
            messagesChanges = true;
            break;

        case R.id.btn_spam:
            // move item to spam category
            try {
                MessagesDbHelper.updateMessageStatusAndCategory(getContentResolver(),//
                        adapter.getItem(info.position).getId(), //
                        BaseMessage.Status.SPAM.code(), //
                        BaseMessage.Category.SPAM.code());
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter.removeItem(info.position);
            shiftCheckedAfterRemoval(info.position);
            adapter.notifyDataSetChanged();
            messagesChanges = true;
            break;
        }
        updateHeaderBar();
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = null;
        // The stored type code is mapped to the enum; every type is opened by message id in
        // MessageActivity.
        BaseMessage.Type type = BaseMessage.Type.getByCode(adapter.getItem(position).getType());
        switch (type) {
        // every message type is opened in the same message view
        case SYSTEM:
        case FREE:
        case FRIEND:
        case PERSONAL:
        default:
            MessageActivity.show(this, adapter.getItem(position).getId());
            break;
        }
        if (intent != null) {
            intent.putExtra("id", adapter.getItem(position).getId());
            startActivity(intent);
        }
    }

    /**
     * Connects the adapter's check callback, which maintains checkedMessages, and the two footer
     * buttons that act on it.
     */
    private void initListener() {
        adapter.setOnCheckedMessageListener(new MessagesAdapter.OnCheckMessageListener() {

            @Override
            public void onCheck(int position, boolean checked) {
                if (checked) {
                    checkedMessages.add(position);
                } else {
                    // Boxing forces remove(Object), which deletes the value; remove(int) would
                    // delete by list index instead.
                    checkedMessages.remove(new Integer(position));
                }
                updateFooterBar();
            }
        });
        to_archive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // All database updates run before any row is removed, while each checked position
                // still points at the row the user checked.
                for (int i = 0; i < checkedMessages.size(); i++) {
                    try {
                        MessagesDbHelper.updateMessageStatusAndCategory(getContentResolver(), //
                                adapter.getItem(checkedMessages.get(i)).getId(), //
                                BaseMessage.Status.REJECTED.code(), //
                                BaseMessage.Category.ARCHIVE.code());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Sorting and then removing from the highest position down means no removal shifts
                // a position still waiting: {1, 4} removes 4, then 1.
                Collections.sort(checkedMessages);
                for (int i = checkedMessages.size(); i > 0; i--) {
                    int position = checkedMessages.get(i - 1);
                    // Positions at or past the current row count are skipped.
                    if (adapter.getCount() <= position) {
                        continue;
                    }
                    adapter.removeItem(position);
                }
                checkedMessages.clear();
                adapter.notifyDataSetChanged();
                updateFooterBar();
            }
        });

        to_spam.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for (int i = 0; i < checkedMessages.size(); i++) {
                    // move item to spam category
                    try {
                        MessagesDbHelper.updateMessageStatusAndCategory(getContentResolver(), //
                                adapter.getItem(checkedMessages.get(i)).getId(), //
                                BaseMessage.Status.SPAM.code(), //
                                BaseMessage.Category.SPAM.code());
                    } catch (SQLException e) {
                        Utils.logError(TAG, e.getMessage(), e);
                    } catch (Exception e) {
                        Utils.logError(TAG, e.getMessage(), e);
                    }
                }
                // Same order as the archive button: highest position first, so earlier removals
                // never shift the later ones.
                Collections.sort(checkedMessages);
                for (int i = checkedMessages.size(); i > 0; i--) {
                    int position = checkedMessages.get(i - 1);
                    adapter.removeItem(position);
                }
                checkedMessages.clear();
                adapter.notifyDataSetChanged();
                updateFooterBar();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sync runs only if something moved or was checked while this screen was open.
        if (messagesChanges) {
            SyncService.syncMessagesAndCards(this);
        }
    }

    private void updateHeaderBar() {
        inboxCount.setText("(" + adapter.getCount() + ")");
    }

    /**
     * Drops the removed position from the checked set and moves every checked position above it
     * down by one.
     */
    private void shiftCheckedAfterRemoval(int position) {
        checkedMessages.remove(Integer.valueOf(position));
        for (int i = 0; i < checkedMessages.size(); i++) {
            if (checkedMessages.get(i) > position) {
                checkedMessages.set(i, checkedMessages.get(i) - 1);
            }
        }
    }

    /**
     * With nothing checked, the slide-out plays and the flag is cleared; otherwise the slide-in
     * plays only when the footer was not already shown. The header count is refreshed as well.
     */
    private void updateFooterBar() {
        messagesChanges = true;
        updateHeaderBar();
        if (checkedMessages.isEmpty()) {
            fotter.startAnimation(fade_out);
            isShowFooter = false;
        } else if (!isShowFooter) {
            isShowFooter = true;
            fotter.startAnimation(fade_in);
        }
    }

    /**
     * Starts this screen for the given category code, carried in EXTRA_CATEGORY_ID.
     */
    public static void show(Context context, int category) {
        Intent intent = new Intent(context, InboxActivity.class);
        intent.putExtra(EXTRA_CATEGORY_ID, category);
        context.startActivity(intent);
    }
}
