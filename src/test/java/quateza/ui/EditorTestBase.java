/*
 * A Robolectric base that starts MainActivity with the same Intent extras the app is launched
 * with. It then reads the editor's private fields through reflection and finds its lists in the
 * view tree. preview waits for rendering to stop by running the main looper, and differingPixels
 * compares images on a two-pixel grid. The subclasses' pixel-count thresholds are in those sampled
 * pixels.
 */
package quateza.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import quateza.R;

/**
 * Opens MainActivity with a passage, as the app is started, and reads what the editor shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
abstract class EditorTestBase {
	/**
	 * The passage that open() shows by default.
	 */
	static final String TEXT = "For God so loved the world that he gave his one and only Son";
	MainActivity activity;
	QuateZaFragment editor;

	void open(String reference, String text, String refText)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("reference", reference).putExtra("text", text).putExtra("ref-text", refText);
		// setup drives the activity through creation to resumed. Idling the looper then runs any
		// posted work before the fragment is read.
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		editor = (QuateZaFragment) activity.getSupportFragmentManager().findFragmentByTag("editor");
	}

	void open()
	{
		// The default reference id and label. ImageExportTest expects the saved name
		// "QuateZa-JHN-3-16.jpg" to be derived from this id.
		open("C01.JHN.3.16", TEXT, "John 3:16");
	}

	/**
	 * A copy of the rendered image, once no render is running.
	 */
	Bitmap preview() throws Exception
	{
		// Polls the fragment's private isRendering flag. The copy keeps the returned bitmap fixed
		// while later renders change the view.
		waitUntil(() -> !(Boolean) field("isRendering"));
		ImageView view = activity.findViewById(R.id.image_preview);
		return ((BitmapDrawable) view.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
	}

	@SuppressWarnings("unchecked")
	<T> T field(String name) throws Exception
	{
		// The name must match a field declared in QuateZaFragment itself, or getDeclaredField
		// throws NoSuchFieldException.
		Field f = QuateZaFragment.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(editor);
	}

	/**
	 * Clicks the item at that position of the list that the fragment's adapter field feeds.
	 */
	void click(String adapter, int position) throws Exception
	{
		RecyclerView.Adapter<?> a = field(adapter);
		RecyclerView recycler = find(activity.getWindow().getDecorView(), a);
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
		// position must be on screen.
		recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	static RecyclerView find(View view, Object adapter)
	{
		// A depth-first search that matches by adapter identity, not equality.
		if(view instanceof RecyclerView && ((RecyclerView) view).getAdapter() == adapter)
			return (RecyclerView) view;
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			RecyclerView found = find(((ViewGroup) view).getChildAt(i), adapter);
			if(found != null)
				return found;
		}
		return null;
	}

	interface Condition {
		boolean met() throws Exception;
	}

	/**
	 * Runs the UI thread's work until the condition holds, for at most 60 s.
	 */
	static void waitUntil(Condition condition) throws Exception
	{
		// A 60 s deadline is checked before each pass. The 20 ms sleep gives background rendering
		// time to finish between looper runs.
		long end = System.currentTimeMillis() + 60000;
		while(!condition.met())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	static int differingPixels(Bitmap a, Bitmap b)
	{
		int count = 0;
		// Only every second row and column is sampled, which is a quarter of the pixels. A 100×100
		// image therefore checks 2,500 points. b must be at least as large as a.
		for(int y = 0; y < a.getHeight(); y += 2)
		{
			for(int x = 0; x < a.getWidth(); x += 2)
			{
				if(a.getPixel(x, y) != b.getPixel(x, y))
					count++;
			}
		}
		return count;
	}
}
