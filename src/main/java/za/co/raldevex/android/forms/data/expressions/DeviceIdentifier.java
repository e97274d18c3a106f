/*
 * Returns the device identifier as text from a function that takes no arguments. The value is read
 * once from FormsApplication when the object is built and is returned unchanged after that.
 */
package za.co.raldevex.android.forms.data.expressions;

import za.co.raldevex.android.forms.FormsApplication;

/**
 * Returns a unique android device identifier:
 * <p><blockquote><tt>deviceId()</tt></blockquote></p>
 */
public class DeviceIdentifier extends Expression implements Function {
	
	private boolean argsSet;

	private String identifier;

	DeviceIdentifier() {
		identifier = FormsApplication.deviceId();
	}

	@Override
	public String getValue() {
		return identifier;
	}

	@Override
	public boolean hasValue() {
		return true;
	}

	@Override
	public void validate() { }

	@Override
	public void setArgs(ExpressionList args, DataModelNode currentNode) {
		// A null or empty list marks the arguments as set; any argument throws.
		if (args == null || args.itemCount() == 0) {
			argsSet = true;
		} else {
			throw new IllegalArgumentException("function does not accept arguments");
		}		
	}

	@Override
	public boolean hasArgs() {
		return argsSet;
	}
	
	@Override
	public boolean deferArgumentParsing() {
		return false;
	}
	
	@Override
	public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) { }
}
