package seltato;

import java.io.File;
import java.util.Comparator;

/**
 * Comparator to sort a list of files based on the age of certain files in them.
 * The list that should be sorted contains the directories, that contain the files that are compared with each other
 */
public class FileNameAgeComparator implements Comparator<File>
{
	private String fileName;

	/**
	 * Creates a comparator that compares the ages of files on the basis of their last modified time.
	 * @param fileName name of the file inside each directory whose age is compared
	 */
	public FileNameAgeComparator(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Orders directories before other files, and directories holding fileName before those without
	 * it. The rest are ordered by the file's last modified time, oldest first.
	 */
	@Override
	public int compare(File dir1, File dir2)
	{
		if (!dir1.isDirectory())
			return dir2.isDirectory() ? 1 : 0;
		if (!dir2.isDirectory())
			return -1;

		File file1 = new File(dir1, fileName);
		File file2 = new File(dir2, fileName);
		if (!file1.exists())
			return file2.exists() ? 1 : 0;

		if (!file2.exists())
			return -1;

		// lastModified returns 0 when the time cannot be read, so such files sort first.
		return Long.compare(file1.lastModified(), file2.lastModified());
	}
}
