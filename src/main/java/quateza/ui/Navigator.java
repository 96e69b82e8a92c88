package quateza.ui;

import androidx.fragment.app.FragmentActivity;

/**
 * Moves back from the screen shown: pops the back stack, or closes the activity.
 */
public class Navigator {
	private final FragmentActivity activity;

	public Navigator(FragmentActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Pops one entry while the back stack has any; with an empty stack the activity finishes.
	 */
	public void back()
	{
		if(activity.getSupportFragmentManager().getBackStackEntryCount() > 0)
			activity.getSupportFragmentManager().popBackStack();
		else
			activity.finish();
	}
}
