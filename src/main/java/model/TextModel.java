/*
 * A plain holder of settings: setters store values as given with no range checks, and the SizeUnit
 * arguments are ignored, so every size is kept as a percent. TextRenderer reads these values each
 * time it draws. In centred mode it also writes the computed top back through setTextTop, so the
 * model changes as a side effect of drawing. The colour is kept as an int but handed out as a
 * string that TextRenderer parses back.
 */
package model;

/**
 * Settings of the text drawn over the background image. Text size, left and width are percent of
 * the image width, the top is percent of its height; setImageWidth and setImageHeight give the
 * size in pixels that the renderer turns them into.
 */
public class TextModel {
	private TextAlignment alignment = TextAlignment.CENTER;
	/**
	 * With CENTER, TextRenderer ignores the stored top and replaces it on every draw.
	 */
	private AutoPosition autoPosition = AutoPosition.CENTER;
	private TextEffect effect = TextEffect.NONE;
	private ImageSource backgroundSource = ImageSource.ASSETS;
	private String backgroundImage;
	private String font;
	/**
	 * Opaque white by default. TextRenderer draws the glyphs opaque and uses this alpha byte only
	 * to scale the layer opacity.
	 */
	private int textColor = 0xFFFFFFFF;
	private boolean bold;
	private boolean italic;
	private boolean underline;
	private boolean strikeThrough;
	/**
	 * A percent of the image width. At 1080 pixels wide, 10 gives a 108-pixel passage and a
	 * 64.8-pixel reference, which is 0.6 of the passage size.
	 */
	private float textSize = 10;
	/**
	 * Together with the width of 80 this leaves a 10% margin on each side: at 1080 pixels, the
	 * text starts at 108 and wraps at 864.
	 */
	private float textLeft = 10;
	private float textTop = 0;
	private float textWidth = 80;
	private float letterSpacing = 0;
	/**
	 * A percent of the text size, added as extra spacing between passage lines. For example, 50 at
	 * a 108-pixel size adds 54 pixels. The reference gets no extra spacing.
	 */
	private int lineOffset = 0;
	/**
	 * Both values are percents that scale the colour's alpha, the first for the passage layer and
	 * the second for the reference layer. With alpha 255 and a value of 50, integer division gives
	 * 255*50/100 = 127.
	 */
	private int opacity = 100;
	private int transparency = 100;
	/**
	 * Multiplied by the text size to give the stroke width, so 0.05 at 108 pixels gives a
	 * 5.4-pixel outline. Zero or less draws no outline.
	 */
	private float outlineWidth = 0;
	/**
	 * A non-zero value in any of these four fields makes hasImageEffects true.
	 */
	private int shadowOffsetX = 0;
	private int shadowOffsetY = 0;
	private int shadowBlur = 0;
	private int blur = 0;
	/**
	 * Pixel size of the image, zero until set. While the width is zero, the renderer gets a text
	 * size of 0 and draws nothing.
	 */
	private int imageWidth;
	private int imageHeight;

	/**
	 * Copies every field, the pixel image size included. A field added to the class must also be
	 * added here, or copies will keep its default value.
	 */
	public void copyFrom(TextModel m)
	{
		alignment = m.alignment;
		autoPosition = m.autoPosition;
		effect = m.effect;
		backgroundSource = m.backgroundSource;
		backgroundImage = m.backgroundImage;
		font = m.font;
		textColor = m.textColor;
		bold = m.bold;
		italic = m.italic;
		underline = m.underline;
		strikeThrough = m.strikeThrough;
		textSize = m.textSize;
		textLeft = m.textLeft;
		textTop = m.textTop;
		textWidth = m.textWidth;
		letterSpacing = m.letterSpacing;
		lineOffset = m.lineOffset;
		opacity = m.opacity;
		transparency = m.transparency;
		outlineWidth = m.outlineWidth;
		shadowOffsetX = m.shadowOffsetX;
		shadowOffsetY = m.shadowOffsetY;
		shadowBlur = m.shadowBlur;
		blur = m.blur;
		imageWidth = m.imageWidth;
		imageHeight = m.imageHeight;
	}

	/**
	 * True when the background is blurred or has an inner shadow.
	 */
	public boolean hasImageEffects()
	{
		return blur != 0 || shadowOffsetX != 0 || shadowOffsetY != 0 || shadowBlur != 0;
	}

	public boolean hasBackgroundImage()
	{
		// A null name and an empty name both count as no background.
		return backgroundImage != null && !backgroundImage.isEmpty();
	}

	/**
	 * The source and the name are set together, so that a name is never read against another
	 * source.
	 */
	public void setBackgroundImage(ImageSource source, String image)
	{
		backgroundSource = source;
		backgroundImage = image;
	}

	public ImageSource getBackgroundSource() { return backgroundSource; }
	public String getBackgroundImage() { return backgroundImage; }

	/**
	 * The text color as #AARRGGBB.
	 */
	public String getTextColor() { return String.format("#%08X", textColor); }
	/**
	 * Takes a packed ARGB int. %08X prints it as unsigned, so 0x80FF0000 comes back as
	 * "#80FF0000".
	 */
	public void setTextColor(int color) { textColor = color; }

	/**
	 * The unit is ignored and the value is stored as it is.
	 */
	public void setTextSize(SizeUnit unit, float size) { textSize = size; }
	public float getTextSize() { return textSize; }
	/**
	 * TextRenderer calls this in centred mode. A 400-pixel block on a 1920-pixel image gives a top
	 * of 760 pixels, stored as about 39.58.
	 */
	public void setTextTop(SizeUnit unit, float top) { textTop = top; }
	public float getTextTop() { return textTop; }
	public void setLineOffset(SizeUnit unit, int offset) { lineOffset = offset; }
	public int getLineOffset() { return lineOffset; }

	public TextAlignment getAlignment() { return alignment; }
	public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
	public AutoPosition getAutoPosition() { return autoPosition; }
	public void setAutoPosition(AutoPosition autoPosition) { this.autoPosition = autoPosition; }
	public TextEffect getEffect() { return effect; }
	public void setEffect(TextEffect effect) { this.effect = effect; }
	public String getFont() { return font; }
	public void setFont(String font) { this.font = font; }
	public boolean isBold() { return bold; }
	public void setBold(boolean bold) { this.bold = bold; }
	public boolean isItalic() { return italic; }
	public void setItalic(boolean italic) { this.italic = italic; }
	public boolean isUnderline() { return underline; }
	public void setUnderline(boolean underline) { this.underline = underline; }
	public boolean isStrikeThrough() { return strikeThrough; }
	public void setStrikeThrough(boolean strikeThrough) { this.strikeThrough = strikeThrough; }
	public float getTextLeft() { return textLeft; }
	public void setTextLeft(float textLeft) { this.textLeft = textLeft; }
	public float getTextWidth() { return textWidth; }
	public void setTextWidth(float textWidth) { this.textWidth = textWidth; }
	public float getLetterSpacing() { return letterSpacing; }
	public void setLetterSpacing(float letterSpacing) { this.letterSpacing = letterSpacing; }
	public int getOpacity() { return opacity; }
	public void setOpacity(int opacity) { this.opacity = opacity; }
	public int getTransparency() { return transparency; }
	public void setTransparency(int transparency) { this.transparency = transparency; }
	public float getOutlineWidth() { return outlineWidth; }
	public void setOutlineWidth(float outlineWidth) { this.outlineWidth = outlineWidth; }
	public int getShadowOffsetX() { return shadowOffsetX; }
	public void setShadowOffsetX(int shadowOffsetX) { this.shadowOffsetX = shadowOffsetX; }
	public int getShadowOffsetY() { return shadowOffsetY; }
	public void setShadowOffsetY(int shadowOffsetY) { this.shadowOffsetY = shadowOffsetY; }
	public int getShadowBlur() { return shadowBlur; }
	public void setShadowBlur(int shadowBlur) { this.shadowBlur = shadowBlur; }
	public int getBlur() { return blur; }
	public void setBlur(int blur) { this.blur = blur; }
	public int getImageWidth() { return imageWidth; }
	public void setImageWidth(int imageWidth) { this.imageWidth = imageWidth; }
	public int getImageHeight() { return imageHeight; }
	public void setImageHeight(int imageHeight) { this.imageHeight = imageHeight; }
}
