/*
 * Wraps one data model node as an expression, answering each type test by whether the node
 * implements the matching value interface, and casting the node for the typed views. It also acts
 * as a list of same-named siblings under the node's parent: index 0 is this expression and later
 * indices come from scanning the parent's children. substituteNode can swap the wrapped node after
 * construction.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * An expression that corresponds to a single node in the data model.
 * 
 * 
 */
final class NodeExpression extends Expression implements ValueList
{
    private DataModelNode node;
    
    NodeExpression(DataModelNode node)
    {
        this.node = node;
    }

    public void validate()
    {
        if (this.node == null) {
            throw new IllegalStateException("null data model node");
        }
    }
    
    public DataModelNode getDataModelNode()
    {
        return node;
    }

    @Override
    public boolean isBoolean()
    {
        return node instanceof BooleanValue;
    }

    @Override
    public BooleanValue asBoolean()
    {
        // Precondition: isBoolean() is true; otherwise the cast throws ClassCastException. The
        // other as-methods follow the same rule.
        return (BooleanValue) node;
    }

    @Override
    public boolean isDateTime()
    {
        return node instanceof DateTimeValue;
    }

    @Override
    public DateTimeValue asDateTime()
    {
        return (DateTimeValue) node;
    }

    @Override
    public boolean isNumeric()
    {
        return node instanceof NumericValue;
    }

    @Override
    public NumericValue asNumeric()
    {
        return (NumericValue) node;
    }

    @Override
    public boolean isList()
    {
        return true;
    }

    @Override
    public ValueList asList()
    {
        return this;
    }

    @Override
    public boolean isLocation()
    {
        return node instanceof LocationValue;
    }

    @Override
    public LocationValue asLocation()
    {
        return (LocationValue) node;
    }

    @Override
    public String getValue()
    {
        // A node that is not a Value gives no text and reports no value.
        return node instanceof Value ? ((Value) node).getValue() : null;
    }

    @Override
    public boolean hasValue()
    {
        return node instanceof Value ? ((Value) node).hasValue() : false;
    }

    @Override
    public Expression getItem(int index)
    {
        // Index 0 returns early without looking at the parent, so a root or unnamed node still
        // answers it.
        if (index == 0) {
            return this;
        }
        String nodeName = node.getNodeName();
        DataModelNode parentNode = node.getParent();
        if (nodeName == null || parentNode == null) {
            throw new IndexOutOfBoundsException("No node at index " + index);
        }
        // Count sibling nodes with the same name, until we reach the index
        int sameNameIndex = -1;
        // The && means the counter only advances on a name match; with children [a, b, a, a] and
        // index 2 it reaches 2 at the fourth child, which is returned.
        for (int i = 0; i < parentNode.childCount(); i++) {
            DataModelNode childNode = parentNode.getChild(i);
            if (nodeName.equals(childNode.getNodeName()) && ++sameNameIndex == index) {
                return new NodeExpression(childNode);
            }
        }
        // Reached when there are too few same-named siblings, and for any negative index, since
        // the counter never matches one.
        throw new IndexOutOfBoundsException("No node at index " + index);
    }

    @Override
    public int itemCount()
    {
        // TODO Return number of sibling nodes with same name that appear in
        // instance data
        return 1;
    }
    
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode)
    {
        if (existingNode == null || replacementNode == null) {
            throw new IllegalStateException("null data model substitution node");
        }
        // Matching is by reference, so only this exact node object is replaced; a null argument
        // throws above even when nothing would match.
        if (this.node == existingNode) {
            this.node = replacementNode;
        }
    }
}
