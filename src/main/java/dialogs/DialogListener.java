package dialogs;

import model.DialogButton;

public interface DialogListener {
	/**
	 * Called after the dialog has closed, with the button that was pressed.
	 */
	void onButtonClick(AppDialog dialog, DialogButton button);
}
