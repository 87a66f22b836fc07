/*
 * Builds one InboxCategoryView row for each category from three parallel resource arrays, and
 * opens InboxActivity for the category the user selects. Each row shows its message count and an
 * icon that depends on that count. Counts are refreshed on resume, and again whenever the messages
 * provider reports a change while the fragment is resumed. The observer is registered in onResume
 * and unregistered in onPause, so it never fires when paused.
 */
package com.talnevex.yocard.ui.activity.tab;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.MessagesDbHelper;
import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.ui.view.InboxCategoryView;

public class InboxCategoryFragment extends Fragment implements InboxCategoryView.OnCategorySelected {

    String[] categories;

    int[] categoriesValues;

    LinearLayout inboxContainer;

    private String[] categoriesHelps;

    /**
     * Handler() binds to the looper of the thread that creates the fragment, so onChange runs
     * there and can update the views.
     */
    private ContentObserver mMessagesObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            // Changes caused by this observer itself are not delivered.
            return false;
        };

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateData();
        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view becomes getView(), which onActivityCreated
        // reads from.
        View view = inflater.inflate(R.layout.activity_inbox_category, null, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inboxContainer = (LinearLayout) getView().findViewById(R.id.inbox_container);

        categories = getResources().getStringArray(R.array.categories);
        categoriesValues = getResources().getIntArray(R.array.categories_values);
        categoriesHelps = getResources().getStringArray(R.array.categories_helps);

        // Index i ties together a title, a category value and a help text, so the three arrays
        // must be the same length.
        for (int i = 0; i < categories.length; i++) {
            InboxCategoryView categotyView = new InboxCategoryView(getActivity());
            categotyView.setCategoryId(categoriesValues[i]);
            categotyView.categoryTextView.setText(categories[i]);
            // The count view is tagged with the help key and carries this category's help text as
            // its content description.
            categotyView.categoryCountView.setTag(getString(R.string.tag_help_key));
            categotyView.categoryCountView.setContentDescription(categoriesHelps[i]);
            categotyView.setCategoryListener(this);
            inboxContainer.addView(categotyView);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        updateData();
        getActivity().getContentResolver().registerContentObserver( //
                ProviderContract.Messages.CONTENT_URI, //
                true, //
                mMessagesObserver); //
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mMessagesObserver);
    }

    private void updateData() {
        ContentResolver resolver = getActivity().getContentResolver();
        for (int i = 0; i < categories.length; i++) {
            // Child i is category i because the rows were added in array order; a missing child is
            // skipped.
            InboxCategoryView categoryView = (InboxCategoryView) inboxContainer.getChildAt(i);
            if (categoryView != null) {
                int countMessagesInCategory = MessagesDbHelper.getCountMessagesInCategory(resolver, categoriesValues[i]);
                categoryView.categoryCountView.setText("" + countMessagesInCategory);
                // 1 to 3 messages shows the few-mails icon, more than 3 shows the many-mails icon,
                // and 0 hides the icon while keeping its space: 2 gives "few", 7 gives "many".
                if (countMessagesInCategory > 0 && countMessagesInCategory <= 3) {
                    categoryView.categoryIconView.setImageResource(R.drawable.ic_inbox_few_mails);
                    categoryView.categoryIconView.setVisibility(View.VISIBLE);
                } else if (countMessagesInCategory > 3) {
                    categoryView.categoryIconView.setImageResource(R.drawable.ic_inbox_many_mails);
                    categoryView.categoryIconView.setVisibility(View.VISIBLE);
                } else {
                    categoryView.categoryIconView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onSelected(int category) {
        // category is the value set on the view with setCategoryId.
        InboxActivity.show(getActivity(), category);
    }
}
