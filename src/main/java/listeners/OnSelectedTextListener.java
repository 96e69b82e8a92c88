/*
 * One callback that receives a text and its reference text, with the collection and book they
 * belong to.
 */
package listeners;

import books.Book;
import books.BookCollection;

public interface OnSelectedTextListener {
	void onEditText(BookCollection collection, Book book, String text, String refText);
}
