package model;

/**
 * Kinds of chapter audio files, told by their extension.
 */
public enum MediaFileType {
	/**
	 * OTHER means neither .mp3 nor .m4a, case ignored.
	 */
	MP3, M4A, OTHER
}
