/*
 * Carries whether a check passed and its message, which callers here leave empty on success.
 */
package lib.app.core.shared.scripture.check;

public class CheckResult
{
	private final boolean success;
	private final String message;

	public CheckResult(boolean success, String message)
	{
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public String getMessage()
	{
		return message;
	}
}
