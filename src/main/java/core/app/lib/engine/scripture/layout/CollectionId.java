/*
 * Holds one collection's id as a string, fixed once built.
 */
package core.app.lib.engine.scripture.layout;

public class CollectionId
{
	private final String id;

	public CollectionId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}
}
