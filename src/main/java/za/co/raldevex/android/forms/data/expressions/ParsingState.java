package za.co.raldevex.android.forms.data.expressions;

/**
 * Stores internal parsing state.  These objects store the parse tree being
 * built as well as the list currently being parsed.  ParsingState objects
 * have several states in which they may exist:
 * <ol>
 * <li>EXPECTING_UNARY - about to parse an unary expression, which may be a
 *                       single token or an expression in round brackets</li>
 * <li>EXPECTING_BINARY - a complete unary expression has just been parsed,
 *                        and a binary expression may be next</li>
 * <li>EXPECTING_ARGUMENTS - a complete unary expression has just been parsed
 *                           as an argument, a comma or closing parenthesis is
 *                           expected next</li>
 * </ol>
 */
final
class ParsingState
{
    /**
     * These are the values for expectation. The fields below are package-private with no accessors
     * or checks, so any int, including one outside these three, can be stored.
     */
    static final int EXPECTING_UNARY     = 1;
    static final int EXPECTING_BINARY    = 2;
    static final int EXPECTING_ARGUMENTS = 3;


    /**
     * The state of the expression parser.  May be EXPECTING_UNARY,
     * EXPECTING_BINARY, or EXPECTING_ARGUMENTS (the default value is
     * {@link #EXPECTING_UNARY}).
     */
    int              expectation = EXPECTING_UNARY;

    /** The root node of the parse tree being built. */
    Expression root;

    /**
     * The current list being parsed (or null if we are not currently parsing
     * a list).
     */
    ExpressionList     list;

    /**
     * The most-recently inserted expression.
     */
    Expression lastInserted;

    /**
     * If <code>true</code>, indicates that the current list is being parsed
     * without recursion, so that nested functions are not evaluated.  The
     * default value is <code>false</code>.
     */
    boolean          deferExpressionParsingInList = false;

    /**
     * The deferral flag the current range started with, which applies again once a function's
     * argument list has been parsed.
     */
    boolean          deferExpressionParsingInRange = false;
}
