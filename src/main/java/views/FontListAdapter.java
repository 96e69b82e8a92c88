/*
 * Feeds a RecyclerView whose rows are plain TextViews built in code, one per font name. Each bound
 * row is set in its own typeface, obtained from FontManager through the library. It is coloured
 * with the accent colour when it is the selected font and the text colour otherwise. A click reads
 * the row's position, records that font as selected, rebinds every row and then tells the
 * listener.
 */
package views;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import books.Library;
import helper.FontManager;

/**
 * A list of fonts, each row showing the font's name in that font; a click selects one.
 */
public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.FontViewHolder> {
	public interface OnFontSelectedListener {
		void onFontSelected(View v, String fontId);
	}

	/**
	 * The holder keeps no fields of its own; the row is its itemView, a TextView.
	 */
	static class FontViewHolder extends RecyclerView.ViewHolder {
		FontViewHolder(TextView view)
		{
			super(view);
		}
	}

	private final RecyclerView recycler;
	private final Activity activity;
	private final Library library;
	private final List<String> fonts;
	private final FontManager fontManager = new FontManager();
	private int textColor;
	private int accentColor;
	private String selectedFont;
	private OnFontSelectedListener listener;

	public FontListAdapter(RecyclerView recycler, Activity activity, Library library, List<String> fonts)
	{
		this.recycler = recycler;
		this.activity = activity;
		this.library = library;
		// With a null list, the adapter shows every font that the library's config names.
		this.fonts = fonts != null ? fonts : library.getConfig().getFonts().getFonts();
	}

	public void setTextColor(int color)
	{
		textColor = color;
	}

	public void setAccentColor(int color)
	{
		accentColor = color;
	}

	public void setSelectedFont(String fontId)
	{
		selectedFont = fontId;
		// Rebinds every row, so the previously selected font loses its accent colour as well.
		notifyDataSetChanged();
	}

	public void setOnFontSelectedListener(OnFontSelectedListener listener)
	{
		this.listener = listener;
	}

	@Override
	public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		TextView view = new TextView(activity);
		view.setLayoutParams(new RecyclerView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The padding is 12dp converted to pixels, which is 24 px at density 2.
		int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				activity.getResources().getDisplayMetrics());
		view.setPadding(padding, padding, padding, padding);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The position is read from the recycler at click time because a recycled view
				// moves between rows. It is NO_POSITION when the view no longer stands for a bound
				// row.
				int position = recycler.getChildAdapterPosition(v);
				if(position != RecyclerView.NO_POSITION)
				{
					setSelectedFont(fonts.get(position));
					if(listener != null)
						listener.onFontSelected(v, selectedFont);
				}
			}
		});
		return new FontViewHolder(view);
	}

	@Override
	public void onBindViewHolder(FontViewHolder holder, int position)
	{
		String name = fonts.get(position);
		TextView view = (TextView)holder.itemView;
		view.setText(name);
		view.setTypeface(fontManager.getFont(activity, library, name).getTypeface());
		// Both branches set a colour, so a recycled view never keeps an old accent. Until
		// setTextColor and setAccentColor are called, both values are 0, which is fully
		// transparent.
		view.setTextColor(name.equals(selectedFont) ? accentColor : textColor);
	}

	@Override
	public int getItemCount()
	{
		return fonts.size();
	}
}
