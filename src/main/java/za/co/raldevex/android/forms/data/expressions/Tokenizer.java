/*
 * Splits expression text into a vector of Token items typed TERM, SYMBOL or LITERAL in one pass
 * over the characters. The private constructor drives a small state machine. Each character is
 * offered first to escape handling, then to quote handling, and only then to compound-symbol or
 * plain processing. The buffer, state and flags carry partial tokens from one character to the
 * next. tokenize is the only entry point; it returns null for null or empty text, and otherwise
 * the token vector.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.util.Vector;

/**
 * Converts an expression into tokens.
 *
 */
final class Tokenizer {
    //
    // Tokenizer states

    /**
     * A raw (unquoted) token
     */
    private static final int UNQUOTED_TOKEN = 1;

    /**
     * 'Simple' single quoted literal
     */
    private static final int SINGLE_QUOTE_LITERAL = 2;

    /**
     * Double quoted literal
     */
    private static final int DOUBLE_QUOTE_LITERAL = 3;

    /**
     * The tokens found in the expression
     */
    private Vector<Token> tokens;

    /**
     * The token buffer
     */
    private StringBuffer buffer;

    /**
     * The current state
     */
    private int state;

    /**
     * Indicates whether the last character read was an escape character
     */
    private boolean lastWasEscape;

    /**
     * Indicates whether characters should be considered to belong to a compound symbol, for example <=, >=, etc.
     */
    private boolean compoundSymbol;

    /**
     * Initialises a new Tokenizer and parses the supplied expression into tokens.
     *
     * @param expression The expression to tokenize
     */
    private Tokenizer(String expression) {
        tokens = new Vector<Token>();
        buffer = new StringBuffer();
        state = UNQUOTED_TOKEN;
        lastWasEscape = false;
        compoundSymbol = false;

        if (expression != null) {
            int index = 0;

            try {
                // The index lives outside the loop so the error message below can report where
                // tokenizing stopped.
                for (; index < expression.length(); index++) {
                    char c = expression.charAt(index);

                    // Escapes are tried before quotes, so a backslash-quote pair is appended as
                    // text instead of opening or closing a literal. A character consumed by either
                    // step clears the pending compound-symbol flag.
                    if (!processEscape(c) && !processQuote(c)) {
                        if (compoundSymbol)
                            processCompoundSymbol(c);
                        else
                            process(c);
                    } else
                        compoundSymbol = false;
                }
            } catch (Exception e) {
                // Every exception is rethrown as IllegalArgumentException carrying the expression
                // and position, so callers handle a single exception type.
                throw new IllegalArgumentException("Tokenizing '" + expression + "' failed near character position "
                        + index + " : " + e.getClass().getName() + " - '" + e.getMessage() + "'");
            }

            // Reaching the end inside a quote is an error. Otherwise the last partial token is
            // flushed, as SYMBOL when an operator was pending, so "a>" ends with the symbol ">".
            if (state != UNQUOTED_TOKEN)
                throw new IllegalArgumentException("Tokenizing '" + expression
                        + "' failed with unterminated string literal");
            else
                terminateToken(compoundSymbol ? Token.SYMBOL : Token.TERM);

            // The buffer is only needed while scanning; after construction only the token vector
            // is read.
            this.buffer = null;
        }
    }

    /**
     * Tokenizes the supplied expression
     *
     * @param expression The expression text
     * @return A vector of Token items
     */
    public static Vector<Token> tokenize(String expression) {
        return expression == null || expression.length() == 0 ? null : new Tokenizer(expression).tokens;
    }

    private void addToken(int token, String text) {
        tokens.addElement(new Token(token, text));
    }

    /**
     * Every flush returns to unquoted scanning. An empty buffer is emitted only for a literal, so
     * '' gives an empty LITERAL, while runs of spaces never produce empty terms.
     */
    private void terminateToken(int tokenState) {
        state = UNQUOTED_TOKEN;
        compoundSymbol = false;

        if (buffer.length() > 0 || tokenState == Token.LITERAL) {
            addToken(tokenState, buffer.toString());
            buffer.setLength(0);
        }
    }

    /**
     * Returns true when c was consumed as a backslash or as the escaped character after one. For
     * example, a backslash followed by n appends a newline, and a backslash followed by a quote
     * appends the quote itself.
     */
    private boolean processEscape(char c) {
        boolean escape = true;

        if (lastWasEscape) {
            // The character after '\' is taken literally, except for the control character escapes below.
            lastWasEscape = false;

            switch (c) {
                case 'n':
                    buffer.append('\n');
                    break;
                case 't':
                    buffer.append('\t');
                    break;
                case 'r':
                    buffer.append('\r');
                    break;
                case 'f':
                    buffer.append('\f');
                    break;
                default:
                    buffer.append(c);
                    break;
            }
        } else if (c == '\\')
            lastWasEscape = true;
        else
            escape = false;

        return escape;
    }

    /**
     * Returns true when c belongs to quote handling. Inside a literal, only the matching closing
     * quote ends it, so an apostrophe inside double quotes is kept as text. An opening quote first
     * flushes any pending term or symbol.
     */
    private boolean processQuote(char c) {
        boolean quoted = true;

        if (state == SINGLE_QUOTE_LITERAL) {
            if (c == '\'')
                terminateToken(Token.LITERAL);
            else
                buffer.append(c);
        } else if (state == DOUBLE_QUOTE_LITERAL) {
            if (c == '"')
                terminateToken(Token.LITERAL);
            else
                buffer.append(c);
        } else if (c == '\'') {
            terminateToken(compoundSymbol ? Token.SYMBOL : Token.TERM);
            state = SINGLE_QUOTE_LITERAL;
        } else if (c == '"') {
            terminateToken(compoundSymbol ? Token.SYMBOL : Token.TERM);
            state = DOUBLE_QUOTE_LITERAL;
        } else
            quoted = false;

        return quoted;
    }

    /**
     * The buffer holds the one pending operator character. If c completes a known pair, the pair
     * is emitted. Otherwise the single operator is emitted and c is processed afresh: "<=" gives
     * "<=", "<a" gives "<" and then starts the term "a", and "==" gives "=" with a second "=" left
     * pending.
     */
    private void processCompoundSymbol(char c) {
        boolean isSymbol = false;

        if (buffer.length() == 1) {
            char previous = buffer.charAt(buffer.length() - 1);
            switch (c) {
                case '=':   // >=, <=, !=
                    isSymbol = previous == '!' || previous == '<' || previous == '>';
                    break;
                case '<':   // <<
                    isSymbol = (previous == '<');
                    break;
                case '>':   // >>
                    isSymbol = previous == '>';
                    break;
            }
        }

        if (isSymbol) {
            buffer.append(c);
            terminateToken(Token.SYMBOL);
        } else {
            terminateToken(Token.SYMBOL);
            process(c);
        }
    }

    /**
     * Spaces and tabs only end the current term. Brackets, '+', '-', '*' and ',' end it and become
     * one-character symbols at once. '=', '<', '>' and '!' are held back because they may start a
     * two-character symbol.
     */
    private void process(char c) {
        switch (c) {
            case ' ':
            case '\t':
                terminateToken(Token.TERM);
                break;
            case '(':
            case ')':
            case '[':
            case ']':
            case '+':
            case '-':
            case '*':
            case ',':
                terminateToken(Token.TERM);
                addToken(Token.SYMBOL, Character.valueOf(c).toString());
                break;
            case '=':
            case '<':
            case '>':
            case '!':
                terminateToken(Token.TERM);
                buffer.append(c);
                this.compoundSymbol = true;
                break;
            default:
                buffer.append(c);
                break;
        }
    }
}
