package requests;

import books.Book;
import books.BookCollection;
import books.ChapterAudio;

/**
 * A request for the audio file of a book's chapter from an audio source.
 */
public class AudioRequest {
	private final Book book;
	private final ChapterAudio audioFile;

	/**
	 * The ChapterAudio is built once here from fileName and source; getAudioFile always returns
	 * that same object.
	 */
	public AudioRequest(BookCollection collection, Book book, String fileName, String source)
	{
		this.book = book;
		this.audioFile = new ChapterAudio(fileName, source);
	}

	public Book getBook() { return book; }
	public ChapterAudio getAudioFile() { return audioFile; }
}
