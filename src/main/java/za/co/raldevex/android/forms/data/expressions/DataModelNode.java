/*
 * Navigation contract for a tree of data nodes: the parent, the root, children by index or name,
 * and each node's path and name.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.util.Vector;

public interface DataModelNode {
	
	DataModelNode getParent();
	
	int childCount();
	
	DataModelNode getChild(int i);
	
	DataModelNode getChild(String name);
	
	Vector<DataModelNode> getChildren(String name);
	
	String getPath();
	
	String getNodeName();
	
	DataModelNode getRoot();
}
