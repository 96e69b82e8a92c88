/*
 * Robolectric checks of the editor as it opens. With a reference there are nine tab icons, and
 * selecting a tab moves the pager. The preview differs from the bare background in the middle band
 * and the bottom-right corner but not in the top strip, and the menu has four items. Without a
 * reference there are eight tabs and two menu items, and the export name falls back to "QuateZa".
 */
package quateza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import books.Reference;
import model.TextModel;
import quateza.R;

public class EditorTest extends EditorTestBase {
	@Test
	public void opensWithTabsPreviewAndVideoItems() throws Exception
	{
		open();
		TabLayout tabs = activity.findViewById(R.id.tab_layout);
		// background, font, style, alignment, colour, effect, shadow, blur, reference
		assertEquals(9, tabs.getTabCount());
		for(int i = 0; i < tabs.getTabCount(); i++)
			assertNotNull(tabs.getTabAt(i).getIcon());
		tabs.getTabAt(8).select();
		ShadowLooper.idleMainLooper();
		// Selecting tab 8 moves the pager to page 8 once the main looper has run.
		assertEquals(8, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());

		Bitmap preview = preview();
		TextModel model = field("textModel");
		// The background asset is decoded unchanged, so equal widths show that the preview is
		// rendered at the image's full size.
		Bitmap bare = BitmapFactory.decodeStream(activity.getAssets().open(model.getBackgroundImage()));
		assertEquals(bare.getWidth(), preview.getWidth());
		int w = preview.getWidth(), h = preview.getHeight();
		// The passage lies in the middle, the watermark in the bottom right corner.
		assertTrue(differingPixels(Bitmap.createBitmap(preview, 0, h / 3, w, h / 3),
				Bitmap.createBitmap(bare, 0, h / 3, w, h / 3)) > 500);
		// This region is the right quarter and bottom tenth of the image, where the watermark
		// sits. More than 100 sampled pixels must differ there.
		assertTrue(differingPixels(Bitmap.createBitmap(preview, w * 3 / 4, h * 9 / 10, w / 4, h / 10),
				Bitmap.createBitmap(bare, w * 3 / 4, h * 9 / 10, w / 4, h / 10)) > 100);
		// The top twentieth of the image must match the background exactly.
		assertTrue(differingPixels(Bitmap.createBitmap(preview, 0, 0, w, h / 20),
				Bitmap.createBitmap(bare, 0, 0, w, h / 20)) == 0);

		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The four items are the two image items and the two video items added because a reference
		// is present.
		assertEquals(4, menu.size());
		assertNotNull(menu.findItem(QuateZaFragment.ACTION_SAVE_VIDEO));
	}

	@Test
	public void withoutReferenceHasNoReferenceTabNorVideoItems() throws Exception
	{
		open(null, TEXT, null);
		// A Reference built from null gives the plain export name with no passage part.
		assertEquals("QuateZa", editor.getExportFileName(new Reference(null)));
		assertEquals(8, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(2, menu.size());
	}
}
