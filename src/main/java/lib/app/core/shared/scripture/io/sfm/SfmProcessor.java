package lib.app.core.shared.scripture.io.sfm;

import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.Library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads USFM book files into chapters and writes them back. The lines before the first chapter
 * are the introduction (chapter 0) when they hold introduction markers; otherwise they are headers
 * kept at the start of the first chapter.
 */
public class SfmProcessor
{
	/**
	 * Matches a chapter line such as "\c 3 text": group 1 is 3, and group 2 is the trailing text,
	 * which becomes the chapter's first line.
	 */
	private static final Pattern CHAPTER = Pattern.compile("^\\s*\\\\c\\s+(\\d+)\\s*(.*)$");
	/**
	 * The marker name with any trailing digits; for example, \toc2 gives toc2.
	 */
	private static final Pattern MARKER = Pattern.compile("^\\s*\\\\([A-Za-z]+\\d*)");
	/**
	 * Whole marker names only, so h, h1, toc1, toca2 and mt1 match. Blank lines also count as
	 * headers.
	 */
	private static final Pattern HEADER = Pattern.compile("id|ide|usfm|h\\d*|toca?\\d*|mt\\d*|rem|sts");
	private static final Pattern NAME = Pattern.compile("^\\s*\\\\h\\s+(.*)$");

	private final Library project;

	public SfmProcessor(Library project)
	{
		this.project = project;
	}

	/**
	 * Reads a whole book file: the introduction, when there is one, and every chapter.
	 */
	public void readBook(List<String> lines, Book book)
	{
		for (Map.Entry<Integer, List<String>> entry : split(lines).entrySet()) {
			book.addChapter(entry.getKey()).setText(String.join("\n", entry.getValue()));
		}
		// Only the first \h line is used, and only when the book has no name yet.
		if (book.getName().isEmpty()) {
			for (String line : lines) {
				Matcher matcher = NAME.matcher(line);
				if (matcher.matches()) {
					book.setName(matcher.group(1).trim());
					break;
				}
			}
		}
		book.setLoaded(true);
	}

	/**
	 * Reads only the given chapter (0 for the introduction) from a book file. A file without any
	 * chapter marker is all the chapter's text.
	 */
	public void readChapter(List<String> lines, Book book, Chapter chapter)
	{
		List<String> text = split(lines).get(chapter.getNumber());
		// Only a file with no chapter line at all is taken whole, whatever number is asked for;
		// otherwise a missing chapter gives empty text.
		if (text == null && lines.stream().noneMatch(line -> CHAPTER.matcher(line).matches())) {
			text = lines;
		}
		chapter.setText(text != null ? String.join("\n", text) : "");
	}

	/**
	 * The book as USFM lines: the introduction (or the first chapter's header lines), then each
	 * chapter as "\c N" followed by its text.
	 */
	public List<String> writeBook(Book book)
	{
		List<String> lines = new ArrayList<>();
		if (book.getIntroduction() != null) {
			lines.addAll(toLines(book.getIntroduction().getText()));
		}
		boolean first = true;
		for (Chapter chapter : book.getChapters()) {
			List<String> text = toLines(chapter.getText());
			if (first && book.getIntroduction() == null) {
				// This mirrors split: header lines at the top of the first chapter go before its
				// \c line, so they read back into that chapter.
				while (!text.isEmpty() && isHeader(text.get(0))) {
					lines.add(text.remove(0));
				}
			}
			first = false;
			lines.add("\\c " + chapter.getNumber());
			lines.addAll(text);
		}
		return lines;
	}

	/**
	 * The text lines of each chapter by number, with the lines before the first chapter given to
	 * the introduction or to the first chapter; a file of headers alone has no chapter.
	 */
	private static Map<Integer, List<String>> split(List<String> lines)
	{
		Map<Integer, List<String>> chapters = new LinkedHashMap<>();
		List<String> front = new ArrayList<>();
		List<String> current = front;
		boolean intro = false;
		for (String line : lines) {
			Matcher matcher = CHAPTER.matcher(line);
			if (matcher.matches()) {
				current = new ArrayList<>();
				// At the first chapter line, the front lines go to chapter 0 when they held an
				// introduction marker; otherwise they go to the start of that chapter.
				if (front != null) {
					if (intro) {
						chapters.put(0, front);
					} else {
						current.addAll(front);
					}
					front = null;
				}
				// A repeated chapter number replaces the earlier text but keeps its place in the
				// order. A number beyond int range throws NumberFormatException.
				chapters.put(Integer.parseInt(matcher.group(1)), current);
				if (!matcher.group(2).isEmpty()) {
					current.add(matcher.group(2));
				}
			} else {
				if (front != null && isIntroduction(line)) {
					intro = true;
				}
				current.add(line);
			}
		}
		// With no chapter line at all, the front becomes chapter 0 only if it held an
		// introduction; otherwise the map is empty.
		if (front != null && intro) {
			chapters.put(0, front);
		}
		return chapters;
	}

	private static String getMarker(String line)
	{
		Matcher matcher = MARKER.matcher(line);
		return matcher.find() ? matcher.group(1) : "";
	}

	private static boolean isIntroduction(String line)
	{
		String marker = getMarker(line);
		// Markers starting with i, such as imt or ip, mark an introduction; id and ide do not.
		return marker.startsWith("i") && !marker.startsWith("id");
	}

	private static boolean isHeader(String line)
	{
		return line.trim().isEmpty() || HEADER.matcher(getMarker(line)).matches();
	}

	private static List<String> toLines(String text)
	{
		// Empty text gives no lines rather than one empty line. A limit of -1 keeps trailing empty
		// lines, so "a\n" gives a followed by an empty line.
		return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split("\n", -1)));
	}
}
