package model;

/**
 * Buttons that a dialog can show.
 */
public enum DialogButton {
	OK, CANCEL, YES, NO
}
