package za.co.raldevex.android.forms.data.expressions;

/**
 * List indexer: takes a list of values and indexes into it. If the "list" is
 * not really a list (a single object, such as "hello"), the object itself is
 * used for any index.
 */
final class ListIndexer
    extends Expression
    implements BinaryOperator
{
    private Expression list;
    private Expression index;
    
    ListIndexer()
    {
    }

    @Override
    public Expression getLeft()
    {
        return list;
    }

    @Override
    public void setLeft(Expression operand)
    {
        this.list = operand;
        if (operand != null) {
            operand.setParent(this);
        }
    }

    @Override
    public Expression getRight()
    {
        return index;
    }

    @Override
    public void setRight(Expression operand)
    {
        this.index = operand;
        if (operand != null) {
            operand.setParent(this);
        }
    }

    public void validate()
    {
        if (list == null) {
            throw new IllegalStateException("list cannot be null");
        }
        // Precondition for indexedItem(), which reads the index as a numeric value.
        if (index == null || !index.isNumeric()) {
            throw new IllegalStateException("list index must be non-null numeric");
        }
    }

    public double getPrecendence()
    {
        // Binds tighter than the other operators shown, e.g. negate at 16, so -a[i] indexes before
        // negating.
        return 19;
    }

    public boolean isBoolean()
    {
        // Type checks ask the list, not the item, so every element is taken to share the list's
        // type.
        return list.isBoolean();
    }

    public BooleanValue asBoolean()
    {
        return indexedItem().asBoolean();
    }

    public boolean isDateTime()
    {
        return list.isDateTime();
    }

    public DateTimeValue asDateTime()
    {
        return indexedItem().asDateTime();
    }

    public boolean isNumeric()
    {
        return list.isNumeric();
    }

    public NumericValue asNumeric()
    {
        return indexedItem().asNumeric();
    }

    public String getValue()
    {
        return indexedItem().getValue();
    }

    public boolean hasValue()
    {
        Expression e = indexedItem();
        return e != null && e.hasValue();
    }

    private Expression indexedItem()
    {
        // The index is converted with intValue(), and an index with no value yet gives no item. A
        // non-list operand is returned whatever the index, so 'hello'[5] yields 'hello'.
        Number i = index.asNumeric().getNumericValue();
        return i == null ? null : list.isList() ? ((ValueList) list).getItem(i.intValue()) : list;
    }

    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode)
    {
        list.substituteNode(existingNode, replacementNode);
        index.substituteNode(existingNode, replacementNode);
    }
}
