package adapters;

import android.view.View;

/**
 * One page of a tabbed pager: its view and the icon of its tab.
 */
public class TabPage {
	private final View view;
	/**
	 * The icon's resource id, 0 until setIcon is called.
	 */
	private int icon;

	public TabPage(View view)
	{
		this.view = view;
	}

	public void setIcon(int resId)
	{
		icon = resId;
	}

	public int getIcon()
	{
		return icon;
	}

	public View getView()
	{
		return view;
	}
}
