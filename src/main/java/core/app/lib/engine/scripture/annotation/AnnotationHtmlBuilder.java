package core.app.lib.engine.scripture.annotation;

import core.app.lib.engine.common.output.OutputTarget;
import core.app.lib.engine.common.util.StringUtils;
import core.app.lib.engine.scripture.display.HtmlBuilder;
import core.app.lib.engine.scripture.model.Library;
import core.app.lib.engine.scripture.model.Reference;

/**
 * Builds the popup HTML of a bookmark, highlight or note: its place in bold, the verse text and
 * the note's text, each on its own line.
 */
public class AnnotationHtmlBuilder
{
	private final Library library;

	public AnnotationHtmlBuilder(Library library)
	{
		this.library = library;
	}

	public String buildHtml(Annotation annotation)
	{
		Reference ref = annotation.getReference();
		// The title is plain text, so it is escaped. The collection is the one the reference
		// names, not the one on screen.
		StringBuilder html = new StringBuilder("<b>").append(StringUtils.escapeXml(new HtmlBuilder(library, OutputTarget.APP)
				.buildTitle(library.getCollectionById(ref.getCollectionId()), ref))).append("</b>");
		for (String text : new String[]{annotation.getVerseText(), annotation.getText()}) {
			// Empty parts are skipped, so a bookmark shows only its place.
			if (!text.isEmpty()) {
				// Escaped, so a note such as "a < b" shows literally.
				html.append("<br>").append(StringUtils.escapeXml(text));
			}
		}
		return html.toString();
	}
}
