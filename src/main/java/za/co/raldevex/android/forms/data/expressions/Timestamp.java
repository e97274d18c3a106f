/*
 * Yields the timestamp recorded on a form answer, as a date-time value that always reports both a
 * date part and a time part. The parser hands over the argument list through setArgs. validate
 * must then confirm that the list holds exactly one node expression whose data-model node is an
 * Answer. getDateTimeValue casts on that assumption without checking, so validate has to pass
 * before any evaluation.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.util.Date;

import za.co.raldevex.android.forms.data.answers.Answer;

/**
 * Implementation of the dm_timestamp(...) function.
 *
 */
public class Timestamp extends DateTimeExpression implements Function {
    /**
     * Expression arguments
     */
    private ExpressionList args;

    /**
     * Prevent external instantiation
     */
    Timestamp() {
    }

    /* (non-Javadoc)
         * @see za.co.raldevex.android.forms.data.expressions.Function#setArgs(za.co.raldevex.android.forms.data.expressions.ExpressionList,
         *   za.co.raldevex.android.forms.data.expressions.DataModelNode)
         */
    public void setArgs(ExpressionList args, DataModelNode contextNode) {
        this.args = args;
    }

    /* (non-Javadoc)
         * @see za.co.raldevex.android.forms.data.expressions.Function#hasArgs()
         */
    public boolean hasArgs() {
        // An empty list still counts as having arguments here, because the count is checked only
        // by validate.
        return this.args != null;
    }

    /* (non-Javadoc)
         * @see za.co.raldevex.android.forms.data.expressions.Function#deferArgumentParsing()
         */
    public boolean deferArgumentParsing() {
        return false;
    }

    /* (non-Javadoc)
         * @see za.co.raldevex.android.forms.data.expressions.Expression#validate()
         */
    public void validate() {
        // Each nested check below can only clear the flag, so a single throw at the end covers a
        // wrong count, a non-node argument and a node that is not an Answer.
        boolean valid = args != null && args.itemCount() == 1;

        if (valid) {
            Expression arg = args.getItem(0);

            if (arg instanceof NodeExpression) {
                DataModelNode node = ((NodeExpression) arg).getDataModelNode();

                if (node instanceof Answer) {
                    // The argument's own validation runs only after its shape has been accepted.
                    args.validate();
                } else
                    valid = false;
            } else
                valid = false;
        }

        if (!valid)
            throw new IllegalStateException("dm_timestamp(...) requires a single form question as its argument");
    }

    /* (non-Javadoc)
         * @see za.co.raldevex.android.forms.data.expressions.DateTimeExpression#getDateTimeValue()
         */
    public Date getDateTimeValue() {
        // This relies on validate having passed; with any other argument shape the casts or
        // getItem(0) would throw.
        Answer answer = (Answer) ((NodeExpression) args.getItem(0)).getDataModelNode();
        return answer.getTimestamp();
    }

    /**
     * Because both parts are reported, SubtractDateTime and UnorderedComparison never strip the
     * date or the time when one operand is a Timestamp, since they strip a part only when neither
     * operand has it.
     */
    public boolean hasDatePart() {
        return true;
    }

    public boolean hasTimePart() {
        return true;
    }

    /* (non-Javadoc)
         * @see za.co.raldevex.android.forms.data.expressions.Expression#substituteNode(za.co.raldevex.android.forms.data.expressions.DataModelNode,
         *   za.co.raldevex.android.forms.data.expressions.DataModelNode)
         */
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
        args.substituteNode(existingNode, replacementNode);
    }
}
