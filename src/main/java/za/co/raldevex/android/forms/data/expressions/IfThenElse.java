/*
 * Evaluates a conditional by picking the then or else branch from the condition's current value on
 * every call, then passing value, presence and typed views to that branch. Type tests ignore the
 * condition and need both branches to agree, since either may be picked at evaluation time. The
 * evaluation methods read ifExpr directly, so they rely on the non-null and boolean checks that
 * validate performs. Substitution is forwarded to all three sub-expressions.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * An if-then-else expression: if (if) then (then) else (else).
 */
final class IfThenElse extends Expression
{
    private Expression ifExpr;
    private Expression thenExpr;
    private Expression elseExpr;
    
    IfThenElse(Expression ifExpr, Expression thenExpr, Expression elseExpr)
    {
        this.ifExpr = ifExpr;
        this.thenExpr = thenExpr;
        this.elseExpr = elseExpr;
    }

    @Override
    public String getValue()
    {
        return effectiveExpr().getValue();
    }

    @Override
    public boolean hasValue()
    {
        return effectiveExpr().hasValue();
    }

    @Override
    public boolean isBoolean()
    {
        return thenExpr.isBoolean() && elseExpr.isBoolean();
    }

    @Override
    public BooleanValue asBoolean()
    {
        return effectiveExpr().asBoolean();
    }

    @Override
    public boolean isDateTime()
    {
        return thenExpr.isDateTime() && elseExpr.isDateTime();
    }

    @Override
    public DateTimeValue asDateTime()
    {
        return effectiveExpr().asDateTime();
    }

    @Override
    public boolean isNumeric()
    {
        return thenExpr.isNumeric() && elseExpr.isNumeric();
    }

    @Override
    public NumericValue asNumeric()
    {
        return effectiveExpr().asNumeric();
    }

    @Override
    public void validate()
    {
        // The condition's type is checked before its own validate runs; each branch is then
        // checked for null just before it is validated.
        if (ifExpr == null || !ifExpr.isBoolean()) {
            throw new IllegalStateException("if expression must be non-null boolean");
        }
        ifExpr.validate();
        if (thenExpr == null) {
            throw new IllegalStateException("then expression cannot be null");
        }
        thenExpr.validate();
        if (elseExpr == null) {
            throw new IllegalStateException("else expression cannot be null");
        }
        elseExpr.validate();
    }

    private Expression effectiveExpr()
    {
        // A condition with no value picks the else branch, just as false does, so for an
        // unanswered condition 'if x then a else b' yields b. Nothing is cached, so the branch
        // follows the data as it changes.
        return ifExpr.hasValue() && ifExpr.asBoolean().getBooleanValue() ? thenExpr : elseExpr;
    }

    @Override
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode)
    {
        ifExpr.substituteNode(existingNode, replacementNode);
        thenExpr.substituteNode(existingNode, replacementNode);
        elseExpr.substituteNode(existingNode, replacementNode);
    }
}
