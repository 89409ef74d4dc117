/*
 * Fills a Library from the app configuration XML, or a single Book from its details file,
 * depending on whether setBook was called. The caller sets the input stream and either the project
 * or the book, then calls parse. readDocument builds the DOM, and parseAppConfig sends each direct
 * child of the root, by tag name, to a reader that writes into project.getConfig(), the project's
 * collections or its contents. The value helpers report bad input as IllegalArgumentException,
 * which parse turns into IOException, so callers only need to handle one exception type.
 */
package lib.app.core.shared.scripture.io.config;

import core.app.lib.engine.common.AppConfig;
import core.app.lib.engine.common.config.CustomMenuItem;
import core.app.lib.engine.common.config.FeatureSet;
import core.app.lib.engine.common.config.links.DeepLinkChannel;
import core.app.lib.engine.common.config.themes.ColorTheme;
import core.app.lib.engine.scripture.contents.BackNavigation;
import core.app.lib.engine.scripture.contents.Contents;
import core.app.lib.engine.scripture.contents.ContentsItem;
import core.app.lib.engine.scripture.contents.ContentsPage;
import core.app.lib.engine.scripture.contents.StartupMode;
import core.app.lib.engine.scripture.display.LayoutMode;
import core.app.lib.engine.scripture.layout.LayoutList;
import core.app.lib.engine.scripture.layout.PaneLayout;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.BookFormat;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.IndexEntry;
import core.app.lib.engine.scripture.model.Library;
import core.app.lib.engine.scripture.model.Reference;
import lib.app.core.shared.base.config.ResourceFile;
import lib.app.core.shared.scripture.model.BookType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the app configuration (root element of any name holding features, display settings,
 * styles, analytics, layouts, collections, about text, colour themes, deep links, drawer items and
 * contents) into a Library, or, when a book has been set, a
 * book details file (a single book element) into that book.
 *
 * <pre>
 * &lt;app&gt;
 *   &lt;features&gt;&lt;feature name="search" value="true"/&gt;&lt;/features&gt;
 *   &lt;default-chapter&gt;1&lt;/default-chapter&gt;
 *   &lt;font-size&gt;20&lt;/font-size&gt;
 *   &lt;contents-font-size&gt;20&lt;/contents-font-size&gt;
 *   &lt;color-theme&gt;Normal&lt;/color-theme&gt;
 *   &lt;styles&gt;&lt;style selector="body" property="background-color" value="#FFFFFF"/&gt;&lt;/styles&gt;
 *   &lt;analytics enabled="false"/&gt;
 *   &lt;language&gt;en&lt;/language&gt;
 *   &lt;about&gt;&lt;![CDATA[&lt;p&gt;...&lt;/p&gt;]]&gt;&lt;/about&gt;
 *   &lt;color-themes&gt;&lt;theme name="Normal" background="#FFFFFF" text="#000000"/&gt;&lt;/color-themes&gt;
 *   &lt;deep-links&gt;&lt;channel prefix="https://example.org/bible/"/&gt;&lt;/deep-links&gt;
 *   &lt;menu-items&gt;&lt;item title="Website" link="https://example.org/"/&gt;&lt;/menu-items&gt;
 *   &lt;verses-of-the-day&gt;&lt;verse ref="JHN.3.16"/&gt;&lt;/verses-of-the-day&gt;
 *   &lt;contents startup="contents|previous-reference" back="up|back"&gt;
 *     &lt;feature name="show-text-size-button" value="true"/&gt;
 *     &lt;page id="home" title="Contents"&gt;
 *       &lt;item title="John" ref="C01.JHN.1"/&gt;&lt;item title="Gospels" page="gospels"/&gt;
 *       &lt;item title="John and Genesis" ref="C01.JHN.1" layout="two-pane"&gt;&lt;collection id="C01"/&gt;...&lt;/item&gt;
 *     &lt;/page&gt;
 *   &lt;/contents&gt;
 *   &lt;layouts current="single"&gt;
 *     &lt;layout mode="two-pane"&gt;&lt;collection id="C01"/&gt;&lt;collection id="C02"/&gt;
 *       &lt;feature name="link" value="true"/&gt;&lt;property name="size-portrait" value="50"/&gt;
 *     &lt;/layout&gt;
 *   &lt;/layouts&gt;
 *   &lt;collections&gt;
 *     &lt;collection id="C01" name="..." direction="ltr"&gt;
 *       &lt;feature name="bc-allow-copy-text" value="true"/&gt;
 *       &lt;book id="JHN" name="John" abbreviation="Jn" file="C01-43-JHN.usfm"&gt;
 *         &lt;chapter number="1" audio="..." timing="..."/&gt;
 *       &lt;/book&gt;
 *       &lt;index&gt;&lt;entry word="Word"&gt;text&lt;/entry&gt;&lt;/index&gt;
 *     &lt;/collection&gt;
 *   &lt;/collections&gt;
 * &lt;/app&gt;
 * </pre>
 *
 * Unknown elements and attributes are skipped; a missing id or name, an unknown layout mode,
 * book type, book format or direction, and a malformed number are errors (IOException).
 */
public class ConfigParser
{
	/**
	 * Target of the app configuration; parse requires it only when no book has been set.
	 */
	private Library project = null;
	private BookCollection bookCollection = null;
	/**
	 * When non-null, parse reads a details file into this book and ignores project.
	 */
	private Book book = null;
	/**
	 * parse fails with IOException before reading anything when this is null.
	 */
	private InputStream inputStream = null;
	private String systemVersion = "";

	public ConfigParser()
	{
	}

	public void setProject(Library project)
	{
		this.project = project;
	}

	/**
	 * The Android release the app runs on, kept for entries that depend on it.
	 */
	public void setSystemVersion(String version)
	{
		// A null version is stored as an empty string, so the field is never null.
		systemVersion = version != null ? version : "";
	}

	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}

	public void setBookCollection(BookCollection collection)
	{
		bookCollection = collection;
	}

	/**
	 * With a book set, parse() reads a details file for that book instead of the app
	 * configuration.
	 */
	public void setBook(Book book)
	{
		this.book = book;
	}

	public void parse() throws IOException
	{
		if (inputStream == null) {
			throw new IOException("No configuration to read");
		}
		// Kept outside the try because readDocument already reports its own failures as
		// IOException. As a result, a malformed document is reported before a missing project.
		Element root = readDocument().getDocumentElement();
		try {
			// A set book takes precedence, so project may stay null in details mode.
			if (book != null) {
				parseDetails(root);
			} else {
				if (project == null) {
					throw new IOException("No project to fill");
				}
				parseAppConfig(root);
			}
		} catch (IllegalArgumentException e) {
			// The helpers' IllegalArgumentException messages, for example "Unknown book type: x",
			// become the IOException message, and the cause is kept.
			throw new IOException(e.getMessage(), e);
		}
	}

	private Document readDocument() throws IOException
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, getTagName returns the name exactly as written, so the
			// tag switches below match plain names such as "features".
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			factory.setIgnoringComments(true);
			// Entity references are left as reference nodes instead of being replaced with their
			// replacement text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The default handler prints to the console; errors are reported through IOException.
			builder.setErrorHandler(new ErrorHandler()
			{
				@Override
				public void warning(SAXParseException e)
				{
				}

				@Override
				public void error(SAXParseException e) throws SAXException
				{
					// Rethrowing stops parsing at the first recoverable error instead of
					// continuing; warnings above are dropped.
					throw e;
				}

				@Override
				public void fatalError(SAXParseException e) throws SAXException
				{
					throw e;
				}
			});
			return builder.parse(inputStream);
		} catch (ParserConfigurationException | SAXException e) {
			// Parser and SAX failures become IOException with a fixed prefix, for example "Invalid
			// configuration: ..." followed by the parser's message.
			throw new IOException("Invalid configuration: " + e.getMessage(), e);
		}
	}

	// ---- App configuration ----

	private void parseAppConfig(Element root)
	{
		// Every section writes into objects that already hang off this config. List sections use
		// add, so two color-themes blocks contribute the themes of both.
		AppConfig config = project.getConfig();
		// Only direct children of the root are handled, and they are applied in file order; with
		// two font-size elements, setFontSize is called twice and the later value is the last one
		// set.
		for (Element element : children(root)) {
			switch (element.getTagName()) {
				case "features":
					readFeatures(element, config.getFeatures());
					break;
				case "default-chapter":
					// toInt trims the text, so "<default-chapter> 3 </default-chapter>" gives 3,
					// while "three" fails with a message naming default-chapter.
					config.setDefaultChapter(toInt(element.getTagName(), textOf(element)));
					break;
				case "font-size":
					config.setFontSize(toInt(element.getTagName(), textOf(element)));
					break;
				case "contents-font-size":
					config.setContentsFontSize(toInt(element.getTagName(), textOf(element)));
					break;
				case "color-theme":
					config.setColorTheme(textOf(element));
					break;
				case "styles":
					readStyles(element, config);
					break;
				case "analytics":
					// A missing enabled attribute reads as "" and so as false.
					config.getAnalyticsSettings().setEnabled(toBoolean(element.getAttribute("enabled")));
					break;
				case "layouts":
					readLayouts(element, config.getLayouts());
					break;
				case "collections":
					readCollections(element);
					break;
				case "language":
					// Language is stored on the project, not on the config.
					project.setLanguage(textOf(element));
					break;
				case "about":
					config.setAboutText(textOf(element));
					break;
				case "color-themes":
					for (Element theme : children(element, "theme")) {
						// Only the theme name is required; background and text may be empty
						// strings.
						config.getColorThemes().add(new ColorTheme(required(theme, "name"),
								theme.getAttribute("background"), theme.getAttribute("text")));
					}
					break;
				case "deep-links":
					for (Element channel : children(element, "channel")) {
						config.getDeepLinkSettings().getChannels().add(new DeepLinkChannel(required(channel, "prefix")));
					}
					break;
				case "menu-items":
					for (Element item : children(element, "item")) {
						config.getCustomMenuItems().add(new CustomMenuItem(required(item, "title"), required(item, "link")));
					}
					break;
				case "verses-of-the-day":
					for (Element verse : children(element, "verse")) {
						// Verse-of-the-day references are kept as raw strings, unlike contents
						// items, which are parsed into Reference.
						config.getVerseOfTheDayReferences().add(required(verse, "ref"));
					}
					break;
				case "contents":
					readContents(element, project.getContents());
					break;
				case "strings":
					for (Element string : children(element, "string")) {
						config.getStrings().setString(required(string, "name"), textOf(string));
					}
					break;
				// Unrecognised tags are skipped without error.
				default:
					break;
			}
		}
	}

	/**
	 * Reads only direct feature children. Because of this, the feature elements inside a layout, a
	 * collection or the contents element go to that object's own set and not to the app features.
	 * A missing value attribute is passed as "".
	 */
	private void readFeatures(Element parent, FeatureSet features)
	{
		for (Element element : children(parent, "feature")) {
			features.setString(required(element, "name"), element.getAttribute("value"));
		}
	}

	private void readProperties(Element parent, FeatureSet properties)
	{
		for (Element element : children(parent, "property")) {
			properties.setString(required(element, "name"), element.getAttribute("value"));
		}
	}

	/**
	 * Both selector and property are required; the value may be empty.
	 */
	private void readStyles(Element parent, AppConfig config)
	{
		for (Element element : children(parent, "style")) {
			config.setStyleProperty(required(element, "selector"), required(element, "property"),
					element.getAttribute("value"));
		}
	}

	private void readLayouts(Element parent, LayoutList layouts)
	{
		for (Element element : children(parent, "layout")) {
			LayoutMode mode = toLayoutMode(required(element, "mode"));
			// contains also sees layouts added by an earlier layouts element, so a mode repeated
			// across two blocks is rejected as well.
			if (layouts.contains(mode)) {
				throw new IllegalArgumentException("Layout " + mode.getName() + " is given twice");
			}
			PaneLayout layout = new PaneLayout(mode);
			for (Element collection : children(element, "collection")) {
				layout.getCollectionIds().addId(required(collection, "id"));
			}
			readFeatures(element, layout.getFeatures());
			readProperties(element, layout.getProperties());
			layouts.add(layout);
		}
		// The current mode must name a layout that is now in the list. For example,
		// current="single" with only a two-pane layout fails with "Current layout single is not
		// listed", and an unknown name fails earlier, inside toLayoutMode.
		String current = parent.getAttribute("current");
		if (current.length() > 0) {
			LayoutMode mode = toLayoutMode(current);
			if (!layouts.contains(mode)) {
				throw new IllegalArgumentException("Current layout " + current + " is not listed");
			}
			layouts.setLayout(mode);
		} else {
			// With no current attribute, the first layout in the list becomes the current one.
			layouts.setLayout(layouts.getFirstLayout());
		}
	}

	private void readCollections(Element parent)
	{
		for (Element element : children(parent, "collection")) {
			String id = required(element, "id");
			// Collection ids must be unique across the whole project, and book ids unique within a
			// collection. Note that a duplicate book error message shows the collection id and the
			// book id joined by "/".
			if (project.getCollectionById(id) != null) {
				throw new IllegalArgumentException("Collection " + id + " is given twice");
			}
			BookCollection collection = new BookCollection(id);
			collection.setName(element.getAttribute("name"));
			collection.setRightToLeft(isRightToLeft(element.getAttribute("direction")));
			readFeatures(element, collection.getFeatures());
			for (Element bookElement : children(element, "book")) {
				String bookId = required(bookElement, "id");
				if (collection.hasBook(bookId)) {
					throw new IllegalArgumentException("Book " + id + "/" + bookId + " is given twice");
				}
				Book newBook = new Book(bookId);
				// Passes allowDetails as true, so a book in the configuration may name a details
				// file to read later.
				readBook(bookElement, newBook, true);
				collection.addBook(newBook);
			}
			// Entries from several index elements within one collection all go into the same
			// index.
			for (Element index : children(element, "index")) {
				for (Element entry : children(index, "entry")) {
					collection.getIndex().addEntry(new IndexEntry(required(entry, "word"), textOf(entry)));
				}
			}
			// The collection is added only after its books and index have been read. If one fails
			// partway through, collections read earlier remain in the project and this one is left
			// out.
			project.addCollection(collection);
		}
	}

	// ---- Contents ----

	private void readContents(Element parent, Contents contents)
	{
		// getAttribute returns "" for an absent attribute, so a missing startup attribute selects
		// SHOW_CONTENTS and a missing back attribute selects UP_NAVIGATION.
		switch (parent.getAttribute("startup")) {
			case "":
			case "contents":
				contents.setStartupMode(StartupMode.SHOW_CONTENTS);
				break;
			case "previous-reference":
				contents.setStartupMode(StartupMode.GO_TO_PREVIOUS_REFERENCE);
				break;
			default:
				throw new IllegalArgumentException("Unknown contents startup: " + parent.getAttribute("startup"));
		}
		switch (parent.getAttribute("back")) {
			case "":
			case "up":
				contents.setBackNavigation(BackNavigation.UP_NAVIGATION);
				break;
			case "back":
				contents.setBackNavigation(BackNavigation.BACK_NAVIGATION);
				break;
			default:
				throw new IllegalArgumentException("Unknown contents back navigation: " + parent.getAttribute("back"));
		}
		readFeatures(parent, contents.getFeatures());
		for (Element element : children(parent, "page")) {
			String id = required(element, "id");
			// Page ids must be unique within the contents.
			if (contents.getPage(id) != null) {
				throw new IllegalArgumentException("Contents page " + id + " is given twice");
			}
			ContentsPage page = new ContentsPage(id, element.getAttribute("title"));
			for (Element item : children(element, "item")) {
				// An empty or missing ref is passed as a null Reference. The page attribute is
				// passed through as-is, so it is "" when absent.
				String ref = item.getAttribute("ref");
				PaneLayout layout = null;
				// A layout is built only when the attribute exists. An empty layout="" still
				// reaches toLayoutMode and fails there unless some mode's name is empty. These
				// item layouts are not added to the config's layout list.
				if (item.hasAttribute("layout")) {
					layout = new PaneLayout(toLayoutMode(item.getAttribute("layout")));
					for (Element collection : children(item, "collection")) {
						layout.getCollectionIds().addId(required(collection, "id"));
					}
				}
				page.getItems().add(new ContentsItem(required(item, "title"), ref.isEmpty() ? null : new Reference(ref),
						item.getAttribute("page"), layout));
			}
			contents.addPage(page);
		}
	}

	// ---- Books ----

	/**
	 * A details file holds one book element, as the root or inside another element.
	 */
	private void parseDetails(Element root)
	{
		// Uses the root when it is itself a book element. Otherwise it takes the first book
		// element anywhere below the root in document order, not only among direct children.
		Element bookElement = null;
		if ("book".equals(root.getTagName())) {
			bookElement = root;
		} else {
			NodeList list = root.getElementsByTagName("book");
			if (list.getLength() > 0) {
				bookElement = (Element) list.item(0);
			}
		}
		if (bookElement == null) {
			throw new IllegalArgumentException("No book element in the details of " + book.getId());
		}
		String id = bookElement.getAttribute("id");
		// The id attribute is optional; if given, it must equal the target book's id.
		if (id.length() > 0 && !id.equals(book.getId())) {
			throw new IllegalArgumentException("Details for " + id + " given for book " + book.getId());
		}
		// Passes allowDetails as false, so a details file cannot point to another details file.
		readBook(bookElement, book, false);
	}

	/**
	 * Only attributes that are present are applied. A details file therefore changes just the
	 * values it names and leaves the rest as the configuration set them.
	 */
	private void readBook(Element element, Book target, boolean allowDetails)
	{
		if (element.hasAttribute("name")) {
			target.setName(element.getAttribute("name"));
		}
		if (element.hasAttribute("abbreviation")) {
			target.setShortName(element.getAttribute("abbreviation"));
		}
		if (element.hasAttribute("type")) {
			target.setType(toBookType(element.getAttribute("type")));
		}
		if (element.hasAttribute("format")) {
			target.setFormat(toBookFormat(element.getAttribute("format")));
		}
		if (element.hasAttribute("pinned")) {
			target.setPinned(toBoolean(element.getAttribute("pinned")));
		}
		if (element.hasAttribute("full-screen")) {
			target.setFullScreen(toBoolean(element.getAttribute("full-screen")));
		}
		if (element.hasAttribute("single-page")) {
			target.setSinglePage(toBoolean(element.getAttribute("single-page")));
		}
		if (element.hasAttribute("audio")) {
			target.setAudioFile(element.getAttribute("audio"));
		}
		// If either index attribute is present, both are passed, and the missing one arrives as
		// "".
		if (element.hasAttribute("index1") || element.hasAttribute("index2")) {
			target.setIndexFiles(element.getAttribute("index1"), element.getAttribute("index2"));
		}
		if (allowDetails && element.hasAttribute("details")) {
			target.setDetailsFile(element.getAttribute("details"));
		}

		// The file attribute comes first, followed by the file children in document order.
		List<String> files = new ArrayList<>();
		if (element.getAttribute("file").length() > 0) {
			files.add(element.getAttribute("file"));
		}
		for (Element file : children(element, "file")) {
			String name = file.hasAttribute("name") ? file.getAttribute("name") : textOf(file);
			if (name.length() == 0) {
				throw new IllegalArgumentException("Empty file entry in book " + target.getId());
			}
			files.add(name);
		}
		for (String file : files) {
			target.addSourceFile(file);
			// Reads the format after the format attribute above has been applied. If a details
			// file adds a file to a book the configuration marked format="html", the file is also
			// registered as an HTML resource.
			if (target.getFormat() == BookFormat.HTML) {
				target.getResources().add(new ResourceFile(ResourceFile.Type.HTML, file));
			}
		}
		for (Element resource : children(element, "resource")) {
			target.getResources().add(new ResourceFile(toResourceType(required(resource, "type")),
					required(resource, "file")));
		}

		for (Element chapterElement : children(element, "chapter")) {
			// The number attribute is required and must parse as an integer; audio, timing and
			// title are set only when present.
			int number = toInt("chapter number", required(chapterElement, "number"));
			Chapter chapter = target.addChapter(number);
			if (chapterElement.hasAttribute("audio")) {
				chapter.setAudioFile(chapterElement.getAttribute("audio"));
			}
			if (chapterElement.hasAttribute("timing")) {
				chapter.setTimingFile(chapterElement.getAttribute("timing"));
			}
			if (chapterElement.hasAttribute("title")) {
				chapter.setCustomTitle(chapterElement.getAttribute("title"));
			}
		}
	}

	// ---- Values ----

	private static LayoutMode toLayoutMode(String name)
	{
		// Compares with getName exactly, so the match is case-sensitive.
		for (LayoutMode mode : LayoutMode.values()) {
			if (mode.getName().equals(name)) {
				return mode;
			}
		}
		throw new IllegalArgumentException("Unknown layout mode: " + name);
	}

	private static BookType toBookType(String name)
	{
		switch (name) {
			case "scripture":
				return BookType.SCRIPTURE;
			case "song-book":
				return BookType.SONG_BOOK;
			case "media":
				return BookType.MEDIA;
			default:
				throw new IllegalArgumentException("Unknown book type: " + name);
		}
	}

	private static BookFormat toBookFormat(String name)
	{
		switch (name) {
			// "sfm" and "usfm" both map to SFM.
			case "sfm":
			case "usfm":
				return BookFormat.SFM;
			case "html":
				return BookFormat.HTML;
			default:
				throw new IllegalArgumentException("Unknown book format: " + name);
		}
	}

	private static ResourceFile.Type toResourceType(String name)
	{
		switch (name) {
			case "html":
				return ResourceFile.Type.HTML;
			case "css":
				return ResourceFile.Type.CSS;
			case "javascript":
				return ResourceFile.Type.JAVASCRIPT;
			case "image":
				return ResourceFile.Type.IMAGE;
			default:
				throw new IllegalArgumentException("Unknown resource type: " + name);
		}
	}

	private static boolean isRightToLeft(String direction)
	{
		switch (direction) {
			case "":
			case "ltr":
				return false;
			case "rtl":
				return true;
			default:
				throw new IllegalArgumentException("Unknown direction: " + direction);
		}
	}

	/**
	 * Matching is case-insensitive after trimming, so " TRUE " gives true, and anything else,
	 * including "yes", "1" or "", gives false.
	 */
	private static boolean toBoolean(String value)
	{
		return "true".equalsIgnoreCase(value.trim());
	}

	private static int toInt(String what, String value)
	{
		try {
			// Values out of int range, such as "99999999999", also throw NumberFormatException.
			// The error message quotes the untrimmed value.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a number for " + what + ": '" + value + "'");
		}
	}

	private static String required(Element element, String attribute)
	{
		String value = element.getAttribute(attribute);
		// An absent attribute and an empty one are treated the same, since getAttribute returns ""
		// for both; a value of only spaces passes this check.
		if (value.length() == 0) {
			throw new IllegalArgumentException("<" + element.getTagName() + "> needs the attribute " + attribute);
		}
		return value;
	}

	private static String textOf(Element element)
	{
		// getTextContent joins all descendant text, including CDATA, so an about section wrapped
		// in CDATA yields its raw HTML, trimmed.
		return element.getTextContent().trim();
	}

	private static List<Element> children(Element parent)
	{
		return children(parent, null);
	}

	/**
	 * The direct child elements, all of them or those with the tag name given.
	 */
	private static List<Element> children(Element parent, String tagName)
	{
		List<Element> elements = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& (tagName == null || tagName.equals(((Element) node).getTagName()))) {
				elements.add((Element) node);
			}
		}
		return elements;
	}
}
