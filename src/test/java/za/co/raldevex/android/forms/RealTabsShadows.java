/*
 * Replaces Robolectric's TabActivity, TabHost and TabSpec shadows with ones that forward each
 * shadowed call to Android's own method, so tabs live only in the real TabHost and TabWidget. Each
 * shadow gets its real object injected through @RealObject and wraps it in a reflector interface.
 * The interface's @Direct methods call the real implementation and skip the shadow, so a call
 * reaches Android's code once rather than looping back into the override. Because the shadows keep
 * no state of their own, tab order, the current tab and listeners are whatever the real views
 * hold.
 */
package za.co.raldevex.android.forms;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own TabActivity, TabHost and TabSpec shadows keep a tab list of their own beside the
 * layout's TabHost and TabWidget; the forms list builds real tabs in its layout, so these shadows
 * (named in robolectric.properties) run Android's own code instead.
 */
public final class RealTabsShadows {

    /**
     * Only holds the nested shadows and reflectors, so it is never instantiated.
     */
    private RealTabsShadows() {
    }

    /**
     * Robolectric loads this in place of ShadowTabActivity only when it is listed in the test
     * configuration; extending the stock shadow keeps its other methods.
     */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowTabActivity {
        @RealObject
        private TabActivity activity;

        @Implementation
        @Override
        protected TabHost getTabHost() {
            // A reflector is created on each call; it holds no state, so nothing is cached between
            // calls.
            return reflector(TabActivityReflector.class, activity).getTabHost();
        }

        @Implementation
        @Override
        protected TabWidget getTabWidget() {
            return reflector(TabActivityReflector.class, activity).getTabWidget();
        }
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowTabHost {
        @RealObject
        private TabHost host;

        /**
         * Shared by every override below, so each call goes straight to TabHost's real method and
         * not to ShadowTabHost's separate tab list.
         */
        private TabHostReflector real() {
            return reflector(TabHostReflector.class, host);
        }

        @Implementation
        @Override
        protected TabHost.TabSpec newTabSpec(String tag) {
            // The spec that comes back is a real TabHost.TabSpec, which RealTabSpec then shadows
            // in turn.
            return real().newTabSpec(tag);
        }

        @Implementation
        @Override
        protected void addTab(TabHost.TabSpec spec) {
            // Tabs are added to the real TabWidget here, so a test's
            // getTabWidget().getChildCount() counts them.
            real().addTab(spec);
        }

        @Implementation
        @Override
        protected void setCurrentTab(int index) {
            // The real method changes the visible content and calls the tab-change listener that
            // was set through setOnTabChangedListener below.
            real().setCurrentTab(index);
        }

        @Implementation
        @Override
        protected void setCurrentTabByTag(String tag) {
            real().setCurrentTabByTag(tag);
        }

        @Implementation
        @Override
        protected int getCurrentTab() {
            return real().getCurrentTab();
        }

        @Implementation
        @Override
        protected String getCurrentTabTag() {
            return real().getCurrentTabTag();
        }

        @Implementation
        @Override
        protected void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
            // The listener is stored in the real TabHost, which is why setCurrentTab and
            // setCurrentTabByTag above reach it.
            real().setOnTabChangedListener(listener);
        }

        @Implementation
        @Override
        protected View getCurrentView() {
            // Returns the content view that the real TabHost built for the current tab, or
            // whatever the real method returns when no tab has been added yet.
            return real().getCurrentView();
        }

        @Implementation
        @Override
        protected TabWidget getTabWidget() {
            return real().getTabWidget();
        }
    }

    /**
     * Must be shadowed too, since ShadowTabSpec would otherwise keep the indicator and content to
     * itself and the real addTab would find the spec empty.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec extends ShadowTabHost.ShadowTabSpec {
        @RealObject
        private TabHost.TabSpec spec;

        private TabSpecReflector real() {
            return reflector(TabSpecReflector.class, spec);
        }

        @Implementation
        @Override
        protected String getTag() {
            return real().getTag();
        }

        @Implementation
        @Override
        protected TabHost.TabSpec setIndicator(View view) {
            // Each setter returns the same spec, so chained calls such as
            // newTabSpec(tag).setIndicator(label).setContent(id) keep working.
            return real().setIndicator(view);
        }

        @Implementation
        @Override
        protected TabHost.TabSpec setIndicator(CharSequence label) {
            return real().setIndicator(label);
        }

        @Implementation
        @Override
        protected TabHost.TabSpec setIndicator(CharSequence label, Drawable icon) {
            return real().setIndicator(label, icon);
        }

        @Implementation
        @Override
        protected TabHost.TabSpec setContent(Intent intent) {
            return real().setContent(intent);
        }

        @Implementation
        @Override
        protected TabHost.TabSpec setContent(TabHost.TabContentFactory factory) {
            return real().setContent(factory);
        }

        @Implementation
        @Override
        protected TabHost.TabSpec setContent(int viewId) {
            return real().setContent(viewId);
        }
    }

    /**
     * Robolectric's reflector builds a proxy of this interface over a TabSpec; each method's name
     * and parameter types must match a real TabSpec method exactly or the call fails at run time.
     */
    @ForType(TabHost.TabSpec.class)
    interface TabSpecReflector {
        @Direct
        String getTag();

        @Direct
        TabHost.TabSpec setIndicator(View view);

        @Direct
        TabHost.TabSpec setIndicator(CharSequence label);

        @Direct
        TabHost.TabSpec setIndicator(CharSequence label, Drawable icon);

        @Direct
        TabHost.TabSpec setContent(Intent intent);

        @Direct
        TabHost.TabSpec setContent(TabHost.TabContentFactory factory);

        @Direct
        TabHost.TabSpec setContent(int viewId);
    }

    /**
     * Used only by RealTabActivity; the same matching rule holds for its two getters.
     */
    @ForType(TabActivity.class)
    interface TabActivityReflector {
        @Direct
        TabHost getTabHost();

        @Direct
        TabWidget getTabWidget();
    }

    /**
     * Covers every TabHost method that RealTabHost overrides; a new override needs its matching
     * method here.
     */
    @ForType(TabHost.class)
    interface TabHostReflector {
        @Direct
        TabHost.TabSpec newTabSpec(String tag);

        @Direct
        void addTab(TabHost.TabSpec spec);

        @Direct
        void setCurrentTab(int index);

        @Direct
        void setCurrentTabByTag(String tag);

        @Direct
        int getCurrentTab();

        @Direct
        String getCurrentTabTag();

        @Direct
        void setOnTabChangedListener(TabHost.OnTabChangeListener listener);

        @Direct
        View getCurrentView();

        @Direct
        TabWidget getTabWidget();
    }
}
