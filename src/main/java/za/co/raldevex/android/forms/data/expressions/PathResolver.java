package za.co.raldevex.android.forms.data.expressions;

import java.util.Vector;

import za.co.raldevex.android.forms.FormsLog;

/**
 * Resolves a path starting from a single node or multiple nodes.  These
 * functions are used when processing expressions.
 */
public final
class PathResolver
{
    /**
     * Resolves a path starting from a single node.  If the first character of
     * the path string is a slash, the first path element must match the name
     * of <b>rootNode</b>.  If the path cannot be resolved to a node, or
     * resolution fails, a null reference is returned.
     *
     * @param rootNode Root node.
     * @param path Path string.
     *
     * @return Resolved node, or a null reference.
     */
    public static DataModelNode
    resolve(DataModelNode rootNode, String path)
    {
        DataModelNode node = null;

        // A null or empty path yields null without logging.
        if (path != null && path.length() != 0)
        {
                // Any exception, such as a NumberFormatException from a non-numeric index like
                // "item[x]", is logged and becomes a null result.
                try
                {
                        node = PathResolver.resolve(rootNode,
						    path.charAt(0) == '/',
						    PathResolver.tokenize(path));
                }
                catch (Exception exception)
                {
                        String message = ("Failed to resolve path " + path
                                          + " " + exception.getClass().getName());
                        String exMessage = exception.getMessage();
                        if (exMessage != null && exMessage.length() > 0)
                        {
                                message += " - " + exMessage;
			}

			FormsLog.logErrorLocally("PathResolver", "resolve", message);
                }
        }

        return(node);
    }


    /**
     * Resolves a path to all matching nodes.  If the path is rooted, the
     * search starts at the root of <b>startNode</b>, whose name must match
     * the first path element.
     *
     * @param startNode Node to resolve relative to.
     * @param path Path string.
     *
     * @return Vector of matching nodes (possibly empty).
     */
    public static Vector<DataModelNode>
    resolveAll(DataModelNode startNode, String path)
    {
        Vector<DataModelNode> nodes = new Vector<DataModelNode>();

        if (path != null && path.length() > 0)
        {
                // Exceptions from tokenize() are not caught here, so "item[x]" throws.
                Vector<Object> parts = PathResolver.tokenize(path);

                // A malformed path, for which tokenize gives null, or a path with no tokens such
                // as "/", matches nothing.
                if (parts != null && parts.size() != 0)
                {
                        int partIndex = 0;

                        // A rooted path needs a step after the root name. "/form" alone matches
                        // nothing, and so does a different root name.
                        if (path.charAt(0) == '/')
                        {
                                startNode = startNode.getRoot();
                                if (parts.size() < 2
                                    || !startNode.getNodeName().equals(parts.firstElement()))
                                {
                                        return(nodes);
                                }

                                partIndex = 1;
                        }

                        PathResolver.resolveAll(startNode,
                                                parts,
                                                partIndex,
                                                nodes);
                }
        }

        return(nodes);
    }


    /**
     * Resolves a tokenized path string.  The <u>rooted</u> parameter controls
     * how resolution will begin.  If <u>rooted</u> is <var>true</var>, the
     * first token must match the name of <u>currentNode</u> and resolution
     * continues with the second token; otherwise resolution begins with the
     * first token.  Strings select a child by name, '..' the parent and '.'
     * the node itself, integers select a child by its index.
     *
     * @param currentNode Starting node to resolve relative to.
     * @param rooted If <var>true</var>, the first token must match the name of
     *               <u>currentNode</u>.
     * @param parts Ordered list of child nodes to traverse (string values) and
     *              indexes of children to traverse (integer values).
     *
     * @return The resolved {@link DataModelNode}, or a null reference.
     */
    private static DataModelNode
    resolve(DataModelNode currentNode, boolean rooted, Vector<Object> parts)
    {
        DataModelNode resolved;

        // Null parts come from a malformed path.
        if (parts == null || parts.size() == 0)
        {
                resolved = null;
        }
        else
        {
                int initialPartIndex = 0;

                if (rooted)
                {
                        // A rooted path starts at currentNode itself, so its own name is the first
                        // token.
                        if (!currentNode.getNodeName().equals(parts.elementAt(0)))
                        {
				return(null);
			}

			initialPartIndex = 1;
                }

		resolved = currentNode;
		for (int i = initialPartIndex; i < parts.size(); ++i)
                {
                        Object part = parts.elementAt(i);
                        if (part instanceof Integer)
                        {
                                resolved = resolved.getChild(((Integer)part).intValue());
                        }
                        else if ("..".equals(part))
                        {
                                resolved = resolved.getParent();
                        }
                        else if (!".".equals(part))
                        {
                                resolved = resolved.getChild(part.toString());
			}

                        // Resolution stops at the first missing step and returns null.
                        if (resolved == null)
                        {
                                break;
                        }
		}
        }

        return(resolved);
    }


    /**
     * Recursively resolves a path string to all matches.  String path
     * components may match any number of child nodes of the current node.
     * This function recursively calls itself for each possibly-matching child
     * node in turn.  When the end of the parts vector is reached, the resolved
     * current node is added to the <b>nodes</b> vector passed in as an
     * argument.  '.' and '..' tokens are processed in place, otherwise the
     * name is matched to all relevant children.
     *
     * @param currentNode Start node.
     * @param parts Unbroken collection of tokens representing the path to
     *              resolve.
     * @param partIndex Current index into <b>parts</b>.
     * @param nodes Vector to store any matching {@link DataModelNode} references.
     */
    private static void
    resolveAll(DataModelNode          currentNode,
               Vector<Object>         parts,
               int                    partIndex,
               Vector<DataModelNode> nodes)
    {
        // Precondition: partIndex is less than parts.size(). Every caller checks this before
        // recursing.
        Object part = parts.elementAt(partIndex);

        if (part instanceof Integer)
        {
                // An index token consumes one part here, so the overload receives the index
                // already advanced.
                PathResolver.resolveAll(currentNode,
                                        ((Integer)part).intValue(),
                                        parts,
                                        partIndex + 1,
                                        nodes);
        }
        else
        {
                String        name      = part.toString();
                boolean matchParent = "..".equals(name);
                boolean matchSelf   = ".".equals(name);

                // '.' and '..' are navigation steps, never child names.
                if (matchParent || matchSelf)
                {
                        if (matchParent)
                        {
                                // A '..' above the root ends this branch with no match.
                                if ((currentNode
                                    = currentNode.getParent()) == null)
                                {
                                        return;
                                }
                        }

                        if (partIndex == parts.size() - 1)
                        {
                                nodes.add(currentNode);
                        }
                        else
                        {
                                PathResolver.resolveAll(currentNode,
							parts,
							partIndex + 1,
							nodes);
                        }
		}
                else
                {
                        // Every child with this name is followed, so the results can hold several
                        // nodes and even duplicates. For example, "b/.." from a node with two b
                        // children adds that node twice.
                        PathResolver.resolveAll(currentNode,
						name,
						parts,
						partIndex + 1,
						nodes);
		}
	}
    }


    /**
     * A negative or out-of-range index matches nothing. partIndex already points past the index
     * token.
     */
    private static void
    resolveAll(DataModelNode          currentNode,
               int                    index,
               Vector<Object>         parts,
               int                    partIndex,
               Vector<DataModelNode> nodes)
    {
        if (index >= 0 && index < currentNode.childCount())
        {
                DataModelNode child = currentNode.getChild(index);
                if (partIndex == parts.size())
                {
                        nodes.add(child);
                }
                else
                {
                        PathResolver.resolveAll(child,
                                                parts,
                                                partIndex,
                                                nodes);
		}
        }
    }


    private static void
    resolveAll(DataModelNode          currentNode,
               String                 name,
               Vector<Object>         parts,
               int                    partIndex,
               Vector<DataModelNode> nodes)
    {
        // Children are added in the order getChildren returns them.
        Vector<DataModelNode> children = currentNode.getChildren(name);

        if (!(children == null || children.size() == 0))
        {
                if (partIndex == parts.size())
                {
                        nodes.addAll(children);
                }
                else
                {
                        for (DataModelNode child: children)
                        {
                                PathResolver.resolveAll(child,
							parts,
							partIndex,
							nodes);
			}
		}
        }
    }


    /**
     * Tokenizes a path string.  A path string consists of element names
     * (or the '.' and '..' symbols), child indexes enclosed in square
     * brackets, and slashes separating element names.  For instance, names
     * like "animal/bird" and "/list/item[1]" are valid path strings.  Path
     * strings may be either rooted (begin with a slash) or un-rooted (do not
     * begin with a slash).
     *
     * @param path Path string to tokenize.
     *
     * @return Vector containing the tokenized path string.  Child indexes are
     *         represented as Integer objects.  If <b>path</b> is malformed,
     *         a null reference is returned.
     */
    public static Vector<Object>
    tokenize(String path)
    {
        // Worked example: "/list/item[1]" gives ["list", "item", 1]. The leading slash is skipped,
        // "list" and "item" end at '/' and '[' respectively, and "1]" runs to the end before its
        // ']' is stripped.
        Vector<Object> tokens  = new Vector<Object>();
        int            sPos    = 0;
        // Set after each token: true when a '/' follows, and false when a '[' follows or the path
        // ends.
        boolean        expectName = true;

        // path must be non-empty, because charAt(0) throws otherwise. The callers in this class
        // check this.
        if (path.charAt(0) == '/')
        {
                ++sPos;
        }

        while (sPos < path.length())
        {
                int    ePos  = findEnd(path, sPos);
                String token = path.substring(sPos, ePos);

                // An empty step, as in "a//b" or "a/[1]", makes the whole path malformed.
                if (token == null || token.length() == 0)
                {
                        tokens = null;
                        break;
                }

                if (expectName)
                {
                        tokens.add(token);
                }
                else if (token.length() < 2
                         || token.charAt(token.length() - 1) != ']')
                {
                        return(null);
                }
                else
                {
                        // Integer.valueOf throws for text like "x]". A negative index such as
                        // "[-1]" passes through.
                        tokens.add(Integer.valueOf(token.substring(0,
								   token.length() - 1)));
		}

                // Consecutive indexes such as "a[1][2]" are allowed. Text after ']' other than '/'
                // or '[', as in "a[1]b", is rejected because that index token no longer ends with
                // ']'.
                if (ePos < path.length() && path.charAt(ePos) == '/')
                {
                        expectName = true;
                }
                else
                {
                        expectName = false;
		}

                // Skips the separator. A trailing slash, as in "a/", ends the loop without adding
                // an empty token.
                sPos = ePos + 1;
        }

        return(tokens);
    }


    /**
     * Returns the index of the next '[' or '/', or the length if there is none. ']' is not a stop,
     * so an index token keeps its closing bracket.
     */
    private static int
    findEnd(String path, int sPos)
    {
        int i = sPos;

        while (i < path.length())
        {
		switch (path.charAt(i))
		{
                case '[':
                case '/':
		    return(i);

                default:
                    ++i;
                    break;
		}
        }

	return(path.length());
    }
}
