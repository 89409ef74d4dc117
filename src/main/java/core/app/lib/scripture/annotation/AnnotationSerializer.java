/*
 * Turns one chapter's annotations into the XML that AnnotationParser reads back, and names the
 * file each chapter's annotations are saved under.
 */
package core.app.lib.scripture.annotation;

import core.app.lib.engine.common.util.StringUtils;
import core.app.lib.engine.scripture.annotation.Annotation;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;

/**
 * Writes a chapter's annotations as {@code <annotations><annotation type="NOTE"
 * ref="C01.JHN.3.16" time="..." color="">text<verse>verse text</verse></annotation></annotations>}.
 */
public class AnnotationSerializer
{
	public static String getFileName(BookCollection collection, Book book, Chapter chapter)
	{
		// Example: collection C01, book JHN, chapter 3 gives "C01-JHN-3.xml".
		return collection.getId() + "-" + book.getId() + "-" + chapter.getNumber() + ".xml";
	}

	public String serialize(BookCollection collection, Book book, Chapter chapter)
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<annotations>\n");
		// Annotations are written in the set's list order, one element per line; with none, only
		// the empty root element is written.
		for (Annotation annotation : chapter.getAnnotations().getAnnotations()) {
			// Text values pass through escapeXml; the type is an enum name and the time a number,
			// so they are written as they are.
			xml.append("  <annotation type=\"").append(annotation.getType().name())
					.append("\" ref=\"").append(StringUtils.escapeXml(annotation.getReference().toString()))
					.append("\" time=\"").append(annotation.getTime())
					.append("\" color=\"").append(StringUtils.escapeXml(annotation.getColor()))
					.append("\"><text>").append(StringUtils.escapeXml(annotation.getText()))
					.append("</text><verse>").append(StringUtils.escapeXml(annotation.getVerseText()))
					.append("</verse></annotation>\n");
		}
		return xml.append("</annotations>\n").toString();
	}
}
