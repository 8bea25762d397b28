// Stand-in for the Amigo UI framework's action bar. It drives the window's android.app.ActionBar:
// calls made before the activity's content is set are kept and replayed when the bar attaches.
// Navigation mode 4 (Amigo's custom-view mode) is shown as the standard mode.
package amigoui.app;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class AmigoActionBar {
    private ActionBar mBar;
    private final List<Consumer<ActionBar>> mPending = new ArrayList<Consumer<ActionBar>>();
    private View.OnClickListener mOnBackClickListener;

    void attach(ActionBar bar) {
        if (mBar != null || bar == null) {
            return;
        }
        mBar = bar;
        for (Consumer<ActionBar> op : mPending) {
            op.accept(bar);
        }
        mPending.clear();
    }

    private void apply(Consumer<ActionBar> op) {
        if (mBar != null) {
            op.accept(mBar);
        } else {
            mPending.add(op);
        }
    }

    View.OnClickListener getOnBackClickListener() {
        return mOnBackClickListener;
    }

    /** The back control calls the listener with a View whose id is View.NO_ID. */
    public void setOnBackClickListener(View.OnClickListener listener) {
        mOnBackClickListener = listener;
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        apply(bar -> bar.setDisplayHomeAsUpEnabled(enabled));
    }

    public void setDisplayShowCustomEnabled(boolean enabled) {
        apply(bar -> bar.setDisplayShowCustomEnabled(enabled));
    }

    public void setDisplayShowHomeEnabled(boolean enabled) {
        apply(bar -> bar.setDisplayShowHomeEnabled(enabled));
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        apply(bar -> bar.setDisplayShowTitleEnabled(enabled));
    }

    public void setDisplayOptions(int options, int mask) {
        apply(bar -> bar.setDisplayOptions(options, mask));
    }

    public void setLogo(int resId) {
        apply(bar -> bar.setLogo(resId));
    }

    public void setTitle(int resId) {
        apply(bar -> bar.setTitle(resId));
    }

    public void setTitle(CharSequence title) {
        apply(bar -> bar.setTitle(title));
    }

    public void setBackgroundDrawable(Drawable drawable) {
        apply(bar -> bar.setBackgroundDrawable(drawable));
    }

    public void setCustomView(View view, LayoutParams params) {
        apply(bar -> bar.setCustomView(view, params));
    }

    public void setNavigationMode(int mode) {
        apply(bar -> bar.setNavigationMode(mode == ActionBar.NAVIGATION_MODE_TABS
                ? mode : ActionBar.NAVIGATION_MODE_STANDARD));
    }

    /** The platform bar draws its own tab indicator. */
    public void setIndicatorBackgroundColor(int color) {
    }

    /** The platform bar moves its tab indicator when the tab is selected. */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void setSelectedNavigationItem(int position) {
        apply(bar -> {
            if (position < bar.getNavigationItemCount()) {
                bar.setSelectedNavigationItem(position);
            }
        });
    }

    public void show() {
        apply(ActionBar::show);
    }

    public int getHeight() {
        return mBar == null ? 0 : mBar.getHeight();
    }

    public Tab newTab() {
        return new Tab();
    }

    public void addTab(Tab tab) {
        apply(bar -> bar.addTab(tab.toPlatformTab(bar)));
    }

    public static class LayoutParams extends ActionBar.LayoutParams {
        public LayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }
    }

    public interface TabListener {
        void onTabSelected(Tab tab, FragmentTransaction ft);

        void onTabUnselected(Tab tab, FragmentTransaction ft);

        void onTabReselected(Tab tab, FragmentTransaction ft);
    }

    public static class Tab {
        private CharSequence mText;
        private TabListener mListener;
        private ActionBar.Tab mPlatformTab;

        public Tab setText(CharSequence text) {
            mText = text;
            return this;
        }

        public Tab setTabListener(TabListener listener) {
            mListener = listener;
            return this;
        }

        public int getPosition() {
            return mPlatformTab == null ? -1 : mPlatformTab.getPosition();
        }

        ActionBar.Tab toPlatformTab(ActionBar bar) {
            mPlatformTab = bar.newTab().setText(mText).setTabListener(new ActionBar.TabListener() {
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    mListener.onTabSelected(Tab.this, ft);
                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    mListener.onTabUnselected(Tab.this, ft);
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    mListener.onTabReselected(Tab.this, ft);
                }
            });
            return mPlatformTab;
        }
    }
}
