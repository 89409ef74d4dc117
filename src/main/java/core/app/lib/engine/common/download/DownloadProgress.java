/*
 * Derives a whole percentage from two counts.
 */
package core.app.lib.engine.common.download;

/**
 * How far a download has got.
 */
public class DownloadProgress
{
	private final long downloaded;
	private final long total;

	public DownloadProgress(long downloaded, long total)
	{
		this.downloaded = downloaded;
		this.total = total;
	}

	public int getPercent()
	{
		// Multiplying first keeps 50 of 200 at 25; a total of 0 gives 0.
		return total > 0 ? (int) (downloaded * 100 / total) : 0;
	}
}
