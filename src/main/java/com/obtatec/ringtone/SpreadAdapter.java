/*
 * Feeds a looping image strip. A non-null view list reports Integer.MAX_VALUE items, and every
 * position is folded into the real range with modulo len, so scrolling appears endless.
 */
package com.obtatec.ringtone;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 专题头部多图循环adapter
 */
public class SpreadAdapter extends BaseAdapter {
    ArrayList<ImageView> views = null;
    int len = 0;

    public SpreadAdapter(ArrayList<ImageView> views, int len) {
        this.views = views;
        this.len = len;
    }

    public void setData(ArrayList<ImageView> views, int len) {
        this.views = views;
        this.len = len;
    }

    @Override
    public int getCount() {
        return (null == views) ? 0 : 0x7fffffff;
    }

    @Override
    public Object getItem(int position) {
        return position < len ? position : (position % len);
    }

    @Override
    public long getItemId(int position) {
        return position < len ? position : (position % len);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With len 3, position 7 maps to 1. A recycled convertView is returned unchanged, so an
        // image is taken from views only when none is passed in.
        int newPos = position < len ? position : (position % len);
        View v = convertView;
        if (null == convertView) {
            v = views.get(newPos);
        }
        return v;
    }
}
