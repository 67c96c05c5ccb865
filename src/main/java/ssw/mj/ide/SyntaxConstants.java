/*
 * Holds comment syntax settings in public mutable fields: the comment levels, the block and line
 * comment tags as arrays of char arrays, and the styles for default text and for both comment
 * kinds. The no-argument constructor leaves every field zero or null.
 */
package ssw.mj.ide;

import java.io.Serializable;

import javax.swing.text.SimpleAttributeSet;

public class SyntaxConstants implements Serializable
{
	public int blockCommentLevel, lineCommentLevel;
	public char[][] blockCommentOpenTag, blockCommentCloseTag, lineCommentOpenTag;
	public SimpleAttributeSet defaultStyle, blockCommentStyle, lineCommentStyle;
//------------------------------------------------------------------------------------------
	public SyntaxConstants() {}
//------------------------------------------------------------------------------------------
	public SyntaxConstants(SimpleAttributeSet defaultStyle,
		SimpleAttributeSet blockCommentStyle, SimpleAttributeSet lineCommentStyle)
	{
		// Sets one level each, with the slash-star block tags and the double-slash line tag.
		this.blockCommentLevel = 1;
		this.lineCommentLevel = 1;
		this.blockCommentOpenTag = new char[][] { { '/', '*' } };
		this.blockCommentCloseTag = new char[][] { { '*', '/' } };
		this.lineCommentOpenTag = new char[][] { { '/', '/' } };
		this.defaultStyle = defaultStyle;
		this.blockCommentStyle = blockCommentStyle;
		this.lineCommentStyle = lineCommentStyle;
	}
//------------------------------------------------------------------------------------------
	public SyntaxConstants(int blockCommentLevel, int lineCommentLevel,
		char[][] blockCommentOpenTag, char[][] blockCommentCloseTag,
		char[][] lineCommentOpenTag, SimpleAttributeSet defaultStyle,
		SimpleAttributeSet blockCommentStyle, SimpleAttributeSet lineCommentStyle)
	{
		// Stores the arrays and style sets by reference, so later changes by the caller show
		// through here.
		this.blockCommentLevel = blockCommentLevel;
		this.lineCommentLevel = lineCommentLevel;
		this.blockCommentOpenTag = blockCommentOpenTag;
		this.blockCommentCloseTag = blockCommentCloseTag;
		this.lineCommentOpenTag = lineCommentOpenTag;
		this.defaultStyle = defaultStyle;
		this.blockCommentStyle = blockCommentStyle;
		this.lineCommentStyle = lineCommentStyle;
	}
//------------------------------------------------------------------------------------------
}
