package za.co.raldevex.android.forms.data.expressions;

/**
 * Base class for boolean constants
 */
abstract class BooleanConstant extends BooleanExpression implements Function {

	/**
	 * This records that setArgs ran, even with null or empty args. It does not mean any arguments
	 * exist.
	 */
	private boolean argsSet;

	public BooleanConstant() {
	}

    /**
     * Boolean constants are always valid, so this does nothing.
     */
    @Override
    public void validate() {
    }

	/**
	 * For boolean constants, the args must be empty
	 */
	@Override
	public void setArgs(ExpressionList args, DataModelNode context) {
		// Null and empty lists are both accepted. Any actual argument is rejected.
		if (args != null && args.itemCount() != 0)
			throw new IllegalArgumentException("boolean constant cannot have arguments");
		this.argsSet = true;
	}

	@Override
	public boolean hasArgs() {
		return argsSet;
	}

	@Override
	public void substituteNode(DataModelNode existingNode, DataModelNode replacement) {
		// no-op
	}

	/**
	 * Don't need to defer parsing
	 */
	@Override
	public boolean deferArgumentParsing() {
		return false;
	}
}
