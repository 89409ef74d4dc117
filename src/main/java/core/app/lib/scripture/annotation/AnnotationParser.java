/*
 * Reads annotation XML into Annotation objects kept in a pending list, then hands them all to an
 * AnnotationSet in finish. Several streams may be parsed first, since the pending list only
 * empties in finish. setAnnotations must be called before finish.
 */
package core.app.lib.scripture.annotation;

import core.app.lib.engine.scripture.annotation.Annotation;
import core.app.lib.engine.scripture.annotation.AnnotationType;
import core.app.lib.engine.scripture.model.Reference;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads files written by AnnotationSerializer; the annotations read reach the set on finish().
 */
public class AnnotationParser
{
	private AnnotationSet annotations;
	private final List<Annotation> parsed = new ArrayList<>();

	public void setAnnotations(AnnotationSet annotations)
	{
		this.annotations = annotations;
	}

	public void parse(InputStream inputStream) throws IOException
	{
		try {
			// Every annotation element anywhere in the document is read, whatever its nesting.
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream)
					.getElementsByTagName("annotation");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				// A type name the enum lacks or a time that isn't a number throws here;
				// annotations already read from this stream stay pending.
				Annotation annotation = new Annotation(AnnotationType.valueOf(element.getAttribute("type")),
						new Reference(element.getAttribute("ref")), Long.parseLong(element.getAttribute("time")));
				annotation.setColor(element.getAttribute("color"));
				annotation.setText(childText(element, "text"));
				annotation.setVerseText(childText(element, "verse"));
				parsed.add(annotation);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static String childText(Element element, String name)
	{
		NodeList children = element.getElementsByTagName(name);
		// A missing child element reads as "", and only the first match counts.
		return children.getLength() > 0 ? children.item(0).getTextContent() : "";
	}

	public void finish()
	{
		for (Annotation annotation : parsed) {
			// Each goes in with ADD, so an annotation the set already treats as the same one is
			// replaced.
			annotations.apply(AnnotationSet.Action.ADD, annotation);
		}
		parsed.clear();
	}
}
