package ssw.mj.ide;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filter by file extension.
 */
class SimpleFileFilter extends FileFilter
{
	/**
	 * Both set once in the constructor; description is what the chooser shows.
	 */
	private String extension, description;
//------------------------------------------------------------------------------------------
	/**
	 * Creates a file filter accepting only files with this <code>extension</code>.
	 * The specified <code>description</code> is then used by the GUI for describing
	 * this file format.
	 * 
	 * @param extension the filename extension of the requested files
	 * @param description the <code>FileFilter</code> description describing this file format
	 */
	/*package*/ SimpleFileFilter(String extension, String description)
	{
		this.extension = extension;
		this.description = description;
	}
//------------------------------------------------------------------------------------------
	public boolean accept(File file)
	{ // enable all the directories or appropriately extended files
		// Directories always pass so the chooser can navigate; the suffix test is case-sensitive,
		// so ".mj" accepts "a.mj" but not "A.MJ".
		return file.isDirectory() || file.getName().endsWith(extension);
	}
//------------------------------------------------------------------------------------------
	public String getExtension()
	{
		return extension;
	}
//------------------------------------------------------------------------------------------
	public String getDescription()
	{
		return description;
	}
}
