/*
 * One chapter's audio, which is null when the chapter has none.
 */
package books;

public class Chapter {
	private final ChapterAudio audio;

	public Chapter(ChapterAudio audio)
	{
		this.audio = audio;
	}

	public ChapterAudio getAudio() { return audio; }
}
