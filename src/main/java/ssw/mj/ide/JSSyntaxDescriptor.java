package ssw.mj.ide;

import javax.swing.text.SimpleAttributeSet;

/**
 * Syntax descriptor for JavaScript
 */
public class JSSyntaxDescriptor extends JSyntaxDescriptor
{
	/**
	 * Words added on top of the superclass setup, all drawn with keywordStyle.
	 */
	public static final String[] keywords = {
		"debugger", "delete", "enum", "export", "function",
		"in", "typeof", "with" };

	/**
	 * Creates a syntax descriptor for JavaScript.
	 * 
	 * @param defaultStyle
	 *        Attribute set that will be used for identifiers, white space and
	 *        character sequences not recognized by this descriptor.
	 * @param identifierStyle
	 *        Attribute set that will be used for identifiers, white space and
	 *        character sequences not recognized by this descriptor.
	 * @param numberStyle
	 *        Attribute set that will be used for numbers.
	 * @param charStyle
	 *        Attribute set that will be used for characters.
	 * @param stringStyle
	 *        Attribute set that will be used for strings.
	 * @param commentStyle
	 *        Attribute set that will be used for comments.
	 * @param keywordStyle
	 *        Attribute set that will be used for keywords.
	 * @param literalStyle
	 *        Attribute set that will be used for literals.
	 */
	public JSSyntaxDescriptor(SimpleAttributeSet defaultStyle,
			SimpleAttributeSet identifierStyle,
			SimpleAttributeSet numberStyle, SimpleAttributeSet charStyle,
			SimpleAttributeSet stringStyle, SimpleAttributeSet commentStyle,
			SimpleAttributeSet keywordStyle, SimpleAttributeSet literalStyle)
	{
		super(defaultStyle, identifierStyle, numberStyle, charStyle, stringStyle,
				commentStyle, keywordStyle, literalStyle);
		// Runs after the superclass constructor, so these words get the keyword style passed here.
		addStyle(keywords, keywordStyle);
	}
}
