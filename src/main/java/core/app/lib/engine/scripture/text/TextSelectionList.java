/*
 * An ArrayList of text selections that adds no members of its own.
 */
package core.app.lib.engine.scripture.text;

import java.util.ArrayList;

public class TextSelectionList extends ArrayList<TextSelection>
{
}
