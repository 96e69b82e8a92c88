/*
 * Feeds a ViewPager from a list of tab pages whose views already exist. A view is added when its
 * page is needed and removed when dropped, so the same view object is reused.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * A pager adapter showing the views of a fixed list of tab pages.
 */
public class TabPagerAdapter extends PagerAdapter {
	private final List<TabPage> pages;

	public TabPagerAdapter(List<TabPage> pages)
	{
		this.pages = pages;
	}

	@Override
	public int getCount()
	{
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the view itself as the page key, so identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View view = pages.get(position).getView();
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View)object);
	}
}
