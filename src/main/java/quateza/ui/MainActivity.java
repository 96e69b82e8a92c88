/*
 * Hosts a single editor fragment, QuateZaFragment, which onCreate builds from the launching Intent
 * and adds under the tag "editor". Later calls reach that fragment through the fragment manager by
 * tag. Menu clicks, permission results and picked gallery images are all forwarded to it. The
 * activity also serves as the editor's text-edit and save listener, showing an edit dialog and
 * confirmation toasts. The library is loaded before super.onCreate, which may restore a saved
 * editor, so getLibrary already has a value while that fragment is recreated.
 */
package quateza.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import books.Book;
import books.BookCollection;
import books.Library;
import books.Reference;
import callbacks.ImageSaveListener;
import listeners.OnSelectedTextListener;
import quateza.R;

/**
 * Hosts the editor: loads the library, shows the passage handed over in the launching Intent's
 * extras "reference", "text" and "ref-text", and does what the editor asks of its host.
 */
public class MainActivity extends AppCompatActivity implements OnSelectedTextListener,
		ImageSaveListener {
	private static final String EDITOR_TAG = "editor";
	private Library library;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		library = Library.load(this);
		super.onCreate(savedInstanceState);
		// Runs only on a fresh start. After recreation the fragment manager restores the editor
		// with its own state, and adding one here would put a second editor under the same tag.
		if(savedInstanceState == null)
		{
			Intent intent = getIntent();
			String reference = intent.getStringExtra("reference");
			// A missing "reference" extra gives a null Reference rather than a Reference built
			// from null. EditorTest shows that the editor then has no reference tab and offers
			// only two menu items.
			QuateZaFragment editor = QuateZaFragment.newInstance(
					reference != null ? new Reference(reference) : null,
					intent.getStringExtra("text"), intent.getStringExtra("ref-text"));
			// commitNow adds the fragment at once, so getEditor finds it by tag before
			// onCreateOptionsMenu runs.
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, editor, EDITOR_TAG).commitNow();
		}
	}

	public Library getLibrary() { return library; }

	/**
	 * Looks the fragment up each time instead of keeping a field, so it always returns the
	 * instance the manager holds now, including a restored one.
	 */
	private QuateZaFragment getEditor()
	{
		return (QuateZaFragment) getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, QuateZaFragment.ACTION_SAVE_IMAGE, 0, R.string.Text_On_Image_Save_Image);
		menu.add(0, QuateZaFragment.ACTION_SHARE_IMAGE, 0, R.string.Share_Image);
		// Video items appear only when the passage has a reference. That gives four items with a
		// reference and two without, as EditorTest checks.
		if(getEditor().hasReference())
		{
			menu.add(0, QuateZaFragment.ACTION_SAVE_VIDEO, 0, R.string.Text_On_Image_Save_Video);
			menu.add(0, QuateZaFragment.ACTION_SHARE_VIDEO, 0, R.string.Share_Video);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item id is passed to the editor, which decides what to do. Returning true marks
		// the item as handled.
		getEditor().onMenuAction(item.getItemId());
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The stalled action runs again only if every requested permission came back granted. Any
		// denial drops the request with no action and no toast, as ImageExportTest checks with the
		// results {-1, -1}.
		for(int result : grantResults)
		{
			if(result != PackageManager.PERMISSION_GRANTED)
				return;
		}
		QuateZaFragment editor = getEditor();
		// The request code picks which of the editor's actions resumes. An unknown code does
		// nothing.
		switch(requestCode)
		{
			case QuateZaFragment.REQUEST_SAVE_IMAGE_PERMISSION:
				editor.saveImageNow();
				break;
			case QuateZaFragment.REQUEST_SHARE_IMAGE_PERMISSION:
				editor.shareImageNow();
				break;
			case QuateZaFragment.REQUEST_SAVE_VIDEO_PERMISSION:
				editor.saveVideoNow();
				break;
			case QuateZaFragment.REQUEST_SHARE_VIDEO_PERMISSION:
				editor.shareVideoNow();
				break;
			case QuateZaFragment.REQUEST_PICK_IMAGE_PERMISSION:
				editor.pickImageFromGallery();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick that carries a content Uri is used. Cancelled or empty results
		// are ignored.
		if(requestCode == QuateZaFragment.REQUEST_PICK_IMAGE && resultCode == RESULT_OK &&
				data != null && data.getData() != null)
		{
			QuateZaFragment editor = getEditor();
			// The picked content is copied into a temporary file, and the editor receives that
			// file's path, not the Uri.
			editor.getFileManager().prepare();
			editor.onStorageImageSelected(editor.getFileManager().copyToTempFile(data.getData()));
		}
	}

	@Override
	public void onEditText(BookCollection collection, Book book, String text, final String refText)
	{
		// The field starts with the current text. OK sends the edited text back to the editor with
		// the unchanged refText, and Cancel leaves everything as it was.
		final EditText input = new EditText(this);
		input.setText(text);
		new AlertDialog.Builder(this)
				.setTitle(R.string.Edit_Text)
				.setView(input)
				.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getEditor().setText(input.getText().toString(), refText);
					}
				})
				.setNegativeButton(R.string.Button_Cancel, null)
				.show();
	}

	@Override
	public void onImageSaved(String path, Uri uri)
	{
		Toast.makeText(this, R.string.Image_Saved, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onVideoSaved(String path, Uri uri, String imagePath)
	{
		Toast.makeText(this, R.string.Video_Saved, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The action bar's height in pixels.
	 */
	public int getTitleBarHeight()
	{
		TypedValue value = new TypedValue();
		// The theme attribute is resolved and converted from its dimension to pixels. For example,
		// 56dp at density 2 gives 112 px. When the theme lacks the attribute the result is 0.
		if(getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true))
			return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
		return 0;
	}

	/**
	 * The editor has no bottom bar.
	 */
	public int getBottomBarHeight()
	{
		return 0;
	}

	public Navigator getNavigator()
	{
		// A new Navigator is made on each call. It holds only the activity, so nothing is lost
		// between calls.
		return new Navigator(this);
	}

	public ImageSaveListener getResultListener()
	{
		return this;
	}
}
