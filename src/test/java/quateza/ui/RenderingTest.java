/*
 * Robolectric checks that the preview reacts to the editor's controls.
 * everyTabsControlsChangeTheImage compares each render with the one before it through the shared
 * field last, so the order of steps matters. Other tests cover dragging the text, the text-size
 * search for a long passage, and blur and inner-shadow settings on a striped background. They also
 * cover the pure rules for parsing colours and placing a mark.
 */
package quateza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import helper.GraphicsUtils;
import model.AutoPosition;
import model.TextModel;
import styles.ImagePosition;
import util.Coordinates;

public class RenderingTest extends EditorTestBase {
	private Bitmap last;

	private static void touch(View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// The event's down time equals its event time. It is recycled after dispatch, which
		// returns it to MotionEvent's pool.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private void slide(String slider, float fraction) throws Exception
	{
		View view = field(slider);
		// Sends a single DOWN event: fraction 0 touches the left edge of the view and fraction 1
		// the right edge.
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * fraction, view.getHeight() / 2f);
	}

	/**
	 * Asserts that the rendered image changed since the last call.
	 */
	private void assertChanged(String control) throws Exception
	{
		Bitmap now = preview();
		// The control name is the failure message, so a failing step names itself. Replacing last
		// makes the next check compare against this render.
		assertTrue(control, differingPixels(last, now) > 0);
		last = now;
	}

	@Test
	public void everyTabsControlsChangeTheImage() throws Exception
	{
		open();
		last = preview();
		this.<View>field("boldButton").performClick();
		assertChanged("bold");
		slide("sizeSlider", 0);
		assertChanged("size");
		slide("spacingSlider", 1);
		assertChanged("letter spacing");
		this.<View>field("alignLeftButton").performClick();
		assertChanged("alignment");
		slide("offsetSlider", 1);
		assertChanged("line offset");
		ImageView square = field("satBrightView");
		touch(square, MotionEvent.ACTION_DOWN, square.getWidth() * 0.9f, square.getHeight() * 0.1f);
		assertChanged("saturation");
		ImageView hue = field("hueView");
		// Laid out again narrower, the slider is drawn at the new width.
		hue.layout(hue.getLeft(), hue.getTop(), hue.getLeft() + hue.getWidth() / 2, hue.getBottom());
		touch(hue, MotionEvent.ACTION_DOWN, hue.getWidth() / 2f, hue.getHeight() / 2f);
		// The hue drawable must be rebuilt at the new width.
		assertEquals(hue.getWidth(), ((BitmapDrawable) hue.getDrawable()).getBitmap().getWidth());
		assertChanged("hue");
		slide("opacitySlider", 0);
		assertChanged("opacity");
		this.<View>field("glowButton").performClick();
		assertChanged("glow");
		slide("outlineSlider", 1);
		assertChanged("outline");
		this.<View>field("underlineButton").performClick();
		assertChanged("underline");
		slide("transparencySlider", 0);
		assertChanged("reference transparency");
		TextModel model = field("textModel");
		// The row clicked depends on the current font, so the click selects a change.
		click("fontAdapter", model.getFont().equals("DejaVu Sans") ? 1 : 0);
		assertChanged("font");
		// Row 0 is the gallery tile, so rows 1 and 2 are backgrounds. The choice depends on the
		// current image so that the background really changes.
		click("backgroundAdapter", model.getBackgroundImage().endsWith("bg-blue.jpg") ? 2 : 1);
		assertChanged("background");
	}

	@Test
	public void dragMovesTheTextAndEndsAutoPosition() throws Exception
	{
		open();
		Bitmap before = preview();
		TextModel model = field("textModel");
		float top = model.getTextTop();
		View view = field("previewView");
		// A 60-pixel downward drag in view coordinates, followed by UP.
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 100, 130);
		touch(view, MotionEvent.ACTION_MOVE, 100, 160);
		touch(view, MotionEvent.ACTION_UP, 100, 160);
		assertEquals(AutoPosition.NONE, model.getAutoPosition());
		// Auto positioning must switch off, and the model's text top must rise by more than 0 but
		// less than 20.
		assertTrue(model.getTextTop() > top && model.getTextTop() < top + 20);
		assertTrue(differingPixels(before, preview()) > 0);
	}

	@Test
	public void sizeSearchKeepsLongTextInsideTheImage() throws Exception
	{
		open("C01.JHN.3.16", TEXT + " " + TEXT, "John 3:16");
		Bitmap image = preview();
		int height = field("renderHeight");
		// The fitted text must fill more than half but at most 0.8 of the image height. It must
		// also have shrunk below maxTextSize.
		assertTrue(height > image.getHeight() / 2 && height <= image.getHeight() * 0.8);
		assertTrue((Float) field("maxTextSize") > ((TextModel) field("textModel")).getTextSize());
	}

	@Test
	public void blurAndInnerShadowChangeTheBackgroundOnlyWhenSet() throws Exception
	{
		// With empty text and no reference, the render is mostly the background, so background
		// effects show clearly.
		open(null, "", null);
		// A striped picture, so that blurring shows.
		Bitmap stripes = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for(int x = 0; x < 200; x++)
			for(int y = 0; y < 200; y++)
				stripes.setPixel(x, y, x % 20 < 10 ? Color.BLACK : Color.YELLOW);
		File file = new File(activity.getCacheDir(), "stripes.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			stripes.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		editor.onStorageImageSelected(file.getPath());
		Bitmap plain = preview();
		slide("blurSlider", 1);
		Bitmap blurred = preview();
		assertTrue(differingPixels(plain, blurred) > 1000);
		slide("blurSlider", 0);
		last = preview();
		// A blur of 0 must give back exactly the unblurred render.
		assertEquals(0, differingPixels(plain, last));
		slide("shadowOffsetXSlider", 0.75f);
		assertChanged("shadow x");
		slide("shadowOffsetYSlider", 0);
		assertChanged("shadow y");
		slide("shadowBlurSlider", 1);
		assertChanged("shadow blur");
		// With all three values zero, applyEffects must return pixels identical to its input.
		assertEquals(0, differingPixels(stripes, GraphicsUtils.applyEffects(stripes, 0, 0, 0)));
	}

	@Test
	public void rulesTheRenderingRestsOn()
	{
		// An unparsable colour string gives the fallback colour.
		assertEquals(Color.RED, GraphicsUtils.parseColor("not a colour", Color.RED));
		assertEquals(Color.BLUE, GraphicsUtils.parseColor("#0000FF", Color.RED));
		Coordinates corner = ImagePosition.getOrigin(ImagePosition.fromString("bottom-right"),
				1000, 800, 200, 50, 20);
		// Bottom-right is column 2 and row 2. x = 20 + (1000 − 200 − 40) × 2 / 2 = 780 and y = 20
		// + (800 − 50 − 40) × 2 / 2 = 730.
		assertEquals(780, corner.getX());
		assertEquals(730, corner.getY());
		Coordinates top = ImagePosition.getOrigin(ImagePosition.fromString("TOP_LEFT"), 1000, 800, 200, 50, 20);
		// fromString also accepts the underscore form. Column 0 and row 0 leave only the 20 px
		// margin.
		assertEquals(20, top.getX());
		assertEquals(20, top.getY());
	}
}
