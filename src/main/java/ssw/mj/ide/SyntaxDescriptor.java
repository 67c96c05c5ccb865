package ssw.mj.ide;

import javax.swing.text.SimpleAttributeSet;

/**
 * What a highlighter asks about characters, tokens, delimiters and styles.
 */
public interface SyntaxDescriptor
{
	SyntaxConstants getSyntaxConstants();

	// Is there a multi-line comment at specified comment level?
	boolean isTokenCommentLevel(int commentLevel);
	// Feedback about one-letter-tokens:
	// >0 > single token (code of: highlighter.charAt(lineStart+bufferPos))
	// 0 > no token (not in a token) or end/start of multi-char-token
	// <0 > no token (invalid) or part of multi-char-token
	int isTokenChar(int code);
	// Feedback about multi-letter-tokens
	boolean isTokenChar(int code, int tokenType);
	// Feedback about one-letter-delimiters:
	// >0 > single delimiter (code of: highlighter.charAt(lineStart+bufferPos))
	// 0 > no delimiter (not in a delimiter) or end/start of multi-char-delimiter
	// <0 > no delimiter (invalid) or part of multi-char-delimiter
	int isDelimiterChar(int code);
	// Feedback about multi-letter-delimiters
	boolean isDelimiterChar(int code, int tokenType);
	boolean isEscapeChar(int code, int tokenType);
	SimpleAttributeSet getTokenStyle(String str, int tokenType, int commentLevel);
}
