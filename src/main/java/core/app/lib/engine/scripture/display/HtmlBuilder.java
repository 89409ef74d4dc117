package core.app.lib.engine.scripture.display;

import core.app.lib.engine.common.AppConfig;
import core.app.lib.engine.common.output.OutputTarget;
import core.app.lib.engine.scripture.annotation.Annotation;
import core.app.lib.engine.scripture.annotation.AnnotationType;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.BookFormat;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.IndexEntry;
import core.app.lib.engine.scripture.model.ItemList;
import core.app.lib.engine.scripture.model.Library;
import core.app.lib.engine.scripture.model.LinkedItem;
import core.app.lib.engine.scripture.model.MarkerItem;
import core.app.lib.engine.scripture.model.Reference;
import lib.app.core.shared.base.config.ResourceFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the HTML page of a chapter from its USFM text. Footnotes, cross references, glossary
 * words and pictures become links ("F:N", "X:N", "W:word", "I:file") that the page's tap handler
 * follows; notes are counted from 1 within the chapter, footnotes and cross references apart.
 */
public class HtmlBuilder
{
	/** Groups: 1-2 a span that ends with its own closing marker, 3 a verse, 4-5 a marker, 6 text. */
	private static final Pattern TOKEN = Pattern.compile(
			"\\\\\\+?(fig|fe|f|x|w|jmp|ca|va|vp)\\s(.*?)\\\\\\+?\\1\\*"
			+ "|\\\\v\\s+(\\S+)\\s?"
			+ "|\\\\\\+?([A-Za-z]+\\d*)(?:(\\*)|\\s?)"
			+ "|([^\\\\]+|\\\\)", Pattern.DOTALL);
	/**
	 * These become spans whose class is the marker name, and they are closed by their "*" form.
	 * Any other marker is treated as paragraph level or dropped.
	 */
	private static final Set<String> CHARACTER = new HashSet<>(Arrays.asList("add", "addpn", "bd", "bdit",
			"bk", "dc", "em", "it", "k", "nd", "no", "ord", "pn", "png", "qac", "qs", "qt", "rq", "sc", "sig",
			"sls", "sup", "tl", "wj"));

	protected final Library library;
	protected final OutputTarget target;
	/** Picture files that may be shown; null shows every picture. */
	protected List<String> illustrations = null;
	/** Whether a reference's popup starts with the reference. */
	protected boolean showTitle = false;

	public HtmlBuilder(Library library, OutputTarget target)
	{
		this.library = library;
		this.target = target;
	}

	/**
	 * The complete page for the chapter's text. A chapter of an HTML book is its HTML as it is,
	 * with the book's styles after the page's own and its scripts at the end.
	 */
	public String buildChapterHtml(BookCollection collection, Book book, Chapter chapter)
	{
		AppConfig config = library.getConfig();
		StringBuilder style = new StringBuilder();
		// The font size is in CSS pixels.
		style.append("body{font-size:").append(config.getFontSize()).append("px;line-height:1.5;margin:0.5em 0.8em;");
		String color = config.getTextColor();
		if (!color.isEmpty()) {
			style.append("color:").append(color).append(";");
		}
		String background = config.getBackgroundColor();
		if (!background.isEmpty()) {
			style.append("background-color:").append(background).append(";");
		}
		// The configured page border shows while the border setting is on
		String border = config.getStyleProperty("body", "border");
		// The border is added only when the style sets one and the "border-enabled" view setting
		// reads "true".
		if (!border.isEmpty() && config.getViewSettings().getBoolean("border-enabled")) {
			style.append("border:").append(border).append(";");
		}
		// These class names are the ones getBlockClass and CHARACTER produce. A new block class
		// needs a rule here to be styled.
		style.append("}")
				.append(".mt{font-size:1.4em;font-weight:bold;text-align:center;margin:0.5em 0}")
				.append(".s,.is{font-weight:bold;text-align:center;margin-top:0.8em}")
				.append(".r,.d{font-style:italic;text-align:center;font-size:0.9em}")
				.append(".p,.ip{text-indent:1em}")
				.append(".q1,.io1{margin-left:1em}.q2,.io2{margin-left:2em}.q3{margin-left:3em}")
				.append(".ili{margin-left:1em}.b{height:0.8em}")
				.append(".v{font-size:0.6em;vertical-align:super;margin:0 0.2em}")
				.append(".fn,.xr{font-size:0.7em;vertical-align:super;text-decoration:none}")
				.append(".w{color:inherit;text-decoration:none;border-bottom:1px dotted}")
				.append(config.hasFeature("show-red-letters") ? ".wj{color:#b00000}" : "")
				.append(config.getFeatures().getString("verse-layout").equals("one-per-line")
						? ".v::before{content:'\\A';white-space:pre}div>.v:first-child::before{content:none}" : "")
				.append(".add,.bk,.it,.em{font-style:italic}.nd,.sc{font-variant:small-caps}")
				.append(".bd{font-weight:bold}.fig{text-align:center}.fig img{max-width:100%}.cap{font-size:0.9em}")
				.append(".an{font-size:0.7em;text-decoration:none}");
		StringBuilder script = new StringBuilder();
		// Book CSS comes after the page's own rules, so with equal specificity the book's rules
		// win. Scripts are used only for HTML books.
		for (ResourceFile resource : book.getResources()) {
			if (resource.getType() == ResourceFile.Type.CSS) {
				style.append(resource.getContent());
			} else if (resource.getType() == ResourceFile.Type.JAVASCRIPT) {
				script.append(resource.getContent());
			}
		}
		// A null collection renders left to right.
		boolean rightToLeft = collection != null && collection.isRightToLeft();
		// Fresh counters start footnotes and cross references at 1 for the whole chapter, matching
		// findNote.
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>" + style + "</style></head><body"
				+ (rightToLeft ? " dir=\"rtl\"" : "") + ">" + (book.getFormat() == BookFormat.HTML ? chapter.getText() + "<script>" + script + "</script>"
				: render(chapter.getText(), collection, chapter.getAnnotations().getAnnotations(), new int[2]))
				+ "</body></html>";
	}

	/**
	 * The page of a chapter verse by verse: each verse of the first collection followed by the
	 * same verse of the others, each marked with its collection's name. Headings before a verse
	 * stay before it.
	 */
	public String buildVerseByVerseHtml(List<BookCollection> collections, Book book, Chapter chapter)
	{
		// At least one collection is required; get(0) throws on an empty list.
		BookCollection first = collections.get(0);
		if (book.getFormat() == BookFormat.HTML) {
			return buildChapterHtml(first, book, chapter);
		}
		String usfm = chapter.getText();
		List<Annotation> annotations = chapter.getAnnotations().getAnnotations();
		// Shared across every render call below so that note numbers run through the whole chapter
		// as findNote counts them. Per-call counters would restart at 1 after each verse.
		int[] notes = new int[2];
		StringBuilder body = new StringBuilder();
		Matcher verse = Pattern.compile("\\\\v\\s+(\\d+)").matcher(usfm);
		boolean found = verse.find();
		// Text before the first verse, such as titles, introduction and first heading, is rendered
		// once.
		body.append(render(usfm.substring(0, found ? verse.start() : usfm.length()), first, annotations, notes));
		while (found) {
			String number = verse.group(1);
			int start = verse.start();
			found = verse.find();
			String text = usfm.substring(start, found ? verse.start() : usfm.length());
			// A heading inside a verse's text belongs to the next verse. It is rendered after the
			// other collections' copies, so it stays before the verse it heads.
			Matcher heading = Pattern.compile("\\\\(?:s|ms|mr|r|sr|d|sp)\\d*\\s").matcher(text);
			int end = heading.find() ? heading.start() : text.length();
			body.append("<div class=\"vbv\"><div class=\"bc\">").append(escape(first.getName())).append("</div>")
					.append(render(text.substring(0, end), first, annotations, notes)).append("</div>");
			for (BookCollection other : collections.subList(1, collections.size())) {
				String otherText = library.getVerseText(other, new Reference(other.getId(), book.getId(), chapter.getNumber(), number));
				// A collection that lacks the verse is left out for that verse.
				if (!otherText.isEmpty()) {
					body.append("<div class=\"vbv\"><div class=\"bc\">").append(escape(other.getName()))
							.append("</div><div class=\"p\">").append(otherText).append("</div></div>");
				}
			}
			body.append(render(text.substring(end), first, annotations, notes));
		}
		// The full page is built only for its head and styles; its body is replaced below.
		String page = buildChapterHtml(first, book, chapter).replace("</style>", ".bc{font-size:0.7em;font-weight:bold}.vbv{margin-bottom:0.4em}</style>");
		// Finds the end of the body tag with or without a dir attribute.
		int bodyStart = page.indexOf('>', page.indexOf("<body")) + 1;
		return page.substring(0, bodyStart) + body + page.substring(page.lastIndexOf("</body>"));
	}

	/**
	 * The text of the chapter's footnote number index (from 1), or "" when there is none.
	 */
	public String getFootnoteHtml(Chapter chapter, int index)
	{
		return formatNote(findNote(chapter.getText(), false, index));
	}

	/**
	 * The text of the chapter's cross reference number index (from 1), or "" when there is none.
	 */
	public String getCrossReferenceHtml(Chapter chapter, int index)
	{
		return formatNote(findNote(chapter.getText(), true, index));
	}

	public void setShowTitle(boolean showTitle)
	{
		this.showTitle = showTitle;
	}

	/**
	 * The reference as the reader sees it, such as "John 3:16".
	 */
	public String buildTitle(BookCollection collection, Reference reference)
	{
		Book book = collection.getBook(reference.getBookId());
		// An unknown book shows its id, and an empty name falls back to the short name.
		String name = book == null ? reference.getBookId() : book.getName().isEmpty() ? book.getShortName() : book.getName();
		// "John 3" without verses, "John 3:16" with them.
		return name + " " + reference.getChapterNumber() + (reference.getVerses().isEmpty() ? "" : ":" + reference.getVerses());
	}

	/**
	 * The popup of a footnote ("F") or cross reference ("X"); the references a cross reference
	 * names link to them ("R:C01.GEN.1.1").
	 */
	public String buildLinkedItemHtml(BookCollection collection, LinkedItem item, ItemList items)
	{
		switch (item.getType()) {
			case "F":
				// The key is the decimal number from the link, such as "3" from "F:3".
				return getFootnoteHtml(item.getChapter(), Integer.parseInt(item.getKey()));
			case "X":
				// Only cross references have references linked in them.
				return linkReferences(collection, getCrossReferenceHtml(item.getChapter(), Integer.parseInt(item.getKey())));
			default:
				return "";
		}
	}

	public String buildMarkerItemHtml(BookCollection collection, MarkerItem item, ItemList items)
	{
		return buildLinkedItemHtml(collection, item, items);
	}

	/**
	 * The popup of a reference: its title (when shown) and its verse text.
	 */
	public String buildReferenceHtml(BookCollection collection, Reference reference, ItemList items)
	{
		String text = library.getVerseText(collection, reference);
		return showTitle ? "<b>" + escape(buildTitle(collection, reference)) + "</b><br>" + text : text;
	}

	public String buildIndexEntryHtml(BookCollection collection, IndexEntry entry, ItemList items)
	{
		return "<b>" + escape(entry.getWord()) + "</b> " + escape(entry.getText());
	}

	/**
	 * Makes each reference such as "Gen 1:1" or "GEN 1:1-3" (a book of the collection by id, name
	 * or short name, a chapter and optionally verses) a link to it.
	 */
	private static String linkReferences(BookCollection collection, String html)
	{
		Map<String, Book> names = new LinkedHashMap<>();
		for (Book book : collection.getBooks()) {
			for (String name : new String[]{book.getId(), book.getName(), book.getShortName()}) {
				if (!name.isEmpty()) {
					// Keys are escaped because they are matched against escaped note text. When
					// two books share a name, the later book wins.
					names.put(escape(name), book);
				}
			}
		}
		if (names.isEmpty()) {
			return html;
		}
		List<String> keys = new ArrayList<>(names.keySet());
		// Longer names are tried first, so where a name and a longer one both fit at the same
		// place, the longer one is linked.
		keys.sort((a, b) -> b.length() - a.length());
		StringBuilder alternatives = new StringBuilder();
		for (String key : keys) {
			alternatives.append(alternatives.length() > 0 ? "|" : "").append(Pattern.quote(key));
		}
		// The lookbehind stops a name from matching inside a word, so "Gen" in "Regen 1" is not
		// linked. "Gen 1" links a whole chapter, and "Gen 1:1–3" becomes verses "1-3".
		Matcher matcher = Pattern.compile("(?<![\\p{L}\\p{N}])(" + alternatives + ")\\.?\\s+(\\d+)(?::(\\d+(?:[-\u2013]\\d+)?))?")
				.matcher(html);
		StringBuffer out = new StringBuffer();
		while (matcher.find()) {
			String verses = matcher.group(3) != null ? matcher.group(3).replace('\u2013', '-') : "";
			Reference reference = new Reference(collection.getId(), names.get(matcher.group(1)).getId(),
					Integer.parseInt(matcher.group(2)), verses);
			// quoteReplacement keeps any '$' or '\' in the text from being read as a group
			// reference.
			matcher.appendReplacement(out, Matcher.quoteReplacement("<a href=\"R:" + reference + "\">" + matcher.group() + "</a>"));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	/**
	 * Renders the USFM as HTML. A highlighted verse's text takes its colour; a bookmarked or noted
	 * verse has a mark after its number that links to the annotation ("A:index in the list").
	 * Footnotes and cross references are numbered on from the counts in notes[0] and notes[1].
	 */
	private String render(String usfm, BookCollection collection, List<Annotation> annotations, int[] notes)
	{
		// Verse numbers are hidden when either the app or the collection sets "false"; a missing
		// setting shows them. The numbered span is written either way, so "v16" anchors always
		// exist.
		boolean showVerses = !library.getConfig().getFeatures().getString("show-verse-numbers").equals("false")
				&& (collection == null || !collection.getFeatures().getString("show-verse-numbers").equals("false"));
		StringBuilder out = new StringBuilder();
		// spans counts the character spans still open; every block end closes them all. open tells
		// whether a div is open. hidden tells whether the current block's text is dropped.
		int spans = 0;
		boolean open = false;
		boolean hidden = false;
		String highlight = "";
		// The order of TOKEN's alternatives matters. A whole note span must win over the bare
		// marker branch, and \v must win so its number is taken. A lone backslash is read as text
		// so that matching never stalls.
		Matcher matcher = TOKEN.matcher(usfm);
		while (matcher.find()) {
			String kind = matcher.group(1);
			String marker = matcher.group(4);
			if (kind != null) {
				boolean cross = kind.equals("x");
				if (cross) {
					// Counted before the hidden check so that notes in hidden blocks still use up
					// a number, as they do in findNote.
					notes[1]++;
				} else if (kind.startsWith("f") && !kind.equals("fig")) {
					notes[0]++;
				}
				// \ca, \va and \vp content is dropped.
				if (hidden || kind.equals("ca") || kind.equals("va") || kind.equals("vp")) {
					continue;
				}
				if (!open) {
					out.append("<div class=\"p\">");
					open = true;
				}
				if (kind.equals("w")) {
					// Only the word before '|' is kept: "grace|lemma" gives "grace".
					String word = escape(matcher.group(2).split("\\|")[0].trim());
					out.append(library.getConfig().hasFeature("show-glossary-words")
							? "<a class=\"w\" href=\"W:" + word + "\">" + word + "</a>" : word);
				} else if (kind.equals("fig")) {
					out.append(buildFigure(matcher.group(2)));
				} else if (kind.equals("jmp")) {
					// A \jmp link, "text|link-href="C02.JHN.3"", becomes "R:C02.JHN.3"
					Matcher href = Pattern.compile("link-href=\"([^\"]*)\"").matcher(matcher.group(2));
					String text = escape(matcher.group(2).split("\\|")[0]);
					out.append(href.find() ? "<a href=\"R:" + escape(href.group(1)) + "\">" + text + "</a>" : text);
				} else {
					// A footnote link reads "F:3" and shows "*"; a cross reference link reads
					// "X:2" and shows "+".
					out.append(cross ? "<a class=\"xr\" href=\"X:" + notes[1] + "\">+</a>"
							: "<a class=\"fn\" href=\"F:" + notes[0] + "\">*</a>");
				}
			} else if (matcher.group(3) != null) {
				// A verse ends a hidden block: its text starts a new paragraph and shows.
				if (!open) {
					out.append("<div class=\"p\">");
					open = true;
					hidden = false;
				}
				// The verse text is used as written, so "16-17" gives the id "v16-17".
				String verse = escape(matcher.group(3));
				out.append("<span class=\"v\" id=\"v" + verse + "\">" + (showVerses ? verse : "") + "</span>");
				// A highlight lasts only until the next verse.
				highlight = "";
				for (int i = 0; i < annotations.size(); i++) {
					Annotation annotation = annotations.get(i);
					// Matched on the verse text exactly, so an annotation on "16-17" does not
					// match verse "16". With several highlights the last one wins. The link
					// carries the annotation's index in this list.
					if (annotation.getReference().getVerses().equals(verse)) {
						if (annotation.getType() == AnnotationType.HIGHLIGHT) {
							highlight = annotation.getColor();
						} else {
							out.append("<a class=\"an\" href=\"A:" + i + "\">"
									+ (annotation.getType() == AnnotationType.NOTE ? "&#128221;" : "&#128278;") + "</a>");
						}
					}
				}
			} else if (marker != null) {
				// A closing marker closes the innermost span, and only for a character marker when
				// a span is open. Other closing markers are dropped.
				if (matcher.group(5) != null) {
					if (spans > 0 && CHARACTER.contains(marker)) {
						out.append("</span>");
						spans--;
					}
					continue;
				}
				if (CHARACTER.contains(marker)) {
					if (!hidden) {
						if (!open) {
							out.append("<div class=\"p\">");
							open = true;
						}
						out.append("<span class=\"").append(marker).append("\">");
						spans++;
					}
					continue;
				}
				// A marker that is neither a character nor a block marker (null) is dropped
				// without output.
				String block = getBlockClass(marker);
				if (block != null) {
					if (open) {
						for (; spans > 0; spans--) {
							out.append("</span>");
						}
						out.append("</div>");
					}
					open = false;
					hidden = block.isEmpty();
					// Headings and hidden blocks clear the highlight, so neither they nor the rest
					// of that verse after them take the colour.
					if (Arrays.asList("s", "mt", "r", "d", "is", "").contains(block)) {
						highlight = "";
					}
					// \b leaves an empty spacer, and the text after it opens a new paragraph.
					if (block.equals("b")) {
						out.append("<div class=\"b\"></div>");
					} else if (!hidden) {
						out.append("<div class=\"" + block + "\">");
						open = true;
					}
				}
			} else if (!hidden) {
				// Line breaks and runs of spaces become a single space.
				String text = matcher.group(6).replaceAll("\\s+", " ");
				// Whitespace between blocks does not open an empty paragraph.
				if (!open && text.trim().isEmpty()) {
					continue;
				}
				if (!open) {
					out.append("<div class=\"p\">");
					open = true;
				}
				out.append(highlight.isEmpty() ? escape(text)
						: "<span style=\"background-color:" + highlight + "\">" + escape(text) + "</span>");
			}
		}
		if (open) {
			for (; spans > 0; spans--) {
				out.append("</span>");
			}
			out.append("</div>");
		}
		return out.toString();
	}

	/**
	 * The class of the block a paragraph-level marker starts: "" for one whose text is not shown,
	 * null for a marker that is not paragraph level.
	 */
	private static String getBlockClass(String marker)
	{
		// Trailing digits give the level: "q2" gives base "q" and level "2", and "mt1" gives "mt".
		String base = marker.replaceAll("\\d+$", "");
		String level = marker.substring(base.length());
		switch (base) {
			case "id": case "ide": case "usfm": case "h": case "toc": case "toca": case "rem": case "sts":
			case "c": case "cl": case "cp": case "ie": case "periph":
				// Hidden blocks. The chapter number after \c falls inside one and is dropped.
				return "";
			case "s": case "sp": case "is": case "iot": case "imt": case "mt": case "mte": case "ms": case "imte":
				return base.equals("s") || base.equals("sp") ? "s" : base.equals("is") || base.equals("iot") ? "is" : "mt";
			case "r": case "sr": case "mr":
				return "r";
			case "d": case "cd":
				return "d";
			case "p": case "m": case "pi": case "nb": case "pmo": case "pm": case "pmc": case "pmr": case "pc":
			case "pr": case "mi": case "po": case "ph": case "cls": case "li": case "lh": case "lf": case "lit":
				return "p";
			case "q": case "qm":
				// \q gives q1, and \q3 gives q3.
				return "q" + (level.isEmpty() ? "1" : level);
			case "qr": case "qc": case "qd": case "qa": case "iq":
				return "q1";
			case "ip": case "im": case "ipi": case "imi": case "ipq": case "imq": case "ipr": case "iex":
				return "ip";
			case "io":
				return "io" + (level.isEmpty() ? "1" : level);
			case "ili":
				return "ili";
			case "b": case "ib":
				return "b";
			default:
				return null;
		}
	}

	/**
	 * A picture: "caption|src="file" ..." (USFM 3) or "description|file|size|..." (USFM 2). Left
	 * out when a list of illustrations was given and does not hold the file.
	 */
	private String buildFigure(String content)
	{
		// The limit -1 keeps trailing empty fields, so field positions stay fixed.
		String[] parts = content.split("\\|", -1);
		String file = "";
		String caption = parts[0].trim();
		if (parts.length > 1) {
			Matcher source = Pattern.compile("src=\"([^\"]*)\"").matcher(parts[1]);
			if (source.find()) {
				file = source.group(1).trim();
			} else {
				file = parts[1].trim();
				// USFM 2 keeps the caption in field 5, used when it is not empty:
				// "desc|pic.jpg|col|||Caption|" gives pic.jpg captioned "Caption".
				caption = parts.length > 5 && !parts[5].trim().isEmpty() ? parts[5].trim() : caption;
			}
		}
		// A picture without a file is left out.
		if (file.isEmpty() || illustrations != null && !illustrations.contains(file)) {
			return "";
		}
		// The image path is relative to the page, under "illustrations/".
		return "<div class=\"fig\"><a href=\"I:" + escape(file) + "\"><img src=\"illustrations/" + escape(file)
				+ "\"></a>" + (caption.isEmpty() ? "" : "<div class=\"cap\">" + escape(caption) + "</div>") + "</div>";
	}

	/**
	 * The USFM inside the index-th footnote (\f or \fe) or cross reference (\x), or null.
	 */
	private static String findNote(String usfm, boolean cross, int index)
	{
		Matcher matcher = TOKEN.matcher(usfm);
		int count = 0;
		while (matcher.find()) {
			String kind = matcher.group(1);
			// Counts exactly as render does: every \x, or every \f and \fe, in text order. An
			// index below 1 finds nothing.
			if (kind != null && (cross ? kind.equals("x") : kind.equals("f") || kind.equals("fe")) && ++count == index) {
				return matcher.group(2);
			}
		}
		return null;
	}

	/**
	 * A note's text without its caller and markers, the origin reference in bold.
	 */
	private static String formatNote(String note)
	{
		if (note == null) {
			return "";
		}
		// Escaped first, so the <b> tags added below stay markup. The caller is dropped: "+ \fr
		// 3:16 \ft text" becomes "\fr 3:16 \ft text".
		String text = escape(note.replaceFirst("^\\s*[^\\\\\\s]*\\s*", ""));
		// Removes the attributes of a \w word: "\w grace|lemma\w*" becomes "\w grace\w*".
		text = text.replaceAll("\\|[^\\\\]*(?=\\\\\\+?w\\*)", "");
		// "\fr 3:16 \ft For" becomes "<b>3:16</b> For".
		text = text.replaceAll("\\\\(?:fr|xo)\\s+([^\\\\]*?)\\s*(?=\\\\|$)", "<b>$1</b> ");
		text = text.replaceAll("\\\\\\+?[A-Za-z]+\\d*(?:\\*|\\s?)", "");
		return text.replaceAll("\\s+", " ").trim();
	}

	private static String escape(String text)
	{
		// '&' is replaced first so that the entities added after it are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
