package com.talnevex.yocard.ui.activity.scan;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.talnevex.yocard.App;
import com.talnevex.yocard.AppHost;
import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        host.versionSeen();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void tagTheUserCantGetOffersTheSupportMailForm() {
        host.signUp(null);
        // a tapped yocard:// link, resolved through the manifest's filter
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("yocard://open/life-bonus"));
        // Makes the intent explicit for host.start. If no activity matched, resolveActivity would
        // return null and this line would throw.
        link.setComponent(App.get().getPackageManager().resolveActivity(link, 0).activityInfo.getComponentName());
        final ScanTagResultActivity result = (ScanTagResultActivity) host.start(link);
        host.until(5000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // The view may be missing while the result is still loading, so it is
                // null-checked.
                View cantGet = result.findViewById(R.id.cant_get_container);
                return cantGet != null && cantGet.getVisibility() == View.VISIBLE;
            }
        });
        TextView cantGet = (TextView) result.findViewById(R.id.cant_get_container);
        assertEquals("Only for life:) subscribers", cantGet.getText().toString());

        cantGet.performClick();

        Intent mail = Shadows.shadowOf(App.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@support.example", mail.getDataString());
        assertEquals("yoCard support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        User user = User.get();
        // The body is built from User.get() at assertion time: "Contact type: Mail", the
        // identifier, the status, and a blank line at the end.
        assertEquals("Contact type: Mail\nContact: " + user.getIdentifier() + "\nStatus: " + user.getStatus() + "\n\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
