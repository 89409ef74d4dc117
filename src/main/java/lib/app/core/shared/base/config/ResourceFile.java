/*
 * Describes one file of a set of HTML pages: its kind, its name, an optional path on the device
 * and its text content, the last two starting empty.
 */
package lib.app.core.shared.base.config;

/**
 * A file a book of HTML pages is built from: its pages, styles and scripts.
 */
public class ResourceFile
{
	public enum Type
	{
		HTML,
		CSS,
		JAVASCRIPT,
		IMAGE
	}

	private final Type type;
	private final String filename;
	private String localPath = "";
	private String content = "";

	public ResourceFile(Type type, String filename)
	{
		this.type = type;
		this.filename = filename;
	}

	public Type getType()
	{
		return type;
	}

	public String getFilename()
	{
		return filename;
	}

	public boolean isLocal()
	{
		// True only once a non-empty path has been set.
		return localPath.length() > 0;
	}

	public String getLocalPath()
	{
		return localPath;
	}

	public void setLocalPath(String path)
	{
		localPath = path;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}
}
