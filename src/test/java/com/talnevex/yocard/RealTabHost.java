package com.talnevex.yocard;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow adds the tab indicators to the TabHost instead of its TabWidget
 * and keeps the current tab itself. This shadow implements nothing, so TabHost runs as on a device
 * (for screens that read the TabWidget's children). Use with
 * @Config(shadows = {RealTabHost.class, RealTabHost.Spec.class}).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
