package za.co.raldevex.android.forms.data.expressions;

/**
 * Interface implemented by all expression classes that support function calls.  Allows
 * the function argument list to be set once the parse tree has been generated.
 */
interface Function {
	/**
	 * Method that indicates if this function expression has an argument list.
	 * @return flag indicating the function has a non null list of arguments
	 */
	public boolean hasArgs();
	
	/**
	 * Method that sets the backing argument list.
	 * @param args the ordered list of arguments (can be null)
	 * @param startNode the parse start node
	 */
	public void setArgs(ExpressionList args, DataModelNode startNode);
	
	/**
	 * Certain functions only have dynamic (run-time) context and thus cannot be fully
	 * parsed up front.  This method indicates if such deferred parsing should occur.
	 * @return flag indicating deferred parsing of this expression and it's arguments should occur
	 */
	public boolean deferArgumentParsing();
}
