package helper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import model.AutoPosition;
import model.SizeUnit;
import model.TextEffect;
import model.TextModel;
import util.StringUtils;

/**
 * Draws the passage and its reference over the image as a TextModel sets them, and measures the
 * height of that text block.
 */
public class TextRenderer {
	/**
	 * The reference is drawn at 60% of the passage's text size.
	 */
	private static final float REFERENCE_SCALE = 0.6f;

	/**
	 * Draws the text block and returns its height in pixels.
	 */
	public int draw(Canvas canvas, TextModel model, FontInfo font, String text, String refText)
	{
		StaticLayout[] layouts = createLayouts(model, font, text, refText);
		int height = getHeight(layouts);
		int color = GraphicsUtils.parseColor(model.getTextColor(), Color.WHITE);
		// The outline and the glow contrast with the text: black for light text, white for dark.
		int contrast = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114
				> 128000 ? Color.BLACK : Color.WHITE;
		// Percent of the image height: 25 on a 1920-pixel image gives 480.
		float top = model.getTextTop() * model.getImageHeight() / 100;
		if(model.getAutoPosition() == AutoPosition.CENTER)
		{
			// The centred top is kept in the model, so that a drag starts from where the text is.
			top = (model.getImageHeight() - height) / 2f;
			// Stored as percent, the unit textTop is read in above.
			model.setTextTop(SizeUnit.PERCENT, top * 100 / model.getImageHeight());
		}
		canvas.save();
		canvas.translate(model.getTextLeft() * model.getImageWidth() / 100, top);
		for(int i = 0; i < layouts.length; i++)
		{
			// The text and what is under it are drawn opaque on a layer that takes the opacity.
			canvas.saveLayerAlpha(null, Color.alpha(color) *
					(i == 0 ? model.getOpacity() : model.getTransparency()) / 100);
			// OR with 0xFF000000 sets alpha to 255. The passage's layer uses opacity and the
			// reference's uses transparency; alpha 255 at 40 gives 102.
			drawLayout(canvas, layouts[i], model, color | 0xFF000000, contrast);
			canvas.restore();
			// Moves down by the passage's height, so the reference starts right under it.
			canvas.translate(0, layouts[i].getHeight());
		}
		canvas.restore();
		return height;
	}

	/**
	 * The height in pixels that draw would give, drawing nothing.
	 */
	public int measureHeight(TextModel model, FontInfo font, String text, String refText)
	{
		return getHeight(createLayouts(model, font, text, refText));
	}

	/**
	 * The passage and, when there is one, the reference under it; none when the size is not
	 * positive.
	 */
	private StaticLayout[] createLayouts(TextModel model, FontInfo font, String text, String refText)
	{
		// Percent of the image width: 10 on 1080 pixels gives 108.
		float size = model.getTextSize() * model.getImageWidth() / 100;
		// While the image width is 0 this is 0: nothing is laid out and the height is 0.
		if(size <= 0)
			return new StaticLayout[0];
		// Kept at 1 pixel or more, even when the width percent is 0.
		int width = Math.max(1, (int)(model.getTextWidth() * model.getImageWidth() / 100));
		Layout.Alignment alignment;
		switch(model.getAlignment())
		{
			case LEFT:
				alignment = Layout.Alignment.ALIGN_NORMAL;
				break;
			case RIGHT:
				alignment = Layout.Alignment.ALIGN_OPPOSITE;
				break;
			default:
				alignment = Layout.Alignment.ALIGN_CENTER;
				break;
		}
		int style = (model.isBold() ? Typeface.BOLD : 0) | (model.isItalic() ? Typeface.ITALIC : 0);
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.create(font.getTypeface(), style));
		paint.setTextSize(size);
		paint.setLetterSpacing(model.getLetterSpacing());
		// Extra space per line is lineOffset percent of the size: 20 at 108 pixels adds 21.6.
		StaticLayout passage = new StaticLayout(text, paint, width, alignment, 1f,
				model.getLineOffset() * size / 100, false);
		if(StringUtils.isEmpty(refText))
			return new StaticLayout[] {passage};
		// The copy keeps typeface, style and letter spacing. Underline and strike-through apply
		// only to the reference.
		TextPaint refPaint = new TextPaint(paint);
		refPaint.setTextSize(size * REFERENCE_SCALE);
		refPaint.setUnderlineText(model.isUnderline());
		refPaint.setStrikeThruText(model.isStrikeThrough());
		return new StaticLayout[] {passage,
				new StaticLayout(refText, refPaint, width, alignment, 1f, 0, false)};
	}

	private static int getHeight(StaticLayout[] layouts)
	{
		int height = 0;
		for(StaticLayout layout : layouts)
			height += layout.getHeight();
		return height;
	}

	/**
	 * Draws the shadow or glow and the outline under the text, then the text.
	 */
	private void drawLayout(Canvas canvas, StaticLayout layout, TextModel model, int color,
			int contrast)
	{
		// This is the layout's own paint, so the shadow and style set here stay on it. Layouts are
		// made afresh on each call.
		TextPaint paint = layout.getPaint();
		float size = paint.getTextSize();
		if(model.getEffect() == TextEffect.SHADOW)
			paint.setShadowLayer(size * 0.08f, size * 0.06f, size * 0.06f, 0xAA000000);
		else if(model.getEffect() == TextEffect.GLOW)
			paint.setShadowLayer(size * 0.25f, 0, 0, contrast);
		if(model.getOutlineWidth() > 0)
		{
			// The outline is a stroke in the contrast colour, drawn under the fill. The shadow is
			// cleared after it, so only the outline casts one.
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// Outline width is a fraction of the text size: 0.1 at 108 pixels gives a 10.8-pixel
			// stroke.
			paint.setStrokeWidth(model.getOutlineWidth() * size);
			paint.setColor(contrast);
			layout.draw(canvas);
			paint.clearShadowLayer();
			paint.setStyle(Paint.Style.FILL);
		}
		paint.setColor(color);
		layout.draw(canvas);
	}
}
