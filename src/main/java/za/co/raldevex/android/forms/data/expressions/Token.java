package za.co.raldevex.android.forms.data.expressions;

/**
 * Represents an expression token.
 *
 */
final class Token {
    /**
     * Constants used to represent token types
     */
    public static final int TERM = 1, SYMBOL = 2, LITERAL = 3;

    /**
     * The token type
     */
    private int tokenType;

    /**
     * The token text
     */
    private String value;

    /**
     * Initialises a new token
     *
     * @param type  The token type - one of the constants above
     * @param value The token text
     */
    Token(int type, String value) {
        // The type is stored unchecked; callers pass TERM, SYMBOL or LITERAL.
        this.tokenType = type;
        // Null text is stored as an empty string, so getValue() never returns null.
        this.value = value == null ? "" : value;
    }

    /**
     * Returns the token type
     *
     * @return The token type - one of the constants above
     */
    int getTokenType() {
        return this.tokenType;
    }

    /**
     * Returns the token text
     *
     * @return The token text
     */
    String getValue() {
        return this.value;
    }
}
