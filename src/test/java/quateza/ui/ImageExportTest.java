/*
 * Robolectric checks of saving, sharing and picking images. Each test starts an action from the
 * editor or the menu, then confirms that the matching permission request was made. It grants the
 * permissions by calling onRequestPermissionsResult directly. Finally it inspects what followed:
 * rows inserted through the shadow content resolver, JPEG bytes captured in memory, chooser
 * intents, toasts and the preview.
 */
package quateza.ui;

import static android.provider.MediaStore.Images.Media.DISPLAY_NAME;
import static android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
import static android.provider.MediaStore.Images.Media.RELATIVE_PATH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quateza.ui.QuateZaFragment.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import quateza.R;

public class ImageExportTest extends EditorTestBase {
	/**
	 * Save and share ask for both media permissions; the gallery pick asks only for images.
	 */
	static final String IMAGES = "android.permission.READ_MEDIA_IMAGES";
	static final String[] MEDIA = {IMAGES, "android.permission.READ_MEDIA_VIDEO"};
	/**
	 * Collects whatever the code under test writes to the gallery row.
	 */
	final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();

	// The row the next MediaStore insert makes; its bytes go to jpeg.
	Uri galleryRow()
	{
		// registerOutputStream makes writes to this Uri go into jpeg instead of storage.
		Uri uri = Uri.parse(EXTERNAL_CONTENT_URI + "/1");
		resolver().registerOutputStream(uri, jpeg);
		return uri;
	}

	ShadowContentResolver resolver()
	{
		return shadowOf(activity.getContentResolver());
	}

	// The last thing started is a request for these permissions under this code.
	void asked(int code, String... perms)
	{
		// Checks the request code and permission names of the last request, and that it launched
		// the system's permission activity.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(code, request.requestCode);
		assertArrayEquals(perms, request.requestedPermissions);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	void grant(int code, String... perms)
	{
		shadowOf(activity).grantPermissions(perms);
		// new int[n] is all zeros, and 0 is PERMISSION_GRANTED, so every permission reads as
		// granted. A value of -1 is PERMISSION_DENIED.
		activity.onRequestPermissionsResult(code, perms, new int[perms.length]);
	}

	@Test
	public void saveImageAsksPermissionThenWritesJpegToGallery() throws Exception
	{
		open();
		galleryRow();
		editor.onMenuAction(ACTION_SAVE_IMAGE);
		asked(REQUEST_SAVE_IMAGE_PERMISSION, MEDIA);
		// After a denial, nothing is started, no row is inserted and no toast appears.
		activity.onRequestPermissionsResult(REQUEST_SAVE_IMAGE_PERMISSION, MEDIA,
				new int[] {-1, -1});
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertTrue(resolver().getInsertStatements().isEmpty());
		assertNull(ShadowToast.getLatestToast());

		grant(REQUEST_SAVE_IMAGE_PERMISSION, MEDIA);
		assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
		ContentValues row = resolver().getInsertStatements().get(0).getContentValues();
		// The file name is built from reference "C01.JHN.3.16" as "QuateZa-JHN-3-16.jpg". The row
		// goes under Pictures/QuateZa.
		assertEquals("QuateZa-JHN-3-16.jpg", row.getAsString(DISPLAY_NAME));
		assertEquals("Pictures/QuateZa", row.getAsString(RELATIVE_PATH));
		byte[] bytes = jpeg.toByteArray();
		// The bytes FF D8 are the JPEG start-of-image marker.
		assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
		Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length), shown = preview();
		// The saved image must have the same size as the preview.
		assertEquals(shown.getWidth(), saved.getWidth());
		assertEquals(shown.getHeight(), saved.getHeight());
	}

	@Test
	public void shareImageOffersGalleryJpegWithLibraryShareText() throws Exception
	{
		// The ref-text extra is "Jn", yet EXTRA_TEXT is expected to be "John 3:16". The shared
		// text therefore does not come from this extra.
		open("C01.JHN.3.16", TEXT, "Jn");
		Uri uri = galleryRow();
		// Goes through the activity's menu handler, which forwards to the editor.
		activity.onOptionsItemSelected(new RoboMenuItem(ACTION_SHARE_IMAGE));
		asked(REQUEST_SHARE_IMAGE_PERMISSION, MEDIA);
		grant(REQUEST_SHARE_IMAGE_PERMISSION, MEDIA);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("John 3:16", send.getStringExtra(Intent.EXTRA_TEXT));
		// Sharing shows no toast, unlike saving.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void galleryTileAsksReadPermissionThenPickedImageBecomesBackground() throws Exception
	{
		open();
		// Row 0 of the background list is the gallery tile, and it asks only for the images
		// permission.
		click("backgroundAdapter", 0);
		asked(REQUEST_PICK_IMAGE_PERMISSION, IMAGES);
		grant(REQUEST_PICK_IMAGE_PERMISSION, IMAGES);

		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(REQUEST_PICK_IMAGE, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// The picker is limited to JPEG and PNG.
		assertArrayEquals(new String[] {"image/jpeg", "image/png"},
				pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

		// A solid magenta 200×100 PNG is written to the cache dir and returned as the pick result
		// through a file Uri.
		File file = new File(activity.getCacheDir(), "pick.png");
		Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.MAGENTA);
		try(FileOutputStream out = new FileOutputStream(file))
		{
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		activity.onActivityResult(REQUEST_PICK_IMAGE, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		Bitmap shown = preview();
		// The preview takes the picked image's size, and pixel (1, 1) stays magenta.
		assertEquals(200, shown.getWidth());
		assertEquals(100, shown.getHeight());
		assertEquals(Color.MAGENTA, shown.getPixel(1, 1));
	}

	@Test
	public void doubleTapEditsTextOnlyWhenCollectionAllows() throws Exception
	{
		// Per the test name, this reference's collection does not allow editing, so a double tap
		// must open no dialog. The default "C01" reference does allow it.
		open("X99.JHN.3.16", TEXT, "John 3:16");
		doubleTap();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		open();
		Bitmap before = preview();
		doubleTap();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals(TEXT, input.getText().toString());
		input.setText("Love");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The new text must re-render the passage, changing more than 500 sampled pixels.
		assertTrue(differingPixels(before, preview()) > 500);
	}

	void doubleTap()
	{
		View view = activity.findViewById(R.id.image_preview);
		// Four events at (50, 50) with actions DOWN, UP, DOWN, UP (i % 2). The down times are 0,
		// 0, 100, 100 and the event times are 0, 10, 100, 110. That makes two 10 ms taps, with the
		// second starting 90 ms after the first ends.
		for(int i = 0; i < 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(i / 2 * 100, i * 10 + i / 2 * 80, i % 2, 50, 50, 0));
	}
}
