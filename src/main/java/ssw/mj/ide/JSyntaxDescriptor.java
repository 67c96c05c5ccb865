/*
 * Highlights Java source: the reserved words get a keyword style and the literal words false, null
 * and true get a style of their own, on top of the default rules.
 */
package ssw.mj.ide;

import javax.swing.text.SimpleAttributeSet;

/**
 * Syntax descriptor for Java
 */
public class JSyntaxDescriptor extends DefaultSyntaxDescriptor
{
	/**
	 * Reserved words only; false, null and true are kept in literals so that they can be drawn
	 * differently.
	 */
	public static final String[] keywords = {
		"abstract", "assert", "boolean", "break", "byte", "case", "catch",
		"char", "class", "const", "continue", "default", "do", "double",
		"else", "extends", "final", "finally", "float", "for", "goto", "if",
		"implements", "import", "instanceof", "int", "interface", "long",
		"native", "new", "package", "private", "protected", "public",
		"return", "short", "static", "strictfp", "super", "switch",
		"synchronized", "this", "throw", "throws", "transient", "try",
		"void", "volatile", "while" };

	/**
	 * These words are treated as literal values, not keywords.
	 */
	public static final String[] literals = { "false", "null", "true" };

	/**
	 * Creates a syntax descriptor for Java; the parameters are those of
	 * {@link JSSyntaxDescriptor}.
	 */
	public JSyntaxDescriptor(SimpleAttributeSet defaultStyle,
			SimpleAttributeSet identifierStyle,
			SimpleAttributeSet numberStyle, SimpleAttributeSet charStyle,
			SimpleAttributeSet stringStyle, SimpleAttributeSet commentStyle,
			SimpleAttributeSet keywordStyle, SimpleAttributeSet literalStyle)
	{
		// The six base styles go to the superclass first, before the word lists are registered.
		super(defaultStyle, identifierStyle, numberStyle, charStyle, stringStyle,
				commentStyle);
		// The keyword list is registered before the literal list; each list is paired with its own
		// style.
		addStyle(keywords, keywordStyle);
		addStyle(literals, literalStyle);
	}
}
