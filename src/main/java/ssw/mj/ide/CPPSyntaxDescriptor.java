/*
 * Extends the C syntax descriptor with C++ highlighting. The constructor hands the shared
 * attribute sets to the superclass, then registers the C++ keyword list with the keyword style and
 * the two boolean literals with a literal style that only this subclass takes.
 */
package ssw.mj.ide;

import javax.swing.text.SimpleAttributeSet;

public class CPPSyntaxDescriptor extends CSyntaxDescriptor {

    public static final String[] keywords = {
            "bool",
            "catch",
            "class",
            "const_cast",
            "delete",
            "dynamic_cast",
            "explicit",
            "friend",
            "inline",
            "mutable",
            "new",
            "namespace",
            "operator",
            "private",
            "protected",
            "public",
            "reinterpret_cast",
            "static_cast",
            "template",
            "this",
            "throw",
            "try",
            "typeid",
            "typename",
            "using",
            "virtual"
    };

    public static final String[] literals = {
            "false", "true"
    };

    public CPPSyntaxDescriptor(
            SimpleAttributeSet def,
            SimpleAttributeSet ident,
            SimpleAttributeSet number,
            SimpleAttributeSet charLiteral,
            SimpleAttributeSet stringLiteral,
            SimpleAttributeSet comments,
            SimpleAttributeSet keyword,
            SimpleAttributeSet directive,
            SimpleAttributeSet literal) {
        super(def, ident, number, charLiteral, stringLiteral, comments, keyword, directive);
        // This runs after the superclass constructor, so these words come on top of what the C
        // descriptor registers; literal is the one parameter not forwarded to super.
        addStyle(keywords, keyword);
        addStyle(literals, literal);
    }
}
