package requests;

import books.Book;
import books.BookCollection;
import books.ChapterAudio;

/**
 * A request for the audio file of a book's chapter from an audio source.
 */
public class AudioRequest {
	private final BookCollection collection;
	private final Book book;
	private final ChapterAudio audioFile;

	public AudioRequest(BookCollection collection, Book book, String fileName, String source)
	{
		this.collection = collection;
		this.book = book;
		this.audioFile = new ChapterAudio(fileName, source);
	}

	public BookCollection getCollection() { return collection; }
	public Book getBook() { return book; }
	public ChapterAudio getAudioFile() { return audioFile; }
}
