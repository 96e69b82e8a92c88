package util;

import java.io.File;

public class FileUtils {
	/**
	 * True when the folder already exists or mkdirs made it, missing parents included; false when
	 * it cannot be made.
	 */
	public static boolean createDirectory(String path)
	{
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * The folder that holds the file, or "" when the path has none.
	 */
	public static String getDirectory(String path)
	{
		String parent = new File(path).getParent();
		return parent != null ? parent : "";
	}

	/**
	 * False when nothing was removed, for example a missing file or a folder that is not empty.
	 */
	public static boolean delete(String path)
	{
		return new File(path).delete();
	}
}
