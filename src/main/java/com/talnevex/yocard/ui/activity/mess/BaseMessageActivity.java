package com.talnevex.yocard.ui.activity.mess;

import com.talnevex.yocard.ui.base.BaseFragmentActivity;

/**
 * Base of the message screens: an action bar activity with the up button (see
 * BaseFragmentActivity); the screen handles its menu actions itself.
 */
public class BaseMessageActivity extends BaseFragmentActivity {
}
