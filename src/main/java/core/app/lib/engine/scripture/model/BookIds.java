package core.app.lib.engine.scripture.model;

import java.util.Arrays;
import java.util.List;

/**
 * Standard book ids: the deuterocanonical ("extra") books, and the other ids a book is known by.
 */
public class BookIds
{
	/**
	 * Matching is case-sensitive, so lower-case ids are not extra books.
	 */
	private static final List<String> EXTRA_BOOKS = Arrays.asList("TOB", "JDT", "ESG", "WIS", "SIR", "BAR", "LJE",
			"S3Y", "SUS", "BEL", "1MA", "2MA", "3MA", "4MA", "1ES", "2ES", "MAN", "PS2", "DAG");
	private static final String[][] ALTERNATE_IDS = {{"JOH", "JHN"}, {"PSA", "PS"}, {"EZE", "EZK"}, {"JOE", "JOL"},
			{"NAH", "NAM"}, {"MAR", "MRK"}, {"PHI", "PHP"}, {"JAM", "JAS"}, {"JDE", "JUD"}};

	public static boolean isExtraBook(String bookId)
	{
		return EXTRA_BOOKS.contains(bookId);
	}

	/**
	 * The standard id for another id of the same book; "" when there is none.
	 */
	public static String getAlternateId(String bookId)
	{
		for (String[] pair : ALTERNATE_IDS) {
			// Only the first id of a pair is matched, ignoring case. The second is returned as
			// written, so "joh" gives "JHN".
			if (pair[0].equalsIgnoreCase(bookId)) {
				return pair[1];
			}
		}
		return "";
	}
}
