/*
 * Shows a fixed list of prebuilt views as ViewPager pages. Each page's key object is the view
 * itself, added to the pager on instantiate and removed on destroy, so isViewFromObject can
 * compare by identity.
 */
package com.mivelix.anbao.adapters;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * 分页适配器
 */
public class ChatToolsPagerAdapter extends PagerAdapter {

	private List<View> views;

	@Override
	public int getCount() {
		return views.size();
	}
	
	public ChatToolsPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager)container).addView(views.get(position));
		return views.get(position);
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView(views.get(position));
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The title is the view's own toString text, not a label.
		return views.get(position).toString();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
