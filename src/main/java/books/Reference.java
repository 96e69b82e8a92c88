/*
 * Parses the string into fields once, in the constructor, and toReferenceString joins the fields
 * back with dots.
 */
package books;

/**
 * A passage reference, COLLECTION.BOOK.CHAPTER.VERSES, such as C01.JHN.3.16-17. A null or
 * partial string leaves the missing parts empty.
 */
public class Reference {
	private String collectionId;
	private String bookId;
	private int chapter;
	private String verses;

	public Reference(String reference)
	{
		// The limit of 4 keeps any further dots in the verses, so C01.JHN.3.16.17 has verses
		// 16.17.
		String[] parts = reference != null ? reference.split("\\.", 4) : new String[0];
		collectionId = parts.length > 0 ? parts[0] : null;
		bookId = parts.length > 1 ? parts[1] : null;
		if(parts.length > 2)
		{
			try {
				chapter = Integer.parseInt(parts[2]);
			} catch (NumberFormatException e) {
				// A chapter that is not a number, such as X, becomes 0.
				chapter = 0;
			}
		}
		verses = parts.length > 3 ? parts[3] : null;
	}

	public String getCollectionId() { return collectionId; }
	public String getBookId() { return bookId; }
	public int getChapter() { return chapter; }
	public String getVerses() { return verses; }

	public String toReferenceString()
	{
		StringBuilder sb = new StringBuilder(collectionId != null ? collectionId : "");
		// The chapter is written only along with a book, and as 0 when absent. Verses are appended
		// even when there is no book.
		if(bookId != null)
			sb.append('.').append(bookId).append('.').append(chapter);
		if(verses != null)
			sb.append('.').append(verses);
		return sb.toString();
	}
}
