/*
 * Builds one AlertDialog in the constructor from a DialogInfo. show and dismiss act on that same
 * dialog, and the listener receives this AppDialog along with the button pressed.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import model.DialogButton;
import model.ProgressStyle;
import quateza.R;

/**
 * A dialog shown from a DialogInfo: its title, message, buttons and, for INDETERMINATE, a
 * spinning progress bar. A button closes the dialog and then tells the listener.
 */
public class AppDialog {
	private final AlertDialog dialog;

	public AppDialog(Activity activity, final DialogInfo info)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(info.getTitle())
				.setMessage(info.getMessage());
		if(info.getProgressStyle() == ProgressStyle.INDETERMINATE)
		{
			ProgressBar progress = new ProgressBar(activity);
			progress.setIndeterminate(true);
			builder.setView(progress);
			// With the progress bar shown, back and outside taps cannot close the dialog, so only
			// a button or dismiss() ends it.
			builder.setCancelable(false);
		}
		for(final DialogButton button : info.getButtons())
		{
			DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					// The listener is read at click time, so a listener set on the DialogInfo
					// after construction is still used.
					if(info.getListener() != null)
						info.getListener().onButtonClick(AppDialog.this, button);
				}
			};
			// AlertDialog has one positive and one negative slot. OK and YES share the positive
			// slot, while NO and any other button share the negative one, so when two land in a
			// slot the one iterated later is shown.
			switch(button)
			{
				case OK:
					builder.setPositiveButton(R.string.Button_OK, click);
					break;
				case YES:
					builder.setPositiveButton(R.string.Button_Yes, click);
					break;
				case NO:
					builder.setNegativeButton(R.string.Button_No, click);
					break;
				default:
					builder.setNegativeButton(R.string.Button_Cancel, click);
					break;
			}
		}
		dialog = builder.create();
	}

	public void show()
	{
		dialog.show();
	}

	public void dismiss()
	{
		dialog.dismiss();
	}
}
