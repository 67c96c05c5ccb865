/*
 * Highlights C source: C's reserved words get one style and preprocessor directives another, on
 * top of the styles that DefaultSyntaxDescriptor applies to identifiers, numbers, character and
 * string literals and comments.
 */
package ssw.mj.ide;

import javax.swing.text.SimpleAttributeSet;

/**
 * Syntax descriptor for C: keywords and preprocessor directives on top of the default rules.
 */
public class CSyntaxDescriptor extends DefaultSyntaxDescriptor {

    /**
     * The 32 reserved words of C; each is passed together with the keyword style to addStyle in
     * the constructor.
     */
    public static final String[] keywords = {
            "auto",
            "break",
            "case",
            "char",
            "const",
            "continue",
            "default",
            "do",
            "double",
            "else",
            "enum",
            "extern",
            "float",
            "for",
            "goto",
            "if",
            "int",
            "long",
            "register",
            "return",
            "short",
            "signed",
            "sizeof",
            "static",
            "struct",
            "switch",
            "typedef",
            "union",
            "unsigned",
            "void",
            "volatile",
            "while"
    };

    // '#' is an identifier character of DefaultSyntaxDescriptor, so a directive is one token.
    public static final String[] directives = {
            "#define",
            "#elif",
            "#else",
            "#endif",
            "#error",
            "#if",
            "#ifdef",
            "#ifndef",
            "#include",
            "#line",
            "#pragma",
            "#undef"
    };

    /**
     * Takes one style for each token class; the six base styles go to the superclass and the last
     * two go to the word lists.
     */
    public CSyntaxDescriptor(
            SimpleAttributeSet def,
            SimpleAttributeSet ident,
            SimpleAttributeSet number,
            SimpleAttributeSet charLiteral,
            SimpleAttributeSet stringLiteral,
            SimpleAttributeSet comments,
            SimpleAttributeSet keyword,
            SimpleAttributeSet directive) {
        // The superclass has to be set up before addStyle is called, which is why the word lists
        // are added only after this call.
        super(def, ident, number, charLiteral, stringLiteral, comments);
        addStyle(keywords, keyword);
        // Directives are registered separately so that they can take a colour different from the
        // keywords.
        addStyle(directives, directive);
    }
}
