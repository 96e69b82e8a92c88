package books;

import java.util.LinkedHashMap;
import java.util.Map;

import styles.FontList;

public class BookCollection {
	private final String id;
	private final Features features = new Features();
	final Map<String, Book> books = new LinkedHashMap<>();
	/**
	 * Null unless the collection lists "fonts" in app.json.
	 */
	FontList fontList;

	public BookCollection(String id)
	{
		this.id = id;
	}

	public String getId() { return id; }
	public Features getFeatures() { return features; }

	public Book getBook(String bookId)
	{
		return books.get(bookId);
	}

	/**
	 * The book's own font, or null.
	 */
	public String getFont(Book book)
	{
		return book != null ? book.getFont() : null;
	}

	/**
	 * The fonts offered for the book's text: the collection's list, or null for all fonts.
	 */
	public FontList getFontList(Book book)
	{
		// Every book of the collection gets the same list.
		return fontList;
	}
}
