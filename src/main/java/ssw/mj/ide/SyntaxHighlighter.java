/*
 * Declares a highlighter pairing a SyntaxDescriptor with a DefaultStyledDocument, each with a
 * setter and getter, plus an enabled flag and updateFormat.
 */
package ssw.mj.ide;

import javax.swing.text.DefaultStyledDocument;

public interface SyntaxHighlighter
{
	void setSyntaxDescriptor(SyntaxDescriptor syntax);
	SyntaxDescriptor getSyntaxDescriptor();
//------------------------------------------------------------------------------------------
	void setDocument(DefaultStyledDocument document);
	DefaultStyledDocument getDocument();
//------------------------------------------------------------------------------------------
	void setEnabled(boolean enable);
	boolean getEnabled();
//------------------------------------------------------------------------------------------
	void updateFormat();
}
