package ssw.mj.ide;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.text.SimpleAttributeSet;

/**
 * A collection of utility methods.
 */
class Util {
	
		
	/**
	 * Creates a {@linkplain JToggleButton} with the specified icon
	 * the margin of which will be equal to <code>Const.defaultInsets</code>
	 * and its tool tip text will be equal to the description of <code>icon</code>.
	 * 
	 * @param icon the buttons icon
	 * @return a {@linkplain JToggleButton} with the specified icon
	 * @see Const#defaultInsets 
	 */
	static JToggleButton createIconToggleButton(ImageIcon icon) {
		// The tool tip comes from the icon's description, so an icon without one gets no tool tip.
		JToggleButton button = new JToggleButton(icon);
		button.setMargin(Const.defaultInsets);
		button.setToolTipText(icon.getDescription());
		return button;
	}
	
	/**
	 * Initializes the logo components and centers it within the specified bounds.
	 * 
	 * @param window the window to use as the logo
	 * @param bounds the bounds of the parent component
	 * @return logo the now initialized logo
	 */
	static JWindow initLogo(JWindow window, Rectangle bounds) {
		window.getContentPane().add(
				new JLabel(
						Const.splashIcon));
		// Packing must come first: the window has no size until then, and the centering below
		// reads it.
		window.pack();
		// Centers the window in bounds, e.g. x 100, width 800 and window width 200 give 100 + 400
		// - 100 = 400.
		window.setLocation(
				bounds.x + bounds.width  / 2 - window.getWidth()  / 2,
				bounds.y + bounds.height / 2 - window.getHeight() / 2);
		return window;
	}
	
	/**
	 * Returns a canonical version of the specified file.
	 * 
	 * @param file the file to be canonized
	 * @return a canonical version of <code>file</code>
	 */
	static File getCanonicalFile(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException ex) {
			// Falls back to the absolute path when canonicalization throws, so a result is always
			// returned.
			return file.getAbsoluteFile();
		}
	}
	
	/**
	 * Appends <code>ext</code> to <code>file</code>, if neither the
	 * specified path constitutes a file, nor does it have an
	 * extension already.
	 * <p>
	 * The extended path is only used if it does not reference a folder.
	 * 
	 * @param file the path to be completed 
	 * @param ext the extension to be appended 
	 * @return a possibly completed path
	 */
	static File completeFile(File file, String ext) {
		// Only a path that is not an existing file and has no dot in its name is extended; ext is
		// appended verbatim, so it must carry its own dot.
		if (!file.isFile() && file.getName().indexOf('.') < 0) {
			// A bare name has a null parent, and the file then resolves against the working
			// directory.
			File newFile = new File(file.getParent(), file.getName() + ext);
			if (!newFile.isDirectory()) file = newFile;
		}
		return getCanonicalFile(file);
	}
	
	/**
	 * Changes the extension of <code>file</code> to &quot;<code>.obj</code>&quot;,
	 * or adds this extension to <code>file</code>, if it has no extension
	 * yet. The path of the file will <em>not</em> be canonized.
	 * 
	 * @param file the file to be completed 
	 * @return a completed version of <code>file</code>
	 */
	static File completeObjectFile(File file) {
		// cut extension
		String name = file.getName();
		// Only the last dot counts, so "a.b.c" becomes "a.b.obj"; a dot in a parent folder is
		// never seen.
		int i = name.lastIndexOf('.');
		if (i >= 0) name = name.substring(0, i);
		
		// append .obj extension
		return new File(file.getParent(), name + Const.extObj);
	}
	
	/**
	 * Does the same as invoking {@linkplain Object#equals(Object)}
	 * of <code>a</code>, except for the fact, that this method
	 * returns true, if both arguments are <code>null</code>.
	 * 
	 * @param a the first argument
	 * @param b the second argument
	 * @return true, if and only if both arguments are equal
	 */
	static boolean equals(Object a, Object b) {
		// Two nulls are equal; exactly one null never is.
		if (a == null && b == null) return true;
		if (a == null || b == null) return false;
		return a.equals(b);
	}
	
	/**
	 * Sets the specified attribute of <code>style</code> to <code>value</code>
	 * and returns whether or not the style was changed.
	 * 
	 * @param style the attribute set
	 * @param name an attribute name
	 * @param value an attribute value
	 * @return whether or not <code>style</code> was changed
	 */
	static boolean setAttribute(SimpleAttributeSet style, Object name, Object value) {
		boolean modified = false;
		// check, if value has to be added or removed
		if (!equals(value, style.getAttribute(name))) {
			modified = true;
			if (value != null)
			     style.addAttribute(name, value);
			else style.removeAttribute(name);
		}
		return modified;
	}
	
	/**
	 * Copies all attributes from <code>source</code> to <code>dest</code>.
	 * Returns <code>true</code> if an attribute of <code>source</code>
	 * differs from the corresponding attribute of <code>dest</code>.
	 * <p>
	 * The order of the two array arguments must be the same as:
	 * 
	 * <pre>
	 * [0] foregroundDefault
	 * [1] foregroundText
	 * [2] foregroundNumber
	 * [3] foregroundKeyword
	 * [4] fontStyleDefault
	 * [5] fontStyleComment
	 * [6] fontStyleKeyword
	 * </pre>
	 * 
	 * @param source the source attribute sets
	 * @param dest the destination attribute sets
	 * @return whether or not <code>dest</code> was changed
	 */
	static boolean copyAttributes(SimpleAttributeSet[] source, SimpleAttributeSet[] dest) {
		boolean modified = false;
		// Both arrays need at least 7 entries. After the first differing set, every later set is
		// overwritten too, even if equal.
		for (int i = 0; i < Config.nStyles; i++) {
			if (!modified && !dest[i].isEqual(source[i])) {
				modified = true;
			}
			if (modified) {
				// Clearing first drops attributes that dest has but source lacks.
				dest[i].removeAttributes(dest[i]);
				dest[i].addAttributes(source[i]);
			}
		}
		return modified;
	}

}
