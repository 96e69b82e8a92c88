/*
 * Backs a RecyclerView grid whose position 0 is a text tile in the accent colour and whose
 * position n shows image n − 1 of the list as a centre-cropped square thumbnail.
 * onCreateViewHolder wraps either view in a SquareLayout, and onBindViewHolder finds it again as
 * that layout's first child. Clicks reach the listener with the adapter position, so a receiver
 * must treat 0 as the gallery tile and call getItem for any other position. setAccentColor only
 * affects tiles bound after it is called.
 */
package adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;

import books.Library;
import model.ImageItem;
import model.ImageList;
import quateza.R;

/**
 * The grid of background images: a gallery tile first, then a square thumbnail of each image.
 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.CellViewHolder> {
	public interface OnItemClickListener {
		void onItemClick(View v, int position);
	}

	static class CellViewHolder extends RecyclerView.ViewHolder {
		CellViewHolder(View view)
		{
			super(view);
		}
	}

	/**
	 * A cell as high as it is wide.
	 */
	private static class SquareLayout extends FrameLayout {
		SquareLayout(Activity activity)
		{
			super(activity);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Passing the width spec as both specs makes the measured height equal the width the
			// grid gives the cell.
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		}
	}

	private static final int TYPE_GALLERY = 0;
	private static final int TYPE_IMAGE = 1;

	private final Activity activity;
	private final ImageList images;
	private int accentColor = Color.GRAY;
	private OnItemClickListener listener;

	public ImageGridAdapter(Activity activity, Library library, ImageList images)
	{
		this.activity = activity;
		this.images = images;
	}

	public void setAccentColor(int color)
	{
		accentColor = color;
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		this.listener = listener;
	}

	public ImageItem getItem(int position)
	{
		// Position 1 maps to the list's first image, because the gallery tile takes position 0.
		return images.get(position - 1);
	}

	@Override
	public int getItemViewType(int position)
	{
		return position == 0 ? TYPE_GALLERY : TYPE_IMAGE;
	}

	@Override
	public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View content;
		if(viewType == TYPE_GALLERY)
		{
			TextView label = new TextView(activity);
			label.setText(R.string.Gallery);
			label.setGravity(Gravity.CENTER);
			content = label;
		}
		else
		{
			ImageView image = new ImageView(activity);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			content = image;
		}
		SquareLayout cell = new SquareLayout(activity);
		cell.setLayoutParams(new RecyclerView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Rounding the display density gives padding of about one density-independent pixel, such
		// as 3 px at density 2.75, which leaves a thin gap between cells.
		int padding = Math.round(activity.getResources().getDisplayMetrics().density);
		cell.setPadding(padding, padding, padding, padding);
		cell.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		final CellViewHolder holder = new CellViewHolder(cell);
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The position is read at click time because the holder may have moved since it
				// was created; clicks on holders with NO_POSITION are dropped.
				int position = holder.getAdapterPosition();
				if(listener != null && position != RecyclerView.NO_POSITION)
					listener.onItemClick(v, position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(CellViewHolder holder, int position)
	{
		View content = ((ViewGroup)holder.itemView).getChildAt(0);
		if(position == 0)
		{
			TextView label = (TextView)content;
			label.setBackgroundColor(accentColor);
			// Dark text on a light accent, white text on a dark one.
			int brightness = (Color.red(accentColor) * 299 + Color.green(accentColor) * 587
					+ Color.blue(accentColor) * 114) / 1000;
			label.setTextColor(brightness > 150 ? Color.BLACK : Color.WHITE);
		}
		else
			((ImageView)content).setImageBitmap(loadThumbnail(getItem(position).getFilename()));
	}

	@Override
	public int getItemCount()
	{
		return images.size() + 1;
	}

	/**
	 * Decodes an asset image scaled down by a power of two to about a quarter of the screen width.
	 */
	private Bitmap loadThumbnail(String filename)
	{
		int size = activity.getResources().getDisplayMetrics().widthPixels / 4;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the image's size into outWidth and outHeight. The stream
			// is then reopened because this pass has consumed it.
			options.inJustDecodeBounds = true;
			try (InputStream in = activity.getAssets().open(filename)) {
				BitmapFactory.decodeStream(in, null, options);
			}
			options.inSampleSize = 1;
			// The sample size doubles while one more halving still keeps the shorter side at least
			// size. With size 270 and a 2000×1500 image, 1500/2 and 1500/4 pass but 1500/8 = 187
			// fails, so the image decodes at 4, about 500×375.
			while(Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			try (InputStream in = activity.getAssets().open(filename)) {
				return BitmapFactory.decodeStream(in, null, options);
			}
		} catch (IOException e) {
			// A missing or unreadable asset gives a null bitmap, so the cell shows no image.
			return null;
		}
	}
}
