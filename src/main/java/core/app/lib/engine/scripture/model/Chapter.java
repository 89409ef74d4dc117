package core.app.lib.engine.scripture.model;

import core.app.lib.scripture.annotation.AnnotationSet;

/**
 * One chapter of a book, or its introduction (number 0). Its text is kept as USFM; the HTML built
 * from it is cached until the text or the annotations change.
 */
public class Chapter
{
	private final int number;
	private String text = "";
	private String html = null;
	private String customTitle = "";
	private String audioFile = "";
	private String timingFile = "";
	private boolean loaded = false;
	private boolean htmlPage = false;
	private AnnotationSet annotations = new AnnotationSet();

	public Chapter(int number)
	{
		this.number = number;
	}

	public int getNumber()
	{
		return number;
	}

	public String getNumberText()
	{
		return Integer.toString(number);
	}

	public boolean isIntroduction()
	{
		return number == 0;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
		// New text drops the cached HTML and marks the chapter loaded, even when the text is "".
		this.html = null;
		this.loaded = true;
	}

	/**
	 * Text of an HTML book's page, which has no USFM markers.
	 */
	public void setHtmlText(String text)
	{
		setText(text);
		// Set after setText. Nothing here clears this flag, so later setText calls keep treating
		// the chapter as an HTML page.
		htmlPage = true;
	}

	/**
	 * A loaded chapter without verses (the introduction counts its paragraphs instead); an HTML
	 * page without text.
	 */
	public boolean isEmpty()
	{
		// An unloaded chapter is never empty. "\\i" matches any marker beginning with \i, but a
		// verse needs "\\v " followed by a space.
		return loaded && (htmlPage ? text.trim().isEmpty() : !text.contains(isIntroduction() ? "\\i" : "\\v "));
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void unload()
	{
		// Annotations, custom title, audio and timing settings are kept.
		text = "";
		html = null;
		loaded = false;
	}

	public String getHtml()
	{
		return html;
	}

	public void setHtml(String html)
	{
		this.html = html;
	}

	public boolean hasHeading()
	{
		// Matches any marker beginning with \s.
		return text.contains("\\s");
	}

	public String getCustomTitle()
	{
		return customTitle;
	}

	public void setCustomTitle(String title)
	{
		customTitle = title;
	}

	public boolean hasCustomTitle()
	{
		return customTitle.length() > 0;
	}

	public String getAudioFile()
	{
		return audioFile;
	}

	public void setAudioFile(String file)
	{
		audioFile = file;
	}

	public boolean hasAudio()
	{
		return audioFile.length() > 0;
	}

	public String getTimingFile()
	{
		return timingFile;
	}

	public void setTimingFile(String file)
	{
		timingFile = file;
	}

	public boolean hasTimings()
	{
		return timingFile.length() > 0;
	}

	public AnnotationSet getAnnotations()
	{
		return annotations;
	}

	public void setAnnotations(AnnotationSet annotations)
	{
		this.annotations = annotations;
		// New annotations make the cached HTML stale.
		refreshAnnotations();
	}

	public boolean hasAnnotations()
	{
		return !annotations.isEmpty();
	}

	/**
	 * Drops the cached HTML so the page is built again with the current annotations.
	 */
	public void refreshAnnotations()
	{
		html = null;
	}
}
