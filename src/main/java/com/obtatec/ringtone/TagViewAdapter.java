/*
 * Pager adapter over a fixed list of views, where each page's key object is the view itself.
 * instantiateItem detaches a view from any earlier parent before adding it, since Android refuses
 * to add a view that already has one, and destroyItem removes it again. No pager state is saved or
 * restored.
 */
package com.obtatec.ringtone;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class TagViewAdapter extends PagerAdapter {
    private final List<View> mListViews;

    public TagViewAdapter(List<View> listViews) {
        mListViews = listViews;// 构造方法，参数是我们的页卡，这样比较方便。
    }

    @Override
    public void destroyItem(View viewPager, int index, Object object) {
        ((ViewPager) viewPager).removeView(mListViews.get(index));
    }

    @Override
    public void finishUpdate(View viewPager) {
    }

    @Override
    public int getCount() {
        return mListViews.size();// 返回页卡的数量
    }

    @Override
    public Object instantiateItem(View viewPager, int index) {
        if (mListViews.get(index).getParent() != null)
            ((ViewGroup) mListViews.get(index).getParent()).removeView(mListViews.get(index));
        ((ViewPager) viewPager).addView(mListViews.get(index), 0);

        return mListViews.get(index);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity because instantiateItem returns the very view it adds.
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View viewPager) {

    }

    /**
     * The index must lie within the list; there is no bounds check beyond the List's own.
     */
    public View getItem(int position) {
        return mListViews.get(position);
    }
}
