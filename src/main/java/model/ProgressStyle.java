package model;

/**
 * How a dialog shows progress.
 */
public enum ProgressStyle {
	NONE, INDETERMINATE
}
