/*
 * Holds the settings an AppDialog reads when it is built. By default there is no progress bar and
 * only an OK button.
 */
package dialogs;

import java.util.EnumSet;

import model.DialogButton;
import model.ProgressStyle;

/**
 * What a dialog shows: title, message, buttons and progress.
 */
public class DialogInfo {
	private final String title;
	private final String message;
	private ProgressStyle progressStyle = ProgressStyle.NONE;
	private EnumSet<DialogButton> buttons = EnumSet.of(DialogButton.OK);
	private DialogListener listener;

	public DialogInfo(String title, String message)
	{
		this.title = title;
		this.message = message;
	}

	public String getTitle() { return title; }
	public String getMessage() { return message; }
	public ProgressStyle getProgressStyle() { return progressStyle; }
	public void setProgressStyle(ProgressStyle progressStyle) { this.progressStyle = progressStyle; }
	public EnumSet<DialogButton> getButtons() { return buttons; }
	/**
	 * The set itself is stored, not copied, so changing it later changes the buttons of dialogs
	 * built afterwards.
	 */
	public void setButtons(EnumSet<DialogButton> buttons) { this.buttons = buttons; }
	public DialogListener getListener() { return listener; }
	/**
	 * Without a listener, the buttons only close the dialog.
	 */
	public void setListener(DialogListener listener) { this.listener = listener; }
}
