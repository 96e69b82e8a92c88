/*
 * Lets the user lay a text passage and its reference over a background picture, style it through a
 * row of tabs, and export the result as a JPEG or as an MP4 video with the chapter audio. Every
 * control writes into one TextModel and then calls updatePreview, which loads and optionally blurs
 * the background before drawFinalImage layers effects, watermark and text into baseBitmap for the
 * preview. The isRendering flag allows one render at a time. previousModel remembers the last
 * drawn settings so costly bitmaps are rebuilt only on change. A video export runs: permissions,
 * progress dialog, audio check via ExportListener, optional download via AudioDownloadTask, audio
 * conversion, video creation, then gallery save or share.
 */
package quateza.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import adapters.ImageGridAdapter;
import adapters.TabPage;
import adapters.TabPagerAdapter;
import books.AudioSources;
import books.Book;
import books.BookCollection;
import books.ChapterAudio;
import books.Reference;
import callbacks.ImageSaveListener;
import common.DeviceUtils;
import common.PermissionHelper;
import dialogs.AppDialog;
import dialogs.DialogInfo;
import dialogs.DialogListener;
import dialogs.Downloads;
import download.AudioDownloadManager;
import download.Download;
import helper.FileHelper;
import helper.FontInfo;
import helper.GraphicsUtils;
import helper.MediaProcessor;
import imaging.BlurTransform;
import listeners.OnSelectedTextListener;
import model.AppProperties;
import model.AutoPosition;
import model.DialogButton;
import model.DownloadItem;
import model.ImageItem;
import model.ImageList;
import model.ImageSource;
import model.MediaFileType;
import model.ProgressStyle;
import model.SizeUnit;
import model.TextAlignment;
import model.TextEffect;
import model.TextModel;
import progress.DownloadProgressHandler;
import requests.AudioRequest;
import styles.FontList;
import styles.ImagePosition;
import quateza.R;
import util.Coordinates;
import util.DownloadInfo;
import util.FileUtils;
import util.StringUtils;
import views.FontListAdapter;
import views.ShareHelper;
import views.SimpleSeekBar;

import org.sil.app.android.common.components.CustomViewPager;

public class QuateZaFragment extends BaseFragment {

	// Properties
	private static final String ARG_REF_TEXT = "ref-text";
	private static final String ARG_TEXT = "text";
	private static final String ARG_REFERENCE = "reference";

	// Export modes
	private static final int MODE_SAVE = 1;
	/**
	 * These two values travel as the action argument through exportImage, exportVideo, saveVideo
	 * and showSaveProgress; each compares only against MODE_SHARE, so any other value is handled
	 * as a save.
	 */
	private static final int MODE_SHARE = 2;

	// Menu actions
	static final int ACTION_SHARE_IMAGE = 200;
	/**
	 * Menu action codes are dispatched by onMenuAction to the matching share or save method; they
	 * are separate from the MODE values that the export methods receive.
	 */
	static final int ACTION_SHARE_VIDEO = 201;
	static final int ACTION_SAVE_IMAGE = 202;
	static final int ACTION_SAVE_VIDEO = 203;

	// Permission and activity request codes
	static final int REQUEST_SAVE_IMAGE_PERMISSION = 204;
	/**
	 * Each permission check receives one of these request codes; the share or save variant is
	 * chosen from the export mode, so the pending request tells which kind of export asked for
	 * access.
	 */
	static final int REQUEST_SHARE_IMAGE_PERMISSION = 205;
	static final int REQUEST_SHARE_VIDEO_PERMISSION = 206;
	static final int REQUEST_SAVE_VIDEO_PERMISSION = 209;
	static final int REQUEST_PICK_IMAGE_PERMISSION = 210;
	/**
	 * Passed to startActivityForResult on the hosting activity when the gallery picker is launched
	 * from pickImageFromGallery.
	 */
	static final int REQUEST_PICK_IMAGE = 2000;

	private String text;
	private String refText;
	private FontInfo fontProvider;

	// Images
	private Bitmap backgroundBitmap; // background image
	/**
	 * Rendering chain: backgroundBitmap is the decoded source, blurredBitmap is its Glide-blurred
	 * copy, effectBitmap is the output of applyEffects, and baseBitmap is the reused canvas that
	 * every layer is drawn into and that the preview and both exports read.
	 */
	private Bitmap blurredBitmap; // blurred background image
	private Bitmap effectBitmap; // background image with effects applied
	private Bitmap baseBitmap; // final image to draw
	private Bitmap watermarkBitmap;
	/**
	 * Caches for the color tab: hueBitmap is a 361x1 strip built once, and the picker bitmaps are
	 * redrawn in place and are recreated only when the view size changes.
	 */
	private Bitmap hueBitmap;
	private Bitmap huePickerBitmap;
	private Bitmap satBrightBitmap;
	private Bitmap gradientBitmap;

	// User interface
	private OnSelectedTextListener listener = null; // Listener for editing the text
	private View rootView; // root behind UI elements
	private ImageView previewView; // shows the rendered image
	private ImageButton alignLeftButton;
	private ImageButton alignCenterButton;
	private ImageButton alignRightButton;
	private ImageButton boldButton;
	private ImageButton italicButton;
	private ImageButton noneButton;
	private ImageButton shadowButton;
	private ImageButton glowButton;
	private ImageButton underlineButton;
	private ImageButton strikeButton;
	private ImageView satBrightView;
	private ImageView hueView;
	private SimpleSeekBar transparencySlider;
	private SimpleSeekBar outlineSlider;
	private ImageGridAdapter backgroundAdapter;
	private FontListAdapter fontAdapter;
	private TextModel textModel;
	/**
	 * Snapshot of the settings at the last finished draw; setting it to null forces the blur and
	 * the image effects to be computed again on the next render.
	 */
	private TextModel previousModel;
	/**
	 * When true, the next draw refits the text size to the image and recenters the text; it is
	 * cleared after every draw.
	 */
	private boolean needsRedraw=true;
	private SimpleSeekBar sizeSlider;
	private SimpleSeekBar opacitySlider;
	private SimpleSeekBar offsetSlider;
	private SimpleSeekBar shadowOffsetXSlider;
	private SimpleSeekBar shadowOffsetYSlider;
	private SimpleSeekBar shadowBlurSlider;
	private SimpleSeekBar blurSlider;
	private SimpleSeekBar spacingSlider;
	private SimpleSeekBar indentSlider;
	private GestureDetectorCompat gestureDetector;
	private ScaleGestureDetector scaleDetector;
	/**
	 * Upper bound of the size slider's range, replaced by the autofit in drawFinalImage; the
	 * initial value applies only until the first fit.
	 */
	private float maxTextSize=13;
	/**
	 * Pixel height returned by the last text draw; onScroll uses it to stop the text block from
	 * being dragged past the bottom edge.
	 */
	private int renderHeight;
	/**
	 * Hue in degrees, 0 to 360, chosen on the hue strip; it is kept here because converting a gray
	 * or black text color back to HSV loses the hue.
	 */
	private int hue = 0;
	/**
	 * Last saturation picked in the gradient box; getCurrentHsv falls back to it when the color's
	 * brightness is zero, because HSV then reports a saturation of zero.
	 */
	private float saturation = 0;
	/**
	 * True while a pinch is in progress, so onScroll does not move the text during a scale
	 * gesture.
	 */
	private boolean isScaling = false;
	/**
	 * Set by updatePreview and cleared at the end of drawFinalImage; while it is set, further
	 * preview requests are dropped.
	 */
	private boolean isRendering = false;
	/**
	 * Export mode remembered by exportVideo, so onDownloadResult can resume the same save or share
	 * after an audio download.
	 */
	private int pendingSaveType;
	private Book book;
	private BookCollection bookCollection;
	private Reference reference;
	private AudioDownloadTask audioTask;

	/**
	 * Builds the left, center and right alignment buttons. Each one sets the alignment, retints
	 * the buttons so only the active one is highlighted, and re-renders the preview.
	 */
	private void addAlignmentButtons(LinearLayout parent) {
		// Add a new line with several elements within it
		LinearLayout line = new LinearLayout(getActivity());
		line.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER);
		// The row is forced left-to-right, so under right-to-left locales the left button still
		// sits on the left.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			line.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}

		// Text alignment
		line.addView(alignLeftButton = createIconButton(R.drawable.ic_align_left));
		line.addView(alignCenterButton = createIconButton(R.drawable.ic_align_center));
		line.addView(alignRightButton = createIconButton(R.drawable.ic_align_right));

		alignLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTextModel().setAlignment(TextAlignment.LEFT);
				refreshStyleButtons();
				updatePreview();
			}
		});
		alignCenterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTextModel().setAlignment(TextAlignment.CENTER);
				refreshStyleButtons();
				updatePreview();
			}
		});
		alignRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTextModel().setAlignment(TextAlignment.RIGHT);
				refreshStyleButtons();
				updatePreview();
			}
		});

		// Add line to parent
		parent.addView(line);
	}

	/**
	 * Underline and strike-through toggles; this row is only placed in the reference tab, so both
	 * buttons stay null when there is no reference text.
	 */
	private void addDecorationButtons(LinearLayout parent) {
		LinearLayout line = new LinearLayout(getActivity());
		line.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER);
		line.addView(underlineButton = createIconButton(R.drawable.ic_bold));
		line.addView(strikeButton = createIconButton(R.drawable.ic_italic));

		underlineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTextModel().setUnderline(!getTextModel().isUnderline());
				refreshStyleButtons();
				updatePreview();
			}
		});
		strikeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTextModel().setStrikeThrough(!getTextModel().isStrikeThrough());
				refreshStyleButtons();
				updatePreview();
			}
		});

		parent.addView(line);
	}

	/**
	 * The three effect buttons are mutually exclusive because the model holds a single TextEffect;
	 * refreshStyleButtons highlights whichever one is current.
	 */
	private void addEffectButtons(LinearLayout parent) {
		LinearLayout line = new LinearLayout(getActivity());
		line.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER);
		line.addView(noneButton = createIconButton(R.drawable.ic_effect_none));
		line.addView(shadowButton = createIconButton(R.drawable.ic_effect_shadow));
		line.addView(glowButton = createIconButton(R.drawable.ic_effect_glow));

		noneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTextModel().setEffect(TextEffect.NONE);
				refreshStyleButtons();
				updatePreview();
			}
		});
		shadowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTextModel().setEffect(TextEffect.SHADOW);
				refreshStyleButtons();
				updatePreview();
			}
		});
		glowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTextModel().setEffect(TextEffect.GLOW);
				refreshStyleButtons();
				updatePreview();
			}
		});

		parent.addView(line);
	}

	/**
	 * Bold and italic toggle independently; each click flips the model flag and redraws.
	 */
	private void addStyleButtons(LinearLayout parent) {
		LinearLayout line = new LinearLayout(getActivity());
		line.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER);
		line.addView(boldButton = createIconButton(R.drawable.ic_bold));
		line.addView(italicButton = createIconButton(R.drawable.ic_italic));

		boldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTextModel().setBold(!getTextModel().isBold());
				refreshStyleButtons();
				updatePreview();
			}
		});
		italicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTextModel().setItalic(!getTextModel().isItalic());
				refreshStyleButtons();
				updatePreview();
			}
		});

		parent.addView(line);
	}

	/**
	 * Adds a row with an icon and a slider to the parent.
	 * @param parent a layout to add the row to
	 * @return the newly added slider
	 */
	private SimpleSeekBar createSliderRow(ViewGroup parent, int imageResource) {
		// Uses an 18dp left inset and a 6dp top inset as the default padding for a slider row.
		return createSliderRow(parent, imageResource,
				dpToPx(18), dpToPx(6));
	}

	/**
	 * Looks up the current book's chapter audio among the available sources and starts the
	 * download for it; when no audio is found, nothing happens and the export simply stops. The
	 * Download from ExportListener is used as the progress handler, which lets AudioDownloadTask
	 * reach its item and completion listener.
	 */
	private void startAudioTask(Download progressHandler)
	{
		AudioSources sources = getAudioSources();
		ChapterAudio audio = findAudio(book, sources);
		if(audio != null)
		{
			AudioRequest request = new AudioRequest(bookCollection, book,
					audio.getFileName(), audio.getSource());
			downloadAudioFile(request, true, (DownloadProgressHandler) progressHandler);
		}
	}

	/**
	 * Adds a row with an icon and a slider to the parent.
	 * @param parent a layout to add the row to
	 * @param imageResource a resource ID for a display image
	 * @param paddingLeft left padding in pixels
	 * @param paddingTop top padding in pixels
	 * @return the newly added slider
	 */
	private SimpleSeekBar createSliderRow(ViewGroup parent, int imageResource,
								  int paddingLeft, int paddingTop) {
		// Add a new line with several elements within it
		LinearLayout line = new LinearLayout(getActivity());
		line.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The right inset is fixed at 18dp, whatever left and top padding the caller asks for.
		line.setPadding(paddingLeft, paddingTop, dpToPx(18), 0);
		line.setOrientation(LinearLayout.HORIZONTAL);

		ImageView icon = new ImageView(getActivity());
		icon.setLayoutParams(new LinearLayout.LayoutParams(
				dpToPx(36), LinearLayout.LayoutParams.MATCH_PARENT));
		icon.setPadding(dpToPx(6), 0, dpToPx(6), 0);
		icon.setImageResource(imageResource);
		icon.setColorFilter(getTextColorDefault());
		line.addView(icon);

		SimpleSeekBar slider = new SimpleSeekBar(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT);
		// A zero width with weight 1 lets the slider take all the width the 36dp icon leaves.
		lp.weight = 1;
		lp.setMargins(0,0,0,0);
		slider.setLayoutParams(lp);
		slider.setPadding(dpToPx(4), dpToPx(8), 0, dpToPx(8));
		slider.setBarColor(getSliderBarColor());
		slider.setProgressColor(getSliderProgressColor());
		// Every slider shares this handler; applySliderChange works out which model value to set
		// by comparing the slider instance against the fields.
		slider.setOnSeekBarChangeListener(new SimpleSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SimpleSeekBar seekBar, int progress) {
				applySliderChange(seekBar, progress);
				updatePreview();
			}
		});
		line.addView(slider);

		parent.addView(line);
		return slider;
	}

	/**
	 * Creates a tab layout with vertical orientation.
	 */
	private LinearLayout createTabLayout() {
		// Every tab page uses a vertical layout with 10dp of top padding.
		return createVerticalLayout(10);
	}

	private ImageButton createIconButton(int imageResource) {
		ImageButton button = new ImageButton(getActivity());
		button.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		button.setImageResource(imageResource);
		return button;
	}

	private LinearLayout createVerticalLayout(int paddingTop) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setPadding(0, dpToPx(paddingTop), 0, 0);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	/**
	 * Stores the reference as its string form in the arguments; onCreateView parses it back into a
	 * Reference and uses it to find the collection and book.
	 */
	public static QuateZaFragment newInstance(Reference ref,
												  String text, String refText)
	{
		QuateZaFragment fragment = new QuateZaFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TEXT, text);
		args.putString(ARG_REF_TEXT, refText);
		if(ref != null)
			args.putString(ARG_REFERENCE, ref.toReferenceString());
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The hosting activity must implement OnSelectedTextListener, which editText calls on double
	 * tap. A mismatched activity throws, and a context that is not an Activity leaves listener
	 * null.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			Activity a = (Activity) context;
			try {
				listener = (OnSelectedTextListener) a;
			} catch (final ClassCastException e) {
				throw new ClassCastException(a + " must implement " +
						"OnSelectedTextListener");
			}
		}
	}

	/**
	 * Text positions in the model are stored as percentages of the rendered bitmap. For example, x
	 * = 540 on a 1080-wide baseBitmap gives 50. All four converters need baseBitmap to exist.
	 */
	public float pixelToPercentX(int x) {
		return (float)(x * 100.0 / baseBitmap.getWidth());
	}

	public float pixelToPercentY(int y) {
		return (float)(y * 100.0 / baseBitmap.getHeight());
	}

	/**
	 * The result is truncated: 33.3 percent of a 1080-pixel height gives 359.
	 */
	public int percentToPixelY(float y) {
		return (int)(y * baseBitmap.getHeight() / 100);
	}

	private int percentToPixelX(float x) {
		return (int)(x * baseBitmap.getWidth() / 100);
	}

	/**
	 * Draws a watermark
	 * @param canvas the bitmap to draw the watermark on.
	 */
	private void drawWatermark(Canvas canvas)
	{
		// The watermark is the first configured watermark image. It is loaded once, cached in
		// watermarkBitmap, and drawn only when one exists.
		String watermark = getWatermarkFile();
		if(StringUtils.isNotEmpty(watermark))
		{
			if(watermarkBitmap == null)
			{
				watermarkBitmap = GraphicsUtils.loadAssetBitmap(getAssetContext(), watermark);
			}
			AppProperties props = getProperties();
			int margin = props.getInt("text-on-image-watermark-margin");
			int maxWidth = props.getInt("text-on-image-watermark-width");
			ImagePosition pos = ImagePosition.fromString(
					props.getString("text-on-image-watermark-position"));
			// The configured width is a percentage of the image width, and the height keeps the
			// watermark's aspect ratio. For example, 20 percent of 1080 gives 216, and a 400x100
			// watermark then gets a height of 54.
			maxWidth = baseBitmap.getWidth() * maxWidth / 100;
			int maxHeight =
					(int)((double)watermarkBitmap.getHeight() / watermarkBitmap.getWidth() * maxWidth);
			// The origin comes from the configured corner or edge, inset by the margin, for a box
			// of the computed size.
			Coordinates newPos = ImagePosition.getOrigin(pos, baseBitmap.getWidth(),
					baseBitmap.getHeight(), maxWidth, maxHeight, margin);
			Rect destRect = new Rect();
			destRect.set(newPos.getX(), newPos.getY(), newPos.getX() + maxWidth,
					newPos.getY() + maxHeight);
			canvas.drawBitmap(watermarkBitmap, null, destRect, null);
		}
	}

	/**
	 * Draws the background, the watermark and the text onto the final image.
	 */
	private void drawFinalImage(Bitmap background)
	{
		// Only runs while a render started by updatePreview is in flight; both the direct path and
		// the Glide blur callbacks arrive here.
		if(!isRendering)
			return;
		TextModel tm = getTextModel();

		// Apply the image effects on a separate bitmap.
		Bitmap src;
		// The effect bitmap is rebuilt only when blur or a shadow value differs from the last
		// drawn settings, or when nothing has been drawn yet; otherwise the cached effectBitmap is
		// reused.
		if(getTextModel().hasImageEffects())
		{
			if(previousModel == null || tm.getBlur() != previousModel.getBlur() ||
					tm.getShadowOffsetX() != previousModel.getShadowOffsetX() ||
					tm.getShadowOffsetY() != previousModel.getShadowOffsetY() ||
					tm.getShadowBlur() != previousModel.getShadowBlur())
			{
				recycleEffectBitmap();
				effectBitmap = GraphicsUtils.applyEffects(
						background, tm.getShadowOffsetY(), tm.getShadowOffsetX(), tm.getShadowBlur());
			}
			src = effectBitmap;
		}
		else
		{
			src = backgroundBitmap;
		}

		// Create the shared bitmap if it not already available.
		if(baseBitmap == null)
		{
			// Some bitmaps report no config, so ARGB_8888 is used in that case.
			Bitmap.Config config = src.getConfig();
			if (config == null) {
				config = Bitmap.Config.ARGB_8888;
			}

			// If memory runs out, a half-size RGB_565 canvas is used instead; a 1080x1080 source
			// then renders at 540x540 and is scaled down in the else branch below.
			try {
				baseBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), config);
			} catch (OutOfMemoryError ex) {
				baseBitmap = Bitmap.createBitmap(src.getWidth() / 2, src.getHeight() / 2, Bitmap.Config.RGB_565);
			}
		}

		// Perform the actual drawing.
		Canvas canvas = new Canvas(baseBitmap);
		// When the widths match, the source is copied one to one; otherwise it is stretched into
		// the canvas rectangle.
		if(src.getWidth() == baseBitmap.getWidth())
			canvas.drawBitmap(src, 0, 0, null);
		else {
			Rect destRect = new Rect();
			destRect.set(0,0, baseBitmap.getWidth()-1, baseBitmap.getHeight()-1);
			canvas.drawBitmap(src, null, destRect, null);
		}

		int h = baseBitmap.getHeight();

		// Add the watermark if there is one
		drawWatermark(canvas);

		// Determine scale of overlaid text
		if(StringUtils.isNotEmpty(this.text))
		{
			// Autofit: the text size first drops in 0.5 steps until the measured text covers at
			// most 80 percent of the height. It then grows in steps of 2 until it covers at least
			// 90 percent, and that size becomes the slider maximum. For example, a block at 85
			// percent shrinks first; the size found at 90 percent or above is saved, and the
			// shrunken size is restored.
			if(needsRedraw)
			{
				// Shrink the text until it takes no more than 80% of the height
				float proportion = renderTextHeight() * 100f / h;
				while(proportion > 80)
				{
					tm.setTextSize(SizeUnit.PERCENT, tm.getTextSize() - 0.5f);
					proportion = renderTextHeight() * 100f / h;
				}
				float origScale = tm.getTextSize();
				// Grow the text until it takes 90% of the height to find the maximum size
				while(proportion < 90)
				{
					tm.setTextSize(SizeUnit.PERCENT, tm.getTextSize() + 2f);
					proportion = renderTextHeight() * 100f / h;
				}
				// The slider is then repositioned against the new maximum, so the same text size
				// maps to a new slider position.
				maxTextSize = tm.getTextSize();
				tm.setTextSize(SizeUnit.PERCENT, origScale);
				setSliderProgress(sizeSlider, tm.getTextSize(), getMinTextSize(), getMaxTextSize());
				// After a refit the text goes back to the top with automatic centering, which
				// discards any manual drag.
				tm.setTextTop(SizeUnit.PERCENT, 0f);
				tm.setAutoPosition(AutoPosition.CENTER);
			}

			// Render the text
			getTextModel().setImageWidth(baseBitmap.getWidth());
			getTextModel().setImageHeight(baseBitmap.getHeight());
			// The drawn height is kept for the drag limits in onScroll.
			renderHeight =
					getTextRenderer().draw(canvas, getTextModel(), fontProvider, text, refText);
		}

		// The flags are cleared and the settings copied into previousModel, so the next render can
		// compare against them. The preview is updated through runOnUiThread so the view is
		// touched on the UI thread from either caller; nothing is shown once the fragment has no
		// activity.
		needsRedraw = false;
		isRendering = false;
		if(previousModel == null)
			previousModel = new TextModel();
		previousModel.copyFrom(tm);
		Activity a = getActivity();
		if(a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					previewView.setImageBitmap(baseBitmap);
					previewView.requestLayout();
				}
			});
		}
	}

	/**
	 * The model needs the bitmap size before measuring, because sizes and positions are
	 * percentages of it.
	 */
	private int renderTextHeight()
	{
		getTextModel().setImageWidth(baseBitmap.getWidth());
		getTextModel().setImageHeight(baseBitmap.getHeight());
		return getTextRenderer().measureHeight(getTextModel(), fontProvider, text, refText);
	}

	/**
	 * Sizes the preview to the screen height left after the title bar, the bottom bar and 220dp
	 * for the tabs. For example, a 2000 px screen with 150 px bars and 220dp = 660 px gives 1040
	 * px. When that is at least the screen width, the view wraps its content instead.
	 */
	private void resizeLayout()
	{
		int screenWidth = getScreenWidth();

		// Compute suitable image height
		int screenHeight = getScreenHeight();
		int titleBarHeight = getMainActivity().getTitleBarHeight();
		int bottomBarHeight = getMainActivity().getBottomBarHeight();
		int imageHeight = screenHeight - titleBarHeight - bottomBarHeight - dpToPx(220);
		if(imageHeight >= screenWidth)
		{
			imageHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
		}

		// Resize preview for the screen
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight);
		previewView.setLayoutParams(params);
	}

	/**
	 * Saves the image to a file or the gallery and either shares it or passes it
	 * to the save listener.
	 */
	public void exportImage(int action) {
		// Check share permission
		int requestID = (action == MODE_SHARE) ? REQUEST_SHARE_IMAGE_PERMISSION : REQUEST_SAVE_IMAGE_PERMISSION;
		PermissionHelper permissions = getPermissions();
		// Both checks must pass; the media permission is asked for only after the storage
		// permission is granted.
		boolean hasPermission = permissions.checkStoragePermission(requestID);
		if(hasPermission)
		{
			hasPermission = permissions.checkMediaPermission(requestID);
		}

		// Get the photo ready to go.
		if(hasPermission)
		{
			Uri uri = null;
			// The full export path is the default; on MediaStore devices it is replaced by a bare
			// file name, because the image goes straight into the gallery.
			String filename = getExportFilePath(reference, "jpg");
			if(DeviceUtils.usesMediaStore())
			{
				// On Android 10 onwards, the image has to be placed directly in the gallery
				filename = getExportFileName(reference) + ".jpg";
				uri = saveImageToGallery(filename);
			}
			else
			{
				// On other versions, the file can be saved in external storage
				FileUtils.createDirectory(FileUtils.getDirectory(filename));
				// uri is set only when the JPEG write succeeds; a null uri means nothing is shared
				// or reported.
				if(saveBitmapFile(filename))
				{
					uri = getFileManager().getUriForFile(new File(filename));
					addToMediaStore(filename);
				}
			}

			// Pass the photo to the share helper or the save listener.
			if(uri != null)
			{
				if(action == MODE_SHARE)
				{
					ShareHelper shareHelper =
							new ShareHelper(getActivity(), getAppSettings());
					this.logShare("image", reference);
					String shareText = getShareReference();
					shareHelper.shareImage(getLocalString("Share_Image"),
							uri, shareText);
				}
				else
				{
					// The save listener gets the gallery URI only on MediaStore devices; otherwise
					// it gets null and relies on the file path.
					Uri finalUri = null;
					if(DeviceUtils.usesMediaStore())
						finalUri = uri;
					getSaveListener().onImageSaved(filename, finalUri);
				}
			}
		}
	}

	private String getShareReference()
	{
		return getLibrary().getShareText(reference);
	}

	public void exportVideo(int action)
	{
		int requestID;
		if(action == MODE_SHARE)
		{
			requestID= REQUEST_SHARE_VIDEO_PERMISSION;
		}
		else
		{
			requestID= REQUEST_SAVE_VIDEO_PERMISSION;
		}
		PermissionHelper permissions = getPermissions();
		boolean hasPermission = permissions.checkStoragePermission(requestID);
		// The mode is recorded before the permission checks, so a later onDownloadResult can still
		// pick it up.
		pendingSaveType = action;
		if (hasPermission)
		{
			hasPermission = permissions.checkMediaPermission(requestID);
		}
		if(hasPermission)
		{
			// The progress dialog opens before the audio check; ExportListener closes it again
			// when a download is needed, and ExportDoneCallback reopens it once the download
			// finishes.
			showSaveProgress(action);

			// The audio is the one belonging to the chapter named by the fragment's reference.
			ChapterAudio audio = book.getChapter(
					reference.getChapter()).getAudio();
			checkAudio(audio, new ExportListener(this, audio, action));
		}
	}

	private int getAccentColor()
	{
		return getProgressAccentColor();
	}

	private int getSliderBarColor()
	{
		return getThemeColor("SliderBarColor", Color.LTGRAY);
	}

	private int getSliderProgressColor()
	{
		return getThemeColor("SliderProgressColor", Color.GRAY);
	}

	/**
	 * Looks up a named color in the library's active color theme and parses it, falling back to
	 * defaultColor when the value is missing or unparsable.
	 */
	private int getThemeColor(String colorName, int defaultColor)
	{
		return GraphicsUtils.parseColor(getLibrary().getStyles().getColors().getColor(colorName,
				getLibrary().getStyles().getColorTheme()), defaultColor);
	}

	private void saveVideo(final String audioPath, final int action) {
		// The current baseBitmap is written to a fixed temporary JPEG, which becomes the still
		// frame of the video; it is overwritten on every export.
		final String imageFile = FileHelper.combine(getTempDirectory(), "image.jpg");
		if(saveBitmapFile(imageFile))
		{
			final String videoFileName = getExportFilePath(reference, "mp4");
			FileUtils.createDirectory(FileUtils.getDirectory(videoFileName));
			// Both outcomes close the progress dialog; only success goes on to publish the video.
			MediaProcessor.Listener callback = new MediaProcessor.Listener() {
				@Override
				public void onFailure(String message) {
					dismissDialog();
				}
				@Override
				public void onSuccess(String message){
					dismissDialog();

					Uri videoUri = null;
					// On MediaStore devices the video is copied into an app-named gallery folder,
					// and the exported file is then deleted so only the gallery copy remains.
					// Older devices keep the file and register it with the media store.
					if (DeviceUtils.usesMediaStore())
					{
						// On Android 10 onwards, the video needs to be saved in the gallery
						String fileName = getExportFileName(reference) + ".mp4";
						String galleryPath = FileHelper.combine(getFileManager().getPublicDirectory(fileName), getLibrary().getAppName());
						videoUri = getFileManager().addVideoToGallery(videoFileName, galleryPath, fileName);
						FileUtils.delete(videoFileName);
					}
					else
					{
						addToMediaStore(videoFileName);
						videoUri = getFileManager().getUriForFile(new File(videoFileName));
					}

					if(action == MODE_SHARE)
					{

						ShareHelper shareHelper =
								new ShareHelper(getActivity(), getAppSettings());
						logShare("image-video", reference);
						String shareText = getShareReference();
						shareHelper.shareVideo(
								getLocalString("Share_Video"), videoUri, shareText);
					}
					else
					{
						getSaveListener().onVideoSaved(videoFileName,
								videoUri, imageFile);
					}

				}
				@Override
				public void onProgress(String stage, int percent){
					Log.d("Video", stage + " " + percent);
				}
			};
			// The processor combines the still image and the converted audio into the MP4 and
			// reports back through callback.
			getMediaProcessor().createVideo(imageFile, audioPath, videoFileName, callback);
		}
		else
		{
			// If the still image cannot be written, the export ends here and only the dialog is
			// closed.
			dismissDialog();
		}
	}

	private void addToMediaStore(String filename)
	{
		FileHelper.addToMediaStore(getBaseActivity(), filename);
	}

	public void saveImageNow() {
		exportImage(MODE_SAVE);
	}

	public void saveVideoNow() {
		exportVideo(MODE_SAVE);
	}

	/**
	 * Gets the theme's text color, used for icons and markers.
	 * @return the theme's text color, or dark gray
	 */
	private int getTextColorDefault() {
		return getThemeColor("TextColor", Color.DKGRAY);
	}

	private int getTextColor() {
		return getThemeColor("TextColor", Color.BLACK);
	}

	/**
	 * Maps a model value onto the slider's 0 to 100 scale, truncating the result. For example, an
	 * opacity of 75 in the range 50 to 100 gives 50. This is the inverse of valueFromPercent.
	 */
	private void setSliderProgress(SimpleSeekBar slider, float value, float minValue, float maxValue)
	{
		int percentage = (int)((value - minValue) * 100 / (maxValue - minValue));
		slider.setProgress(percentage);
	}

	/**
	 * Buttons from tabs that were not built are still null and are skipped.
	 */
	private void refreshStyleButtons()
	{
		// Refresh the text style.
		TextModel tm = getTextModel();
		if(alignLeftButton != null)
		{
			updateIconButton(alignLeftButton, R.drawable.ic_align_left,
					tm.getAlignment() == TextAlignment.LEFT);
		}
		if(alignCenterButton!= null)
		{
			updateIconButton(alignCenterButton, R.drawable.ic_align_center,
					tm.getAlignment() == TextAlignment.CENTER);
		}
		if(alignRightButton != null)
		{
			updateIconButton(alignRightButton, R.drawable.ic_align_right,
					tm.getAlignment() == TextAlignment.RIGHT);
		}
		if(boldButton != null)
		{
			updateIconButton(boldButton, R.drawable.ic_bold,
					tm.isBold());
		}
		if(italicButton != null)
		{
			updateIconButton(italicButton, R.drawable.ic_italic, tm.isItalic());
		}
		if(noneButton != null)
		{
			updateIconButton(noneButton, R.drawable.ic_effect_none, tm.getEffect() == TextEffect.NONE);
		}
		if(shadowButton != null)
		{
			updateIconButton(shadowButton, R.drawable.ic_effect_shadow, tm.getEffect() == TextEffect.SHADOW);
		}
		if(glowButton != null)
		{
			updateIconButton(glowButton, R.drawable.ic_effect_glow, tm.getEffect() == TextEffect.GLOW);
		}
		if(underlineButton != null)
		{
			updateIconButton(underlineButton, R.drawable.ic_bold,
					tm.isUnderline());
		}
		if(strikeButton != null)
		{
			updateIconButton(strikeButton, R.drawable.ic_italic, tm.isStrikeThrough());
		}
	}

	/**
	 * Loads a fresh copy of the icon each time and tints it with the accent color when selected,
	 * or gray otherwise.
	 */
	private void updateIconButton(ImageButton button, int iconResource, boolean selected)
	{
		Drawable icon =
				ResourcesCompat.getDrawable(getResources(), iconResource, null);
		Drawable modifiedIcon = GraphicsUtils.tintDrawable(icon, selected ? getProgressAccentColor()
				: Color.GRAY);
		button.setImageDrawable(modifiedIcon);
	}

	/**
	 * Text editing is handed to the activity only when the collection enables the edit feature;
	 * otherwise the double tap does nothing.
	 */
	private void editText() {
		if (bookCollection != null && bookCollection.getFeatures().isEnabled
				("bc-allow-text-on-image-edit-text"))
		{
			listener.onEditText(bookCollection, book, text, refText);
		}
	}

	/**
	 * Used by the Cancel button of the export progress dialog; it leaves the editor entirely
	 * rather than only stopping the export.
	 */
	private void closeEditor() {
		// Close the dialog and leave the text editor
		dismissDialog();
		getBaseActivity().getNavigator().back();
	}

	private Uri saveImageToGallery(String imageFileName)
	{
		String galleryPath =
				FileHelper.combine(getFileManager().getPublicDirectory(imageFileName), getLibrary().getAppName());
		// The JPEG is stored in an app-named folder under the public directory at quality 90, the
		// same quality saveBitmapFile uses.
		return GraphicsUtils.saveToGallery(getAppContext(), baseBitmap, imageFileName, 90, galleryPath);
	}

	private boolean saveBitmapFile(String imageFile)
	{
		return GraphicsUtils.saveJpeg(baseBitmap, imageFile, 90);
	}

	private Bitmap createHueBitmap()
	{
		// One pixel per whole degree from 0 to 360 at full saturation and brightness; the strip is
		// later stretched to the view width.
		Bitmap bitmap = Bitmap.createBitmap(361, 1, Bitmap.Config.ARGB_8888);
		int[] colors = new int[361];
		float[] hsv = new float[] {0, 1, 1};
		int i = 0;
		for(int h=0;h<=360;h++)
		{
			hsv[0] = h;
			colors[i++] = Color.HSVToColor(hsv);
		}
		bitmap.setPixels(colors, 0, 361, 0, 0, 361, 1);
		return bitmap;
	}

	private int getTextColorValue()
	{
		return GraphicsUtils.parseColor(getTextModel().getTextColor(), Color.WHITE);
	}

	private float[] getCurrentHsv()
	{
		// Get current color
		float[] hsv = new float[3];
		// The model's color is parsed with white as the fallback before it is split into HSV.
		Color.colorToHSV(getTextColorValue(), hsv);

		// Update saturation
		if (hsv[2] == 0) {
			// black has a saturation of zero, so use the stored saturation value
			hsv[1] = saturation;
		}

		return hsv;
	}

	private int hueFromX(int x)
	{
		// The usable width excludes the margin on each side. For example, a 392 px view with a 16
		// px margin gives 360 px, and a touch at x = 196 maps to (180 * 360 / 360) = 180 degrees.
		// Touches outside the strip are clamped to 0 or 360.
		int width = hueView.getWidth() - getSliderMargin() * 2;
		int h = ((x - getSliderMargin()) * 360 / width);
		return Math.max(0, Math.min(h, 360));
	}

	/**
	 * Picks the saturation and brightness at a point of the picker
	 * and returns the color with the current hue.
	 */
	private int pickColor(int x, int y)
	{
		int margin = dpToPx(8);
		float width = satBrightView.getWidth();
		float margins = margin * 2.0f;
		// Saturation runs left to right and brightness top to bottom, both clamped to 0..1. For
		// example, in a 216 px box with an 8 px margin, a touch at (108, 8) gives saturation 0.5
		// and brightness 1. The saturation is also stored in the field for getCurrentHsv.
		saturation = Math.min(1.0f, Math.max(0.0f, (x - margin) / (width - margins)));
		float brightness = Math.max(0.0f, Math.min(1.0f, 1.0f - (y - margin) / (satBrightView.getHeight() - margins)));
		return Color.HSVToColor(new float[]{hue, saturation, brightness});
	}

	/**
	 * Replaces only the hue, so the current saturation and brightness survive a hue change.
	 */
	private void setHue(int h)
	{
		float[] hsv = getCurrentHsv();
		hsv[0] = h;
		int color = Color.HSVToColor(hsv);
		getTextModel().setTextColor(color);
	}

	private int getSliderMargin()
	{
		return dpToPx(16);
	}

	/**
	 * Renders the hue slider with a marker for the current hue.
	 */
	private Bitmap createHueSlider(int width)
	{
		// Compute bitmap size
		int height = dpToPx(36);

		// Draw hue slider
		if(hueBitmap == null)
			hueBitmap = createHueBitmap();
		// The hue strip is inset vertically by this amount and horizontally by the slider margin,
		// leaving room for the taller marker.
		int halfBarHeight = dpToPx(6);
		int margin = getSliderMargin();
		// The picker bitmap is created again when the view's width changes.
		if(huePickerBitmap == null || huePickerBitmap.getWidth() != width)
			huePickerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// The bitmap is reused between calls, so it is cleared to transparent before the strip and
		// marker are drawn again.
		Canvas canvas = new Canvas(huePickerBitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		Rect destRect = new Rect(margin, halfBarHeight, width - margin, height - halfBarHeight);
		canvas.drawBitmap(hueBitmap, null, destRect, null);

		// Draw a slider square for the current color
		int sliderCenterX = (int)(hue / 360f * (width - margin * 2) + margin);
		// The marker sits at hue / 360 of the usable width plus the margin; for example, hue 180
		// in a 392 px view with a 16 px margin lands at x = 196. It is filled with the pure hue
		// and outlined in the theme text color.
		Paint circlePaint = new Paint();
		float[] hsv = new float[] {hue,1,1};
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(Color.HSVToColor(hsv));

		RectF rect = new RectF(sliderCenterX - dpToPx(6), dpToPx(3),
				sliderCenterX + dpToPx(6), height - dpToPx(3));
		canvas.drawRoundRect(rect, dpToPx(3), dpToPx(3), circlePaint);

		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setColor(getTextColorDefault());
		circlePaint.setStrokeWidth(GraphicsUtils.dpToPx(getContext(), 2.5f));
		canvas.drawRoundRect(rect, dpToPx(3), dpToPx(3), circlePaint);

		return huePickerBitmap;
	}

	/**
	 * Renders the gradient used to select brightness and saturation for the current hue.
	 */
	private Bitmap createSaturationBrightnessPicker(int width, int height) {
		// Create or zero out image
		int resolution = 100;
		// The gradient is sampled 101 times per axis, so both saturation and brightness step by
		// 0.01, and the result is stretched into the view.
		int mapSize = resolution + 1;
		if(satBrightBitmap == null)
			satBrightBitmap = Bitmap.createBitmap(mapSize, mapSize, Bitmap.Config.ARGB_8888);

		// Get current color
		float[] hsv = getCurrentHsv();

		// Draw gradient of saturation and brightness for the current hue
		int margin = dpToPx(8);
		int[] colors = new int[mapSize * mapSize];
		int i = 0;
		float[] tempHsv = new float[3];
		// Rows run from brightness 1 at the top down to 0, and columns from saturation 0 to 1,
		// which matches the mapping in pickColor.
		for(int l=resolution;l>=0;l--) {
			for(int s=0;s<=resolution;s++) {
				tempHsv[0] = hue;
				tempHsv[1] = s / (float)resolution;
				tempHsv[2] = l / (float)resolution;
				colors[i++] = Color.HSVToColor(tempHsv);
			}
		}
		satBrightBitmap.setPixels(colors, 0, mapSize, 0, 0, mapSize, mapSize);

		// Check if the underlying ImageView is the same size
		if(gradientBitmap != null)
		{
			// The output bitmap is replaced when the view size changes, so the picker always
			// matches the view pixel for pixel.
			if(gradientBitmap.getWidth() != width || gradientBitmap.getHeight() != height)
			{
				gradientBitmap.recycle();
				gradientBitmap = null;
			}
		}

		if(gradientBitmap == null)
			gradientBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(gradientBitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		Rect destRect = new Rect(margin, margin, width - margin, height - margin);
		canvas.drawBitmap(satBrightBitmap, null, destRect, null);

		// Draw a slider circle for the current color
		int sliderCenterX = (int)(hsv[1] * (width - margin * 2) + margin);
		// Brightness is inverted for the y position. For example, brightness 0.75 in a 216 px view
		// with an 8 px margin puts the circle at 0.25 * 200 + 8 = 58.
		int sliderCenterY = (int)((1 - hsv[2]) * (height - margin * 2) + margin);
		int sliderSize = dpToPx(6);
		Paint circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(getTextColorValue());
		canvas.drawCircle(sliderCenterX, sliderCenterY, sliderSize, circlePaint);
		circlePaint.setStyle(Paint.Style.STROKE);

		// Use a contrasting color that doesn't blend in with light or dark background
		int borderColor = Color.WHITE;
		// Light, unsaturated colors get a black ring; all others get a white one, so the marker
		// stays visible against the gradient.
		if(hsv[1] < 0.4 && hsv[2] > 0.6)
			borderColor = Color.BLACK;
		circlePaint.setColor(borderColor);
		circlePaint.setStrokeWidth(dpToPx(3));
		canvas.drawCircle(sliderCenterX, sliderCenterY, sliderSize, circlePaint);

		return gradientBitmap;
	}

	/**
	 * The font provider is fetched again from the model's current font code; the renderer uses it
	 * on every draw and measure.
	 */
	private void reloadFont()
	{
		String font = getTextModel().getFont();
		fontProvider = getFontManager().getFont(getContext(), getLibrary(),
				font);
	}

	private void updatePreview()
	{
		// Requests that arrive during a render are dropped, not queued; the in-flight render reads
		// the model when it runs.
		if(isRendering)
			return;
		isRendering = true;

		TextModel tm = getTextModel();

		// The background is decoded only when none is cached; recycleBitmaps clears the cache when
		// the source changes.
		if(backgroundBitmap == null)
		{
			// Load the untreated background image
			switch(tm.getBackgroundSource())
			{
				case ASSETS:
					// Load the bitmap from the assets
					backgroundBitmap = GraphicsUtils.loadAssetBitmap(getAssetContext(),
							getBackgroundImage());
					break;
				case STORAGE:
					// Load the bitmap from storage
					backgroundBitmap =
							BitmapFactory.decodeFile(getBackgroundImage());
					break;
				default:
					break;
			}
			// When decoding fails or the source is unknown, a black 1080x1080 bitmap is used
			// instead.
			if(backgroundBitmap == null)
			{
				// No background image is available, so create a 1080x1080 black image
				backgroundBitmap = Bitmap.createBitmap(1080, 1080,
						Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(backgroundBitmap);
				c.drawColor(Color.BLACK);
			}
			// A new background invalidates the cached blur and effects, so previousModel is
			// cleared.
			previousModel = null;
		}

		// If there is a background bitmap loaded, render the blur effect
		if(backgroundBitmap != null) {
			// A new blur is rendered only when blur is on and its value changed. The radius is a
			// percentage of the width: blur 5 on a 1080 px image gives 54. Glide renders
			// asynchronously, and the final draw happens in its callback, using the unblurred
			// image if the load fails.
			if (tm.getBlur()>0 && (previousModel==null || tm.getBlur() != previousModel.getBlur()))
			{
				// Compute blur radius
				int blurRadius =
						backgroundBitmap.getWidth()*tm.getBlur()/100;

				// Render the background blur
				Glide.with(getBaseActivity()).
						asBitmap().load(backgroundBitmap).transform(
								new BlurTransform(blurRadius)).listener(new RequestListener<Bitmap>() {
					@Override
					public boolean onResourceReady(Bitmap resource, Object model,
									 Target<Bitmap> target,
									 DataSource dataSource,
									 boolean isFirstResource) {
						blurredBitmap = resource;
						drawFinalImage(blurredBitmap);
						return false;
					}

					@Override
					public boolean onLoadFailed(GlideException e, Object model,
									 Target<Bitmap> target,
									 boolean isFirstResource) {
						drawFinalImage(backgroundBitmap);
						return false;
					}
				}).submit();
			}
			else
			{
				// With an unchanged blur, the cached blurred copy is reused; with no blur, the raw
				// background is drawn.
				Bitmap source = backgroundBitmap;
				if(tm.getBlur() > 0)
					source = blurredBitmap;
				drawFinalImage(source);
			}
		}
	}

	// Text model
	private void loadTextStyle()
	{
		// Starts from a fresh model and applies only bold, italic and color from the text-on-image
		// style section; other settings keep the model's defaults.
		textModel = new TextModel();

		// Font weight
		String style = getAppConfig().
				getStyleValue("ui.text-on-image", "font-weight");
		if(StringUtils.isNotEmpty(style) && style.equals("bold"))
			textModel.setBold(true);

		// Font style
		style = getAppConfig().
				getStyleValue("ui.text-on-image", "font-style");
		if(StringUtils.isNotEmpty(style) && style.equals("italic"))
			textModel.setItalic(true);

		// Text color
		String color = getAppConfig().
				getColorValue("ui.text-on-image", "color");
		if(StringUtils.isNotEmpty(color))
		{
			int colorValue = GraphicsUtils.parseColor(color, Color.WHITE);
			textModel.setTextColor(colorValue);
		}
	}

	/**
	 * Uses the collection's font for the book when one is set, and the library's default font
	 * otherwise.
	 */
	private void loadTextSettings() {
		String fontCode = null;
		if (book != null && bookCollection != null) {
			fontCode = bookCollection.getFont(book);
		}
		if (StringUtils.isEmpty(fontCode))
			fontCode = getLibrary().getConfig().getFonts().
					getDefault().getName();

		// Load the font provider
		getTextModel().setFont(fontCode);
		reloadFont();
	}

	private void updateHueBitmap()
	{
		// Before layout the view has zero width and nothing is drawn; the layout listener in
		// createColorTab calls this again once a width exists.
		if(hueView.getWidth() > 0) {
			Bitmap bitmap = createHueSlider(hueView.getWidth());
			hueView.setImageBitmap(bitmap);
		}
	}

	private void updateGradientPreview() {
		if(satBrightView.getWidth() > 0 && satBrightView.getHeight() > 0) {
			Bitmap bitmap = createSaturationBrightnessPicker(satBrightView.getWidth(),
					satBrightView.getHeight());
			satBrightView.setImageBitmap(bitmap);
		}
	}

	private boolean hasMultipleFonts()
	{
		return getLibrary().getConfig().getFonts().count() > 1;
	}

	private TabPage createBackgroundTab()
	{
		ViewGroup parent = createVerticalLayout(0);
		TabPage tab = new TabPage(parent);
		tab.setIcon(R.drawable.ic_image);
		FragmentActivity activity = getActivity();
		if (activity != null) {

			RecyclerView backgroundRecycler =
					new RecyclerView(activity);
			backgroundRecycler.setLayoutParams(
					new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			int padding = dpToPx(1);
			backgroundRecycler.setPadding(
					padding, padding, padding, padding);
			backgroundRecycler.setHasFixedSize(true);
			// Backgrounds are shown in a four-column grid; position 0 opens the gallery picker
			// instead of choosing an asset.
			backgroundRecycler.setLayoutManager(new GridLayoutManager(getActivity(),4));
			backgroundAdapter = new ImageGridAdapter(getActivity(),
					getLibrary(), getBackgroundItems());
			backgroundAdapter.setAccentColor(getProgressAccentColor());
			backgroundAdapter.setOnItemClickListener(new ImageGridAdapter.OnItemClickListener()
			{
				@Override
				public void onItemClick(View v, int position)
				{
					// The render flag is cleared first, so the new background renders even if an
					// earlier render never finished.
					isRendering = false;

					// The first item picks an image from the gallery
					if(position == 0)
						pickImageFromGallery();
					else
					{
						ImageItem item =
								backgroundAdapter.getItem(position);
						TextModel tm = getTextModel();
						tm.setBackgroundImage(ImageSource.ASSETS, item.getFilename());
						// Dropping the cached bitmaps makes updatePreview decode the newly chosen
						// asset.
						recycleBitmaps(); // prepares for re-rendering
						updatePreview();
					}
				}
			});
			backgroundRecycler.setAdapter(backgroundAdapter);
			parent.addView(backgroundRecycler);
		}
		return tab;
	}

	private boolean supportsLetterSpacing()
	{
		// Letter spacing is only offered from Lollipop on; on older versions spacingSlider stays
		// null.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	private TabPage createShadowTab() {
		LinearLayout parent = createTabLayout();
		TabPage tab = new TabPage(parent);
		tab.setIcon(R.drawable.ic_shadow);
		// The three shadow sliders set the horizontal offset, the vertical offset and the blur
		// used by applyEffects.
		shadowOffsetXSlider = createSliderRow(parent,R.drawable.ic_shadow);
		shadowOffsetYSlider = createSliderRow(parent,R.drawable.ic_shadow_y);
		shadowBlurSlider = createSliderRow(parent,R.drawable.ic_shadow_blur);
		return tab;
	}

	private TabPage createBlurTab() {
		LinearLayout parent = createTabLayout();
		TabPage tab = new TabPage(parent);
		tab.setIcon(R.drawable.ic_blur);
		blurSlider = createSliderRow(parent,R.drawable.ic_blur);
		return tab;
	}

	private TabPage createEffectTab() {
		LinearLayout parent = createTabLayout();
		TabPage tab = new TabPage(parent);
		tab.setIcon(R.drawable.ic_effect_shadow);
		addEffectButtons(parent);
		outlineSlider = createSliderRow(parent,R.drawable.ic_outline);
		return tab;
	}

	private TabPage createStyleTab()
	{
		LinearLayout parent = createTabLayout();
		TabPage tab = new TabPage(parent);
		tab.setIcon(common.R.drawable.ic_text_size);
		addStyleButtons(parent);
		// The size slider's range runs from getMinTextSize to the maxTextSize found by the
		// autofit.
		sizeSlider = createSliderRow(parent,
				common.R.drawable.ic_text_size);
		if(supportsLetterSpacing())
			spacingSlider =
					createSliderRow(parent,R.drawable.ic_letter_spacing);
		return tab;
	}


	private TabPage createAlignmentTab() {
		LinearLayout parent = createTabLayout();
		TabPage tab = new TabPage(parent);
		tab.setIcon(R.drawable.ic_align_center);
		addAlignmentButtons(parent);
		// Line offset and text width are set here; the width slider goes through applyIndent, so
		// the left edge follows the alignment.
		offsetSlider = createSliderRow(parent,
				common.R.drawable.ic_line_offset);
		indentSlider = createSliderRow(parent,R.drawable.ic_text_width);
		return tab;
	}
	private TabPage createReferenceTab() {
		LinearLayout parent = createTabLayout();
		TabPage tab = new TabPage(parent);
		tab.setIcon(R.drawable.ic_reference);
		addDecorationButtons(parent);
		// Only created when reference text exists, so these controls and transparencySlider may be
		// null.
		transparencySlider = createSliderRow(parent, common.R.drawable.ic_text_size);
		return tab;
	}

	private TabPage createFontTab() {
		LinearLayout parent = createTabLayout();
		TabPage tab = new TabPage(parent);
		tab.setIcon(common.R.drawable.ic_font);
		FragmentActivity activity = getActivity();
		if (activity != null) {
			RecyclerView fontRecycler = new RecyclerView(activity);
			fontRecycler.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			fontRecycler.setHasFixedSize(true);
			fontRecycler.setLayoutManager(new LinearLayoutManager(activity));
			// The font list comes from the collection for the current book; when there is none,
			// null is passed to the adapter.
			FontList fontList = null;
			if(bookCollection != null)
				fontList = bookCollection.getFontList(book);
			List<String> fonts = null;
			if(fontList != null)
				fonts = fontList.getFonts();
			fontAdapter = new FontListAdapter(fontRecycler,
					getActivity(), getLibrary(), fonts);
			fontAdapter.setTextColor(getTextColor());
			fontAdapter.setAccentColor(getProgressAccentColor());
			fontAdapter.setOnFontSelectedListener(new FontListAdapter.OnFontSelectedListener() {
				@Override
				public void onFontSelected(View v, String fontId) {
					// Picking a font changes the model, fetches the matching provider and redraws.
					getTextModel().setFont(fontId);
					reloadFont();
					updatePreview();
				}
			});
			fontRecycler.setAdapter(fontAdapter);
			parent.addView(fontRecycler);
		}
		return tab;
	}
	private int getProgressAccentColor()
	{
		return getSliderProgressColor();
	}

	private int getInactiveIconColor()
	{
		return Color.parseColor("#909090");
	}

	private TabPage createColorTab() {
		LinearLayout parent = createTabLayout();
		// The tab is split horizontally: the gradient box takes weight 0.9 and the hue strip with
		// the opacity slider takes 1.1.
		parent.setOrientation(LinearLayout.HORIZONTAL);
		TabPage tab = new TabPage(parent);
		tab.setIcon(R.drawable.ic_palette);

		// Create view for saturation/brightness block
		LinearLayout left = new LinearLayout(getActivity());
		left.setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT, 0.9f));
		left.setPadding(dpToPx(18), dpToPx(6), dpToPx(6), dpToPx(12));
		left.setOrientation(LinearLayout.VERTICAL);
		parent.addView(left);

		// Add a listener to resize the image in the box
		left.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			// The gradient bitmap is sized to the view, so it is redrawn whenever the box is laid
			// out again.
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				updateGradientPreview();
			}
		});

		// Create image view to draw saturation and brightness picker
		satBrightView = new ImageView(getActivity());
		LinearLayout.LayoutParams satBrightParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		satBrightView.setLayoutParams(satBrightParams);
		satBrightView.setScaleType(ImageView.ScaleType.FIT_XY);
		left.addView(satBrightView);

		// Pick a saturation/brightness
		satBrightView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down and move events both pick a color, so dragging updates the text color
				// continuously; other actions are not consumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN ||
						event.getAction() == MotionEvent.ACTION_MOVE) {

					int color = pickColor((int) event.getX(), (int) event.getY());

					TextModel tm = getTextModel();
					tm.setTextColor(color);
					updateGradientPreview();
					updatePreview();

					return true;
				}

				return false;
			}
		});

		// Create view for hue color slider
		LinearLayout right = new LinearLayout(getActivity());
		right.setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.1f));
		right.setPadding(0, dpToPx(8), dpToPx(10), 0);
		right.setOrientation(LinearLayout.VERTICAL);
		parent.addView(right);

		right.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {

				// Show the entire hue slider
				updateHueBitmap();
			}
		});

		// Create image view to draw hue color slider
		hueView = new ImageView(getActivity());
		LinearLayout.LayoutParams hueParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		hueView.setLayoutParams(hueParams);
		hueView.setScaleType(ImageView.ScaleType.FIT_XY);
		right.addView(hueView);

		// Pick a hue
		hueView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN ||
						event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// The new hue is applied to the text color, and then the marker, the gradient
					// and the preview are redrawn.
					hue = hueFromX((int)event.getX());
					setHue(hue);
					updateHueBitmap();
					updateGradientPreview();
					updatePreview();
					return true;
				}

				return false;
			}
		});

		// Opacity slider
		opacitySlider = createSliderRow(right,
				R.drawable.ic_opacity,
				dpToPx(4), dpToPx(12));
		return tab;
	}

	public boolean hasReference()
	{
		// True only when the arguments carry a non-empty reference string.
		Bundle args = getArguments();
		if(args != null)
			return StringUtils.isNotEmpty(args.getString(ARG_REFERENCE));
		return false;
	}

	private void setupTabs() {
		TabLayout tabs = rootView.findViewById(R.id.tab_layout);
		CustomViewPager viewPager = rootView.findViewById(R.id.view_pager);
		// Swiping is turned off, so horizontal drags inside tab pages do not change pages.
		viewPager.setSwipeable(false);
		if(tabs != null) {

			// Add tabs
			tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
			tabs.setSelectedTabIndicatorHeight(dpToPx(4));
			tabs.setSelectedTabIndicatorColor(getProgressAccentColor());
			tabs.setBackgroundColor(getThemeColor("ImageTabsBackgroundColor", Color.WHITE));
			// Tab order: background, fonts when there is more than one, style, alignment, color,
			// effect, shadow, blur, and reference when there is reference text.
			ArrayList<TabPage> tabList = new ArrayList<>();
			TabPage tab = createBackgroundTab();
			tabList.add(tab);
			if(hasMultipleFonts())
			{
				tab = createFontTab();
				tabList.add(tab);
			}
			tab = createStyleTab();
			tabList.add(tab);
			tab = createAlignmentTab();
			tabList.add(tab);
			tab = createColorTab();
			tabList.add(tab);
			tab = createEffectTab();
			tabList.add(tab);
			tab = createShadowTab();
			tabList.add(tab);
			tab = createBlurTab();
			tabList.add(tab);
			if(StringUtils.isNotEmpty(this.refText)) {
				tab = createReferenceTab();
				tabList.add(tab);
			}
			viewPager.setAdapter(new TabPagerAdapter(tabList));
			// A limit of 10 covers every possible page, so no page is destroyed and the slider
			// fields keep pointing at live views.
			viewPager.setOffscreenPageLimit(10);
			tabs.setupWithViewPager(viewPager);

			// Set tab icons
			for (int i = 0; i < tabs.getTabCount(); i++) {
				// Icons are applied after setupWithViewPager, which builds the tab buttons from
				// the adapter. The first tab starts highlighted and the rest start gray.
				TabLayout.Tab tabButton = tabs.getTabAt(i);
				if (tabButton != null) {
					tabButton.setIcon(tabList.get(i).getIcon());
					Drawable icon = tabButton.getIcon();
					if (icon != null) {
						icon.setColorFilter(i == 0 ?
								getAccentColor() :
								getInactiveIconColor(),
								PorterDuff.Mode.SRC_IN);
					}
				}
			}

			// Highlight the icon of the selected tab
			tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					Drawable icon = tab.getIcon();
					if (icon != null) {
						icon.setColorFilter(getAccentColor(), PorterDuff.Mode.SRC_IN);
					}
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
					Drawable icon = tab.getIcon();
					if (icon != null) {
						icon.setColorFilter(getInactiveIconColor(), PorterDuff.Mode.SRC_IN);
					}
				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {
					// Do nothing
				}
			});
		}
	}

	private String getBackgroundImage()
	{
		// When no background is set, a random background asset is chosen and stored in the model,
		// so later calls return the same one.
		if(!getTextModel().hasBackgroundImage())
		{
			// Pick a random background image
			ImageList images = getBackgroundItems();
			if(!images.isEmpty())
			{
				Random random = new Random();
				int index = random.nextInt(images.size());
				ImageItem item = images.get(index);
				getTextModel().setBackgroundImage(ImageSource.ASSETS,
						 item.getFilename());
			}
		}
		return getTextModel().getBackgroundImage();
	}

	private ImageList getBackgroundItems()
	{
		return getLibrary().getConfig().getImageLibrary().getImages("background");
	}

	private String getWatermarkFile()
	{
		ImageList images = getAppConfig().getImageLibrary().getImages("watermark");
		// Returns the first watermark image's file, or null when none is configured.
		return images != null && !images.isEmpty() ? images.get(0).getFilename() : null;
	}

	/**
	 * Recycles the scaled background and blurred background bitmaps.
	 * New bitmaps will be generated the next time the background bitmap is
	 * rendered.
	 */
	private void recycleBitmaps()
	{
		if(backgroundBitmap != null)
		{
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		// The blurred bitmap reference is only dropped, not recycled.
		blurredBitmap = null;
		recycleEffectBitmap();
		if(baseBitmap != null)
		{
			baseBitmap.recycle();
			baseBitmap = null;
		}
	}

	private void recycleEffectBitmap()
	{
		if(effectBitmap != null)
		{
			effectBitmap.recycle();
			effectBitmap = null;
		}
	}

	/**
	 * Converts a 0 to 100 slider position into a model value, using a fixed range per slider.
	 * syncSliders uses the same ranges in the opposite direction, so a range changed here must be
	 * changed there too.
	 */
	private void applySliderChange(View slider, int intValue) {
		TextModel tm = getTextModel();

		if (slider == sizeSlider) {
			float textSize = valueFromPercent(intValue, getMinTextSize(), getMaxTextSize());
			tm.setTextSize(SizeUnit.PERCENT, textSize);
		}
		else if (slider == spacingSlider) {
			tm.setLetterSpacing(valueFromPercent(intValue, 0, 0.2f));
		}
		else if (slider == offsetSlider) {
			int offset = intValueFromPercent(intValue, -20, 100);
			tm.setLineOffset(SizeUnit.PERCENT, offset);
		}
		else if (slider == indentSlider) {
			float padding = valueFromPercent(intValue, 20, 100);
			applyIndent(padding);
		}

		else if(slider == opacitySlider)
		{
			tm.setOpacity(
					intValueFromPercent(intValue, 50, 100));
		}
		else if(slider == shadowOffsetXSlider)
		{
			tm.setShadowOffsetX(
					intValueFromPercent(intValue, -100, 100));
		}
		else if(slider == shadowOffsetYSlider)
		{
			tm.setShadowOffsetY(
					intValueFromPercent(intValue, -80, 80));
		}
		else if(slider == shadowBlurSlider)
		{
			tm.setShadowBlur(intValueFromPercent(intValue, -100, 100));
		}
		else if(slider == blurSlider)
		{
			tm.setBlur(
					intValueFromPercent(intValue, 0, 10));
		}
		else if(slider == outlineSlider)
		{
			tm.setOutlineWidth(
					valueFromPercent(intValue, 0, 0.2f));
		}
		else if(slider == transparencySlider)
		{
			tm.setTransparency(
					intValueFromPercent(intValue, 40, 100));
		}
	}

	private float valueFromPercent(int intValue, float min, float max) {
		// Linear mapping from slider position to value; for example, the offset slider at 50 gives
		// -20 + 50 * 120 / 100 = 40.
		return min + intValue * (max - min) / 100;
	}

	private int intValueFromPercent(int intValue, float min, float max) {
		// Casting truncates toward zero; for example, the offset slider at 1 gives -18.8, which
		// becomes -18.
		return (int)valueFromPercent(intValue, min, max);
	}

	private float getMaxTextSize()
	{
		return maxTextSize;
	}

	private float getMinTextSize()
	{
		return 3.0f;
	}

	private ImageSaveListener getSaveListener()
	{
		// Assumes the activity's result listener is an ImageSaveListener; both save paths report
		// through it.
		return (ImageSaveListener) getBaseActivity().getResultListener();
	}

	private TextModel getTextModel()
	{
		return textModel;
	}

	public void onMenuAction(int action) {

		switch(action)
		{
			case ACTION_SHARE_IMAGE:
				shareImageNow();
				break;
			case ACTION_SHARE_VIDEO:
				shareVideoNow();
				break;
			case ACTION_SAVE_IMAGE:
				saveImageNow();
				break;
			case ACTION_SAVE_VIDEO:
				saveVideoNow();
				break;
			default:
				break;
		}
	}

	@Override
	public int getFragmentId() {
		return 75;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the UI layout for this fragment

		rootView = inflater.inflate(R.layout.fragment_text_on_image, container, false);

		// Read the text and the reference
		Bundle args = getArguments();
		if (args != null) {
			text = args.getString(ARG_TEXT);
			refText = args.getString(ARG_REF_TEXT);
			String refString = args.getString(ARG_REFERENCE);
			// refString may be null when the fragment was created without a reference; the
			// collection and book stay null when the lookup finds nothing.
			reference = new Reference(refString);
			bookCollection = getLibrary().getBookCollection(
					reference.getCollectionId());
			if (bookCollection != null)
				book = bookCollection.getBook(
						reference.getBookId());
		}

		// loadTextStyle creates the model, so it must run before loadTextSettings and anything
		// else that calls getTextModel.
		loadTextStyle();

		// Clear any cached version of a previously-rendered text model.
		previousModel = null;

		loadTextSettings();

		initialize();

		previewView = rootView.findViewById(R.id.image_preview);
		previewView.setAdjustViewBounds(true);
		// Each touch goes to both detectors, which are created right below, before the view can
		// receive any touch.
		previewView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				scaleDetector.onTouchEvent(event);
				return true;
			}
		});

		gestureDetector = new GestureDetectorCompat(previewView.getContext(),
				new GestureListener());
		scaleDetector = new ScaleGestureDetector(previewView.getContext(), new ScaleListener());

		// The tabs create the sliders and picker views, and updateGradientAndPreview then sets
		// them from the model.
		setupTabs();
		updateGradientAndPreview();
		// The first render fits the text to the image.
		this.needsRedraw = true;
		resizeLayout();
		updatePreview();
		return rootView;
	}

	public void setText(String text, String refText)
	{
		this.text = text;
		this.refText = refText;
		Bundle args = getArguments();
		if (args != null) {
			// Writing the text back into the arguments keeps it when the fragment's view is
			// rebuilt from them.
			args.putString(ARG_TEXT, this.text);
			args.putString(ARG_REF_TEXT, this.refText);
		}
		updatePreview();
	}

	private void updateGradientAndPreview()
	{
		TextModel tm = getTextModel();

		// Make sure the correct state for certain buttons appears
		refreshStyleButtons();

		// Set slider position
		syncSliders(tm);

		// Set gradient
		updateHueBitmap();
		updateGradientPreview();

		// Text
		if(fontAdapter != null) // This will not exist if there aren't multiple fonts
		{
			// The font list exists only when the font tab was built.
			fontAdapter.setSelectedFont(tm.getFont());
		}
	}

	private void syncSliders(TextModel tm)
	{
		// Each slider is positioned from the model using the same range as in applySliderChange;
		// sliders that were not created are skipped.
		if(sizeSlider != null) {
			float value = tm.getTextSize();
			setSliderProgress(sizeSlider, value, getMinTextSize(), getMaxTextSize());
		}
		if(spacingSlider != null) {
			float value = tm.getLetterSpacing();
			setSliderProgress(spacingSlider, value, 0, 0.2f);
		}

		if(offsetSlider != null) {
			float value = tm.getLineOffset();
			setSliderProgress(offsetSlider, value, -20, 100);
		}

		updateIndentSlider();

		if(opacitySlider != null) {
			float value = tm.getOpacity();
			setSliderProgress(opacitySlider, value, 50, 100);
		}
		if(shadowOffsetXSlider != null) {
			float value = tm.getShadowOffsetX();
			setSliderProgress(shadowOffsetXSlider, value, -100, 100);
		}
		if(shadowOffsetYSlider != null) {
			float value = tm.getShadowOffsetY();
			setSliderProgress(shadowOffsetYSlider, value,-80,80);
		}
		if(shadowBlurSlider != null) {
			float value = tm.getShadowBlur();
			setSliderProgress(shadowBlurSlider, value,-100,100);
		}
		if(blurSlider != null)
		{
			float value = tm.getBlur();
			setSliderProgress(blurSlider, value, 0,10);
		}
		if(outlineSlider != null)
		{
			float value = tm.getOutlineWidth();
			setSliderProgress(outlineSlider, value, 0,0.2f);
		}
		if(transparencySlider != null)
		{
			float value = tm.getTransparency();
			setSliderProgress(transparencySlider, value, 40,100);
		}
	}


	public void shareImageNow() {
		exportImage(MODE_SHARE);
	}

	public void shareVideoNow() {
		exportVideo(MODE_SHARE);
	}

	/**
	 * An empty path keeps the old background, but the cached bitmaps are still dropped and
	 * everything is rendered again.
	 */
	public void onStorageImageSelected(String storagePath)
	{
		// Apply the change to the text model
		if(StringUtils.isNotEmpty(storagePath))
		{
			TextModel tm = getTextModel();
			tm.setBackgroundImage(ImageSource.STORAGE, storagePath);
		}

		// Update the preview
		recycleBitmaps(); // prepares for re-rendering
		updatePreview();
	}

	@Override
	protected void startDownloadTask(DownloadInfo info,
									  String filePath, DownloadProgressHandler handler) {
		// The download runs in an AudioDownloadTask kept in audioTask, which finishes by notifying
		// the handler's completion listener.
		audioTask = new AudioDownloadTask(info, handler);
		audioTask.execute(info.getUrl(), filePath);
	}

	@Override
	protected void onDownloadResult(AudioRequest request, boolean generateTimings, DownloadProgressHandler
			progressHandler) {
		MediaFileType fileType = getMediaFileType(request.getAudioFile());
		// The expected local path is derived from the book, the media type and the audio file
		// name. When it is non-empty, the pending export continues with the chapter audio;
		// otherwise the shared failure handling runs.
		String audioPath =
				getMediaProcessor().getAudioFilePath(request.getBook(), fileType, request.getAudioFile().getFileName());
		if(StringUtils.isNotEmpty(audioPath))
		{
			showSaveProgress(pendingSaveType);
			convertAudioAndSaveVideo(book.getChapter(reference.getChapter()).getAudio(),
					audioPath, pendingSaveType);
		}
		else
		{
			// The download was not completed successfully.
			handleDownloadResult(request, true,
					progressHandler);
		}
	}

	void convertAudioAndSaveVideo(ChapterAudio audio, String audioPath, final int action)
	{
		// The converted audio always goes to a fixed temporary file, which saveVideo then combines
		// with the image.
		final String outputPath = FileHelper.combine(getTempDirectory(), "output.m4a");
		MediaProcessor.Listener callback = new MediaProcessor.Listener() {
			@Override
			public void onProgress(String stage, int percent) {
			}

			@Override
			public void onSuccess(String message) {
				saveVideo(outputPath, action);
			}

			@Override
			public void onFailure(String message) {
				dismissDialog();
			}
		};
		// Content URIs are copied into a temporary file first, and the converter receives that
		// file's path.
		if(audioPath.startsWith("content://"))
		{
			Uri uri = Uri.parse(audioPath);
			getFileManager().prepare();
			audioPath = getFileManager().copyToTempFile(uri);
		}
		getMediaProcessor().convertAudio(reference, audio, audioPath, outputPath, callback, false);
	}

	void showSaveProgress(int action)
	{
		// The title depends on the mode; the message is the same for save and share.
		String dialogTitle = getLocalString((action == MODE_SHARE)
				? "Share_Video"
				: "Text_On_Image_Save_Video");
		String message = getLocalString(
				"Video_Creating_Video");
		DialogInfo d =
				new DialogInfo(dialogTitle, message);

		// Set progress style and buttons.
		d.setProgressStyle(ProgressStyle.INDETERMINATE);

		// Set the buttons.
		d.setButtons(EnumSet.of(DialogButton.CANCEL));

		// Wire the handler.
		d.setListener(new DialogListener() {
			@Override
			public void onButtonClick(AppDialog dialog, DialogButton button) {
				if (button == DialogButton.CANCEL) {
					// Cancel leaves the editor, not just the dialog.
					closeEditor();
				}
			}
		});
		showProgressDialog(d);
	}

	/**
	 * Asks before downloading; Yes starts the download, and No closes the dialog, which ends the
	 * export.
	 */
	private void confirmAudioDownload(final Download progressHandler)
	{
		String title = getLocalString("Audio_Download_Title");
		String message = getLocalString("Audio_Download_Confirm");
		EnumSet<DialogButton> buttons = EnumSet.of(DialogButton.YES, DialogButton.NO);
		DialogListener buttonListener = new DialogListener() {
			@Override
			public void onButtonClick(AppDialog dialog, DialogButton button) {
				if (button == DialogButton.YES) {
					startAudioTask(progressHandler);
				} else {
					dismissDialog();
				}
			}
		};
		DialogInfo dialog = new DialogInfo(title, message);
		dialog.setButtons(buttons);
		dialog.setListener(buttonListener);
		showDialog(dialog);
	}

	void downloadAudio(Download progressHandler)
	{
		// Does nothing once the fragment is inactive. Without a network only a message is shown;
		// otherwise the download starts at once when allowed, or after confirmation.
		if(isActive())
		{
			// Check the network and either do the work or present message or confirmation
			if(!DeviceUtils.isNetworkAvailable(requireContext()))
				showMessage(getLocalString("Audio_Download_Connect"));
			else if(canDownloadWithoutAsking())
				startAudioTask(progressHandler);
			else
				confirmAudioDownload(progressHandler);
		}
	}

	void pickImageFromGallery()
	{
		// Launch the photo selector on Android
		PermissionHelper permissions = getPermissions();
		// The picker opens only once read permission is granted. It asks for JPEG or PNG images,
		// and the result goes to the activity under REQUEST_PICK_IMAGE.
		if(permissions.checkReadPermission(REQUEST_PICK_IMAGE_PERMISSION))
		{
			// Use an intent to let the user select a photo from the gallery
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			String[] mimetypes = {"image/jpeg", "image/png"};
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
			Activity a = getActivity();
			if(a != null)
				a.startActivityForResult(
						intent, REQUEST_PICK_IMAGE);
		}
	}


	// User interface

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the gesture, so scroll and double-tap events follow.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e0, MotionEvent e1, float distanceX, float distanceY) {
			if(!isScaling && baseBitmap != null)
			{
				TextModel tm = getTextModel();
				// Scroll distances are in view pixels, and factor converts them to bitmap pixels.
				// For example, a 1080 px bitmap in a 360 px view gives 3, so a 10 px drag to the
				// right moves the text 30 px. The distance is old minus new, hence the
				// subtraction.
				float factor = (float)baseBitmap.getWidth() / previewView.getWidth();

				int leftX = percentToPixelX(tm.getTextLeft());
				leftX -= (int)(distanceX * factor);
				leftX = Math.max(leftX, percentToPixelX(3F));
				// The left edge stays at least 3 percent from the left, and the block's right side
				// stays 3 percent from the right.
				tm.setTextLeft(Math.min(pixelToPercentX(leftX), 100f - tm.getTextWidth() - 3f));
				int topY = percentToPixelY(tm.getTextTop());
				topY -= (int)(distanceY * factor);
				int minTop = percentToPixelY(3F);
				topY = Math.max(topY, minTop);
				// The top cannot go below 3 percent, nor so low that the last rendered text height
				// passes the bottom margin; when the text is taller than the space, the limit
				// becomes 0.
				int available = baseBitmap.getHeight() - renderHeight - minTop;
				topY = Math.min(topY, Math.max(0, available));
				tm.setTextTop(SizeUnit.PERCENT, pixelToPercentY(topY));
				// Dragging switches off automatic positioning, so the text stays where it was put.
				tm.setAutoPosition(AutoPosition.NONE);
				updatePreview();
			}
			return true;
		}


		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap opens the text editor when the collection allows it.
			editText();
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return true;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float currentWidth = getTextModel().getTextWidth();
			// The text width is scaled by the pinch factor; for example, width 60 with factor 1.1
			// becomes 66, subject to the limits in applyIndent.
			applyIndent(currentWidth * detector.getScaleFactor());
			updateIndentSlider();
			updatePreview();
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Scrolling is suppressed while scaling.
			isScaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			isScaling = false;
		}
	}

	private void updateIndentSlider()
	{
		if(indentSlider != null) {
			setSliderProgress(indentSlider, getTextModel().getTextWidth(), 20, 100);
		}
	}

	private void applyIndent(float value)
	{
		TextModel tm = getTextModel();
		// The width is capped both by the room right of the left edge and by 97 percent. For left
		// 20 and width 60 widened to 70 with centered text, the delta of 10 is halved, and left
		// becomes 15, keeping the center fixed. With right alignment, left moves by the full
		// delta. With left alignment, left stays put.
		value = Math.min(value,
				Math.min(100f -
						tm.getTextLeft(),
						97f));
		float delta = value - tm.getTextWidth();

		tm.setTextWidth(value);
		float leftIndent;
		switch(tm.getAlignment())
		{
			case CENTER:
				leftIndent = tm.getTextLeft();
				delta = delta / 2;
				break;
			case RIGHT:
				// The left indent moves by the change in the text width
				leftIndent = tm.getTextLeft();
				break;
			default:
				return; // The left indent remains the same for other alignments
		}

		// The left indent cannot be negative.
		tm.setTextLeft(Math.max(leftIndent - delta, 0));
	}

	/**
	 * Task for downloading the audio of a chapter.
	 */
	private class AudioDownloadTask
			extends Downloads.DownloadTask
	{
		/**
		 * The Download from the export flow, acting as the progress handler; it is null when no
		 * handler was given.
		 */
		private final DownloadProgressHandler callback;

		public AudioDownloadTask(DownloadInfo
										 info, DownloadProgressHandler callback) {
			super(info);
			this.callback = callback;
		}

		@Override
		protected long getTimeout() {
			return getAppConfig().getDownloadTimeout();
		}

		@Override
		protected long getBufferSize() {
			// Data is read in blocks of this size.
			return 512;
		}

		@Override
		protected String getUrl()
		{
			return getDownloadUrl(getDownloadInfo());
		}

		@Override
		protected String getFilePath()
		{
			return getDownloadFilePath(getDownloadInfo());
		}

		@Override
		protected boolean shouldExtract() {
			// The downloaded audio is kept as a single file, with no archive extraction.
			return false;
		}

		@Override
		protected void onDownloadFinished()
		{
			AudioDownloadManager manager =
					getMediaLibrary().getDownloadManager();
			// The manager is told to refresh its list. If a downloaded file can be found, the item
			// gets its path and is marked downloaded. The completion listener, an
			// ExportDoneCallback in the export flow, runs either way and checks the path itself.
			manager.setRefreshNeeded(true);
			if(callback != null) {
				DownloadItem item = callback.getItem();
				String file = manager.getDownloadedFilePath(callback, null);
				if(StringUtils.isNotEmpty(file))
				{
					item.setLocalPath(file);
					item.setDownloaded(true);
				}
				if(callback.hasCompletionListener())
				{
					callback.getCompletionListener().onComplete();
				}
			}
		}
	}
}
