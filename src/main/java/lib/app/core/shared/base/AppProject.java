package lib.app.core.shared.base;

import core.app.lib.engine.common.AppConfig;

/**
 * A loaded app project and the folder its files are kept in on the device.
 */
public abstract class AppProject
{
	/**
	 * Empty until a folder is set.
	 */
	private String folderPath = "";

	public String getFolderPath()
	{
		return folderPath;
	}

	public void setFolderPath(String path)
	{
		folderPath = path;
	}

	public abstract AppConfig getConfig();
}
