package za.co.raldevex.android.forms.data.expressions;

import java.util.Vector;

import za.co.raldevex.android.forms.Utils;

/**
 * Class that parses a string containing an expression, and builds the associated <em>parsed</em>
 * <code>Expression</code> object representation.  The resulting expression tree is validated
 * before it is returned.
 */
public final class ExpressionParser {
	/**
	 * Expression tree that will get returned once the parse function has done it's thing
	 */
	private Expression expression;
	
	/**
	 * Node that triggered this expression parsing
	 */
	private DataModelNode startNode;
	
	/**
	 * Parses the specified expression string for the given node, and returns the
	 * parsed expression.  The expression string should be <em>complete</em> (ie. the
	 * result of the expression should be completely specified by the string and node).
	 * Incomplete expressions will result in an exception being thrown.
	 * @param node the start node that establishes the dynamic context
	 * @param expr the expression string
	 * @return the specified expression string, represented internally as a validated
	 *         Expression tree, or null if the string is empty
	 */
	public static Expression parse(DataModelNode node, String expr) {
		Expression e = null;
		// A null or empty string gives null without tokenising. A string that tokenises to nothing
		// also gives null.
		if (expr != null && expr.length() != 0) {
			// Tokenise the expression...
			Vector<Token> tokens = Tokenizer.tokenize(expr);
			
			// Perform the parsing...
			if (tokens != null && tokens.size() != 0) {
				// The constructor both parses and validates, so syntax errors and validation
				// failures both reach the caller as exceptions.
				e =  new ExpressionParser(node, tokens).expression;
			}
		}
		
		return e;
	}
	
	/**
	 * Constructor that parses the specified tokens, generating an expression
	 * tree as required, and stores the result for later retrieval.
	 * @param startNode the start node that established the dynamic context for evaluation
	 * @param tokens the list of tokens to parse
	 */
	private ExpressionParser(DataModelNode startNode, Vector<Token> tokens) {
		if (tokens != null) {
			// Record instance for method access...
			this.startNode = startNode;
			
			// Set up the parsing...
			expression = parse(tokens, 0, tokens.size() - 1, false);
			
			// Validate the result...
			if (expression != null) {
				// Validation runs once, on the finished tree, after every operator has received
				// its operands.
				expression.validate();
			}
		}
	}
	
	/**
	 * @param lastInserted the expression item last inserted in the tree
	 * @return expression object for subtract operation appropriate to object types
	 */
	private static Expression subtractExpression(Expression lastInserted) {
		// The operator token follows its left operand, so the left side alone decides whether the
		// date-time variant is built.
		return (lastInserted.isDateTime() ? new SubtractDateTime() : new Subtract());
	}
	
	/**
	 * @param lastInserted the expression item last inserted in the tree
	 * @return expression object for less than operation appropriate to object types
	 */
	private static Expression lessThanExpression(Expression lastInserted) {
		return (lastInserted.isDateTime() ? new LessThanDateTime() : new LessThan());
	}
	
	/**
	 * @param lastInserted the expression item last inserted in the tree
	 * @return expression object for less than or equal to operation appropriate to object types
	 */
	private static Expression lessThanOrEqualToExpression(Expression lastInserted) {
		return (lastInserted.isDateTime() ? new LessThanOrEqualToDateTime() : new LessThanOrEqualTo());
	}
	
	/**
	 * @param lastInserted the expression item last inserted in the tree
	 * @return expression object for greater than operation appropriate to object types
	 */
	private static Expression greaterThanExpression(Expression lastInserted) {
		return (lastInserted.isDateTime() ? new GreaterThanDateTime() : new GreaterThan());
	}
	
	/**
	 * @param lastInserted the expression item last inserted in the tree
	 * @return expression object for greater than or equal to operation appropriate to object types
	 */
	private static Expression greaterThanOrEqualToExpression(Expression lastInserted) {
		return (lastInserted.isDateTime() ? new GreaterThanOrEqualToDateTime() : new GreaterThanOrEqualTo());
	}

	/**
	 * This method performs the actual parsing once the expression string has been tokenised.  This method
	 * can be called recursively after a sub-expression has been identified.
	 * @param tokens the list of tokens to parse
	 * @param startPos the start index into the tokens vector
	 * @param endPos the end index into the tokens vector
	 * @param doNotParseNodesInLists flag indicating expressions contained in lists should remain
	 *        unparsed, which occurs when parsing a node list predicate for example.
	 * @return the resulting expression object
	 */
	private Expression parse(Vector<Token> tokens, int startPos, int endPos, boolean doNotParseNodesInLists) {
		// Each range gets its own state. A bracketed or comma-separated sub-range therefore builds
		// an independent tree, which is inserted as a single value.
		ParsingState ps = new ParsingState();
		ps.deferExpressionParsingInList = ps.deferExpressionParsingInRange = doNotParseNodesInLists;
		
		int pos = startPos;
		while (pos <= endPos) {
			try {
				// The returned index may jump past a whole bracket group or if-then-else, not just
				// one token.
				pos = parse(tokens, pos, ps);
			} catch (Exception ex) {
				// fail always throws. A failure inside a bracket group is caught and wrapped again
				// by each enclosing range, so the message nests once per level.
				fail(ex.getMessage(), tokens, pos);
				break;
			}
		}

		// Return the result...
		Expression e;
		// Once a comma has been seen, the result is a list. The item after the last comma is still
		// in root and is appended here: "1, 2, 3" adds 1 and 2 at the commas and 3 here. A
		// trailing comma leaves root null, and null is not appended.
		if (ps.list != null) {
			if (ps.root != null) {
				ps.list.addItem(ps.root);
			}
			e = ps.list;
		} else {
			e = ps.root;
		}
		return e;
	}
	
	/**
	 * This method performs the actual parsing for the specified token in the
	 * token vector.  This method can be called recursively after a sub-expression
	 * has been identified.
	 * @param tokens the list of tokens to parse
	 * @param pos the position of the token in the list to be parsed
	 * @param ps the parsing state that needs to be updated
	 * @return the index in the tokens vector of the next token to be parsed
	 */
	private int parse(Vector<Token> tokens, int pos, ParsingState ps) {
		// See if top-level elements are sub-expressions (type 3 tokens are string literals)...
		Token t = tokens.elementAt(pos);
		// String tokens are never treated as brackets, commas or keywords, so a string token
		// holding "(" stays text.
		if (t.getTokenType() != Token.LITERAL) {
			// Parse any sub-expression represented in brackets...
			if ("(".equals(t.getValue())) {
				// endPos is the index of the matching ')'. The contents run from pos + 1 to endPos
				// - 1, which is an empty range for "()" and then yields null.
				int endPos = findMatchingBrace(tokens, pos + 1, '(', ')');
				// The contents inherit the deferral flag, so the arguments of a deferring function
				// stay unresolved.
				insert(parse(tokens, pos + 1, endPos - 1, ps.deferExpressionParsingInList), ps);
				return endPos + 1;
			} else if ("[".equals(t.getValue())) {
				int endPos = findMatchingBrace(tokens, pos + 1, '[', ']');
				// The index is always parsed fully, even inside a deferred list.
				Expression index = parse(tokens, pos + 1, endPos - 1, false);
				// The indexer must pass as a binary operator after the list value. The index that
				// follows then becomes its right operand.
				insert(new ListIndexer(), ps);
				insert(index, ps);
				return endPos + 1;
			} else if (",".equals(t.getValue())) {
				// The list is created at the first comma, and later commas reuse it.
				if (ps.list == null) {
					ps.list = new ExpressionList();
				}
				ps.list.addItem(ps.root);
				ps.root = null;
				// A value must follow a comma.
				ps.expectation = ParsingState.EXPECTING_UNARY;
				return pos + 1;
			} else if ("if".equalsIgnoreCase(t.getValue())) {
				return parseIfThenElse(tokens, pos, ps);
			}
		}
		
		// Parse the token...
		insert(parse(t, ps), ps);
		return pos + 1;
	}
	
	/**
	 * Method that scans the specified token list for the closing brace matching an
	 * opening brace found just before the start position.  Nested braces of the same
	 * kind are counted, and string tokens are ignored.
	 * @param tokens vector of tokens to be scanned
	 * @param startPos index in the vector from which the scan should commence
	 * @param openBrace character representing the opening brace being searched
	 * @param closeBrace character representing that closing brace being searched
	 * @return index in the vector of the matching closing brace
	 */
	private int findMatchingBrace(Vector<Token> tokens, int startPos, char openBrace, char closeBrace) {
		// The count starts at 1 for the opening brace just before startPos. For "( a ( b ) )",
		// scanning from after the first '(' returns the last ')'.
		int matchingBrace = 1;
		for (int i = startPos; i < tokens.size(); i++) {
			Token t = tokens.elementAt(i);
			String tv = t.getValue();
			// Only single-character tokens that are not strings can be braces.
			if (t.getTokenType() != Token.LITERAL && tv != null && tv.length() == 1) {
				char c = tv.charAt(0);
				if (c == openBrace) {
					matchingBrace++;
				} else if (c == closeBrace) {
					matchingBrace--;
					if (matchingBrace == 0) {
						return i;
					}
				}
			}
		}
		// Reached when the vector ends while braces are still open.
		throw new IllegalArgumentException("No matching '" + closeBrace + "' brace found");
	}
	
	/**
	 * Method that parses an 'if X then Y else Z' statement and inserts the parsed statement
	 * into the tree since it can itself be considered an expression.
	 * @param tokens vector of tokens to be parsed
	 * @param ifPos index in the vector of the 'if' keyword identifying this statement as being
	 *        an if-then-else statement
	 * @param ps the parsing state that will ultimately be updated
	 * @return the updated index position in the tokens vector such that the next token
	 *         returned by calling vector.elementAt(i) can be parsed
	 */
	private int parseIfThenElse(Vector<Token> tokens, int ifPos, ParsingState ps) {
		// Find the keyword positions in the token vector...
		Utils.assertTrue("if".equalsIgnoreCase(tokens.get(ifPos).getValue()));
		// The first 'then' outside brackets ends the condition. String tokens are never matched.
		int thenPos = findMatchingKeyword(tokens, ifPos + 1, "then"); 
		// At least one token must lie between 'if' and 'then'.
		if (ifPos + 1 >= thenPos) {
			throw new IllegalArgumentException("Empty if expression");
		}
		int elsePos = findMatchingKeyword(tokens, thenPos + 1, "else"); 
		// At least one token must lie between 'then' and 'else'.
		if (thenPos + 1 >= elsePos) {
			throw new IllegalArgumentException("Empty then expression");
		}
		
		// Pull out the three component expressions...
		Expression ifExpr = parse(tokens, ifPos + 1, thenPos - 1, false);
		Expression thenExpr = parse(tokens, thenPos + 1, elsePos - 1, false);
		
		// The else part ends once a binary operator is expected (state 2)...
		int pos = elsePos + 1;
		// The else part has no closing keyword, so it is parsed in its own state and stops after
		// its first complete operand. In "if a then 1 else 2 + 3" the else part is just 2, and "+
		// 3" is left for the enclosing state.
		ParsingState elsePs = new ParsingState();
		while (pos < tokens.size()) {
			pos =  parse(tokens, pos, elsePs);
			if (elsePs.expectation == ParsingState.EXPECTING_BINARY) break;
		}
		
		// Null when nothing follows 'else'.
		Expression elseExpr = elsePs.root;
		
		// Create and insert the parsed expression...
		insert(new IfThenElse(ifExpr, thenExpr, elseExpr), ps);
		// The index of the first token not consumed by the else part.
		return pos;
	}
	
	/**
	 * This method parses the tokens passed in to identify the specified key word in a case
	 * in-sensitive manner, returning the index of the token containing the key word in
	 * a vector.  Bracketed sub-expressions and lists are skipped.
	 * @param tokens vector of tokens to be parsed
	 * @param startPos start position in the vector from where the parsing should commence
	 * @param keyword the associated keyword to be identified as completing the if-then-else statement
	 */
	private int findMatchingKeyword(Vector<Token> tokens, int startPos, String keyword) {
		// Process...
		Utils.assertTrue(keyword != null && keyword.length() > 0);
		int pos = startPos;
		while (pos < tokens.size()) {
			Token t = tokens.get(pos);
			if (t.getTokenType() != Token.LITERAL) {
				// Identify keyword...
				String tv = t.getValue();
				// The match ignores case, so THEN and Then also match.
				if (keyword.equalsIgnoreCase(tv)) {
					return pos;
				} else if ("(".equals(tv)) {
					// This jumps to the closing brace, and pos++ below steps past it. Keywords
					// inside brackets are therefore never matched.
					pos = findMatchingBrace(tokens, pos + 1, '(', ')');
				} else if ("[".equals(tv)) {
					pos = findMatchingBrace(tokens, pos + 1, '[', ']');
				} else if ("if".equalsIgnoreCase(tv) && "else".equalsIgnoreCase(keyword)) {
					// A nested if-then-else keeps its own else, which is skipped like a bracket.
					pos = findMatchingKeyword(tokens, pos + 1, "else");
				}
			}
			pos++;
		}
		
		// Not found...
		throw new IllegalArgumentException("No matching '" + keyword + "' found");
	}
	
	/**
	 * Method that parses the specified token in the supplied parsing state and returns
	 * the parsed expression.
	 * @param token the token to be parsed
	 * @param ps the parsing state managing the parsing process
	 * @return parsed expression equivalent to the supplied token
	 */
	private Expression parse(Token token, ParsingState ps) {
		// Obtain the token...
		String value = token.getValue();
		int type = token.getTokenType();
		
		// Perform the parsing based on the type (1 = term, 2 = symbol, 3 = string)...
		Expression expression;
		switch (type) {
		case Token.SYMBOL:
			expression = parseSymbol(value, ps);
			break;
		case Token.TERM:
			expression = parseTerm(value, ps);
			break;
		case Token.LITERAL:		
			expression = new StringLiteral(value);
			break;
		default:
			throw new IllegalStateException("Token with value '" + value + "'has unrecognized type " + type);
		}
		
		return expression;
	}

	/**
	 * This method parses the supplied symbol and returns the associated expression object
	 * @param symbol the symbolic operator to be parsed and turned into an expression object
	 * @param ps the parsing state for the expression being parsed
	 * @return parse result
	 */
	private Expression parseSymbol(String symbol, ParsingState ps) {
		// Process symbol based on length...
		if (symbol == null || symbol.length() == 0) throw new IllegalArgumentException("Empty operator");
		if (symbol.length() == 1) {
			switch (symbol.charAt(0)) {
			case '=':
				return new EqualTo();
			case '<':
				// As with subtraction, the date-time variant is chosen from the left operand.
				return lessThanExpression(ps.lastInserted);
			case '>':
				return greaterThanExpression(ps.lastInserted);
			case '*':
				return new Multiply();
			// A closing brace only gets here when no opening brace matched it, because matched
			// groups are skipped whole.
			case ')':
			case ']':
				throw new IllegalArgumentException("Mismatched closing brace");
			case '+':
				return new Add();
			case '-':
				// Where a value is expected, '-' is negation, as in "-3" or "2 * -3". After a
				// value it is subtraction, as in "2 - 3".
				if (ps.expectation == ParsingState.EXPECTING_UNARY) {
					return new Negate();
				} else {
					return subtractExpression(ps.lastInserted);
				}
			}
		}

		// Other (multi-character) operators...
		Expression e;
		// Single characters not handled above, such as "/", also reach this chain and end in the
		// exception.
		if (">=".equals(symbol)) {
			e = greaterThanOrEqualToExpression(ps.lastInserted);
		} else if ("<=".equals(symbol)) {
			e = lessThanOrEqualToExpression(ps.lastInserted);
		} else if ("!=".equals(symbol)) {
			e = new NotEqualTo();
		} else {
			throw new IllegalArgumentException("Operator '" + symbol + "' is not implemented or invalid");
		}
		return e;
	}
	
	/**
	 * This method parses the supplied term and returns the associated expression object
	 * @param term the term to be parsed
	 * @param ps the parsing state for the expression being parsed
	 * @return parse result
	 */
	private Expression parseTerm(String term, ParsingState ps) {
		// Numerical constants...
		Number n = Number.tryParse(term);
		Expression e;
		// Numbers are tried first, so a numeric term never becomes a keyword, function or node
		// path.
		if (n != null) {
			e = new NumericConstant(n);
		}
		// Boolean values...
		else if ("false".equalsIgnoreCase(term)) {
			e = new FalseConstant();
		} else if ("true".equalsIgnoreCase(term)) {
			e = new TrueConstant();
		}
		// Textual or independent operators...
		else if ("div".equalsIgnoreCase(term)) {
			e = new Divide();
		} else if ("mod".equalsIgnoreCase(term)) {
			e = new Modulus();
		} else if ("not".equalsIgnoreCase(term)) {
			e = new LogicalNot();
		} else if ("and".equalsIgnoreCase(term)) {
			e = new LogicalAnd();
		} else if ("or".equalsIgnoreCase(term)) {
			e = new LogicalOr();
		} else if ("xor".equalsIgnoreCase(term)) {
			e = new LogicalXor();
		} else if ("eq".equalsIgnoreCase(term)) {
			e = new EqualTo();
		} else if ("ne".equalsIgnoreCase(term)) {
			e = new NotEqualTo();
		} else if ("lt".equalsIgnoreCase(term)) {
			// The word forms always build the numeric comparison. Only the symbol forms check for
			// date-time operands.
			e = new LessThan();
		} else if ("le".equalsIgnoreCase(term)) {
			e = new LessThanOrEqualTo();
		} else if ("gt".equalsIgnoreCase(term)) {
			e = new GreaterThan();
		} else if ("ge".equalsIgnoreCase(term)) {
			e = new GreaterThanOrEqualTo();
		} else {
			// Function or other expression elements...
			e = parseFunction(term);
			// Anything that is not a function name is taken as a node path.
			if (e == null) {
				if (ps.deferExpressionParsingInList) {
					// In deferred mode the term is kept with the start node for later resolution,
					// so a path that does not resolve yet is not an error.
					e = new DeferredExpressionNode(term, startNode);
				} else {
					// Outside deferred mode the path must resolve now.
					e = parseNode(term);
					if (e == null) {
						throw new IllegalArgumentException("Parsing term '" + term + "' is not implemented or the term is invalid");
					}
				}
			}
		}
		
		return e;
	}

	/**
	 * Method that parses the specified function name and returns the
	 * corresponding object implementing the required functionality
	 * @param term name of function to be parsed
	 * @return object implementing supplied function
	 */
	private Expression parseFunction(String term) {
		// Numerical functions...
		Expression e;
		// Returns null for non-functions so the caller falls back to node paths. Because case is
		// ignored, a child node named like a function, such as "Max", cannot be referenced by its
		// bare name.
		if ("max".equalsIgnoreCase(term)) {
			e = new Maximum();
		} else if ("min".equalsIgnoreCase(term)) {
			e = new Minimum();
		} else if ("ave".equalsIgnoreCase(term)) {
			e = new Average();
		} else if ("sum".equalsIgnoreCase(term)) {
			e = new Sum();
		} else if ("floor".equalsIgnoreCase(term)) {
			e = new Floor();
		} else if ("ceil".equalsIgnoreCase(term)) {
			e = new Ceil();
		} else if ("round".equalsIgnoreCase(term)) {
			e = new Round();
		} else if ("power".equalsIgnoreCase(term)) {
			e = new Power();
		}
		// String functions...
		else if ("concat".equalsIgnoreCase(term)) {
			e = new Concat();
		} else if ("contains".equalsIgnoreCase(term)) {
			e = new Contains();
		} else if ("lowercase".equalsIgnoreCase(term)) {
			e = new Lowercase();
		} else if ("uppercase".equalsIgnoreCase(term)) {
			e = new Uppercase();
		} else if ("strlen".equalsIgnoreCase(term)) {
			e = new StringLength();
		} else if ("substring".equalsIgnoreCase(term)) {
			e = new Substring();
		} else if ("number".equalsIgnoreCase(term)) {
			e = new ToNumber();
		} else if ("hasvalue".equalsIgnoreCase(term)) {
			e = new HasValue();
		}
		// Date and time functions...
		else if ("now".equalsIgnoreCase(term)) {
			e = new CurrentDateTime();
		} else if ("addyears".equalsIgnoreCase(term)) {
			e = new AddYears();
		} else if ("addmonths".equalsIgnoreCase(term)) {
			e = new AddMonths();
		} else if ("adddays".equalsIgnoreCase(term)) {
			e = new AddDays();
		} else if ("addhours".equalsIgnoreCase(term)) {
			e = new AddHours();
		} else if ("addminutes".equalsIgnoreCase(term)) {
			e = new AddMinutes();
		} else if ("addseconds".equalsIgnoreCase(term)) {
			e = new AddSeconds();
		} else if ("datestr".equalsIgnoreCase(term)) {
			e = new DateString();
		} else if ("year".equalsIgnoreCase(term)) {
			e = new Year();
		} else if ("month".equalsIgnoreCase(term)) {
			e = new Month();
		} else if ("day".equalsIgnoreCase(term)) {
			e = new Day();
		} else if ("hour".equalsIgnoreCase(term)) {
			e = new Hour();
		} else if ("minute".equalsIgnoreCase(term)) {
			e = new Minute();
		} else if ("second".equalsIgnoreCase(term)) {
			e = new Second();
		} else if ("date".equalsIgnoreCase(term)) {
			e = new CreateDate();
		} else if ("datetime".equalsIgnoreCase(term)) {
			e = new CreateDateTime();
		} else if ("time".equalsIgnoreCase(term)) {
			e = new CreateTime();
		} else if ("dm_timestamp".equalsIgnoreCase(term)) {
			e = new Timestamp();
		}
		// Device functions...
		else if ("dm_geostamp".equalsIgnoreCase(term)) {
			e = new Geostamp();
		} else if ("dm_latitude".equalsIgnoreCase(term)) {
			e = new Latitude();
		} else if ("dm_longitude".equalsIgnoreCase(term)) {
			e = new Longitude();
		} else if ("dm_device_identifier".equalsIgnoreCase(term)) {
			e = new DeviceIdentifier();
		}
		// Other...
		else if ("lookup".equalsIgnoreCase(term)) {
			e = new Lookup();
		}
		// Not a function...
		else {
			e = null;
		}
		return e;
	}

	/**
	 * Method that parses the specified data model node path and returns an expression object
	 * representing the parsed data model reference.
	 * @param term node path to be parsed
	 * @return expression object referencing specified node
	 */
	private Expression parseNode(String term) {
		DataModelNode currNode = null;
		int lastPos = 0;
		
		// Validate...
		if (term == null || term.length() == 0) return null;
		// Without a start node neither relative nor absolute paths can be resolved, so the term is
		// rejected.
		if (startNode == null) return null;
		
		// Determine the start node and skip slash...
		int pos;
		// An absolute path must begin with the root node's own name. For "/form/age", pos becomes
		// 6 and the root name is term.substring(1, 5) = "form". The walk then continues with
		// "age".
		if (term.charAt(0) == '/') {
			// "/" on its own names no node.
			if (term.length() == 1) {
				return null;
			}
			pos = advanceNodeTerm(term, 1);
			if (pos == -1) {
				return null;
			}
			currNode = startNode.getRoot();
			String rootNodeName = term.substring(1, pos - 1);
			if (rootNodeName == null || !rootNodeName.equals(currNode.getNodeName())) {
				return null;
			}
		} else {
			// Relative paths walk from the start node.
			currNode = startNode;
			pos = 0;
		}
		
		// Process...
		while (pos < term.length()) {
			lastPos = pos;
			pos = advanceNodeTerm(term, pos);
			if (pos == -1) {
				return null;
			}
			// Each segment excludes its slash. "../age" moves to the parent and then to its child
			// "age". "a//b" yields an empty segment and fails.
			currNode = advanceNode(currNode, term.substring(lastPos, pos - 1));
			if (currNode == null) {
				return null;
			}
		}
		
		// Return...
		return new NodeExpression(currNode);
	}
	
	/**
	 * Method that returns the index of the next slash character in the given path,
	 * supplying the index of the next character after the slash.
	 * @param term total path
	 * @param pos starting pos for search
	 * @return index of next character after the next slash, else the path length plus one
	 */
	private int advanceNodeTerm(String term, int pos) {
		int i = pos;
		while (i < term.length()) {
			char c = term.charAt(i);
			if (c == '/') {
				return i + 1;
			}
			i++;
		}
		// Returns length + 1 so that pos - 1 in the caller is the end of the string. This yields
		// the last segment, and the walk loop ends.
		return term.length() + 1;
	}
	
	/**
	 * Method that moves the node pointer from the base node to the
	 * specified child path.
	 * @param base base node
	 * @param term path to be advanced
	 * @return reference to the node corresponding to the path advancement
	 */
	private DataModelNode advanceNode(DataModelNode base, String term) {
		// Process...
		DataModelNode node = base;
		// Empty segments, from a doubled slash, end the walk with no match.
		if (term == null || term.length() == 0) {
			node = null;
		} else if (".".equals(term)) {
			// "." represents the current node, so it stays unchanged
		} else if ("..".equals(term)) {
			// A null result ends the walk with no match.
			node = node.getParent();
		} else {
			node = node.getChild(term);
		}
						
		return node;
	}
	
	/**
	 * This method is called whenever a new expression object is encountered, and updates
	 * the expression tree such that it is properly connected.
	 * @param e the new expression to be added to the tree
	 * @param ps the parsing state for the expression being parsed
	 */
	private void insert(Expression e, ParsingState ps) {
		// Determine what is needed...
		switch (ps.expectation) {
			// Argument list for the preceding function...
			case ParsingState.EXPECTING_ARGUMENTS :
				// Whatever follows a function name becomes its argument list, normally a bracket
				// group parsed as one value.
				setFunctionArguments(e, ps);
				// The function's deferral applies only to that argument list. Later terms in this
				// range are deferred as the range itself is.
				ps.deferExpressionParsingInList = ps.deferExpressionParsingInRange;
				break;
			// Value (number, function/variable/brace/string) or unary operator
			case ParsingState.EXPECTING_UNARY :
				insertUnary(e, ps);
				break;
				
			case ParsingState.EXPECTING_BINARY :
				// Should be a binary operator otherwise an error has occurred
				if (!(e instanceof BinaryOperator)) {
					throw new IllegalArgumentException("expecting binary operator");
				} 
				insertBinary(e, ps);
				break;
			default:
				throw new IllegalStateException("unrecognized next parsing state task " + ps.expectation);
		}
	}

	private void insertBinary(Expression e, ParsingState ps) {
		// Is expression complete?
		if (ps.root == null) {
			throw new IllegalArgumentException("first operand cannot be a binary operator");
		}
		
		// Find node that can be swapped out for this entry - basically we
		// need to move up the tree until we find a node of a lower precedence
		// and we swap the binary operator directly in after this node
		Operator newOp = (Operator)e;
		// Walk up from the last value until an ancestor binds more loosely. Equal precedence keeps
		// climbing, so "a - b - c" groups as (a - b) - c. If '*' ranks above '+', then in "a + b *
		// c" the '*' goes under '+' with b as its left operand.
		double newOpPrec = newOp.getPrecendence();
		Expression child = ps.lastInserted,
					   p = child.getParent();
		while (p != null) {
			Operator op = (Operator)p;
			if (newOpPrec > op.getPrecendence()) {
				// O.K. at this point we insert the node between the current child
				// and its parent - order of the following statements is important
				if (p instanceof UnaryOperator) {
					((UnaryOperator)p).setOperand(e);
				} else if (p instanceof BinaryOperator) {
					((BinaryOperator)p).setRight(e);
				} else {
					throw new IllegalStateException("Unexpected " + p.getClass().getName() + " expression parent");
				}
				
				// Insert child node under the new binary operator...
				((BinaryOperator)e).setLeft(child);
				
				// Update parsing state...
				ps.expectation = ParsingState.EXPECTING_UNARY;
				// lastInserted becomes the operator, so the next value attaches as its right
				// operand.
				ps.lastInserted = e;
				
				return;
			} else {
				child = p;
				p = child.getParent();
			}
		}
		
		// If this point is reached, we must insert the binary operator
		// as the root of the tree
		ps.root = e;
		((BinaryOperator)e).setLeft(child);
		// When no ancestor binds more loosely, the operator becomes the new root, with the whole
		// tree so far as its left operand.
		ps.expectation = ParsingState.EXPECTING_UNARY;
		ps.lastInserted = e;
	}
	
	private void insertUnary(Expression e, ParsingState ps) {
		// Is the expression currently empty...
		if (ps.root == null) {
			// The first value becomes the root.
			ps.root = e;
		} else if (ps.lastInserted instanceof UnaryOperator) {
			((UnaryOperator)ps.lastInserted).setOperand(e);
		} else if (ps.lastInserted instanceof BinaryOperator) {
			((BinaryOperator)ps.lastInserted).setRight(e);
		} else {
			// Should be a binary operator otherwise an error has occurred
			throw new IllegalArgumentException("values not separated by an operator");
		}
		
		// Update task...
		if (e instanceof Function) {
			Function f = (Function)e;
			// A function that already has arguments counts as a complete value.
			if (f.hasArgs()) {
				ps.expectation = ParsingState.EXPECTING_BINARY;
			} else {
				// Otherwise the next inserted item becomes its argument list. The function decides
				// whether node names in that list are deferred.
				ps.expectation = ParsingState.EXPECTING_ARGUMENTS;
				ps.deferExpressionParsingInList = f.deferArgumentParsing();
			}
		} else if (e instanceof UnaryOperator) {
			// A unary operator still needs its operand.
			ps.expectation = ParsingState.EXPECTING_UNARY;
		} else {
			// Any other value must be followed by a binary operator.
			ps.expectation = ParsingState.EXPECTING_BINARY;
		}
		ps.lastInserted = e;
	}
	
	private void setFunctionArguments(Expression e, ParsingState ps) {
		// Build the argument list...
		ExpressionList args;
		if (e == null) {
			// Empty brackets, as in "now()", leave the argument list null.
			args = null;
		} else if (e instanceof ExpressionList) {
			// A comma separated sub-expression is already an argument list
			args = (ExpressionList)e;
		} else {
			// A single argument is wrapped in a one-item list.
			args = new ExpressionList();
			args.addItem(e);
		}
		if (ps.lastInserted instanceof Function) {
			((Function)ps.lastInserted).setArgs(args, startNode);
		} else {
			throw new IllegalStateException("missing function before argument list");
		}
		
		// Update task...
		ps.expectation = ParsingState.EXPECTING_BINARY;
	}
	
	/**
	 * This method is invoked when a parsing failure has occurred.  The method
	 * builds the failure message and throws it as an exception.
	 * @param msg the failure message
	 * @param tokens the original list of tokens being parsed
	 * @param failurePos the position in the token vector where the parsing failure occurred
	 */
	private void fail(String msg, Vector<Token> tokens, int failurePos) {
		// Cook the failure message...
		StringBuffer sb = new StringBuffer("Expression parsing failed");
		// A null or empty message adds no " - " part.
		if (msg != null && msg.length() > 0) {
			sb.append(" - ").append(msg);
		}
		if (tokens != null) {
			// The message names the failing token and its neighbours, e.g. "Expression parsing
			// failed - msg, at token 'b', after 'a', before 'c'".
			String token = tokens.elementAt(failurePos).getValue();
			sb.append(", at " + "token '").append(token).append('\'');
		}
		if (tokens != null && failurePos > 0) {
			Token t = tokens.elementAt(failurePos - 1);
			sb.append(", after '").append(t.getValue()).append('\'');
		}
		if (tokens != null && failurePos < tokens.size() - 1) {
			Token t = tokens.elementAt(failurePos + 1);
			sb.append(", before '").append(t.getValue()).append('\'');
		}
		
		// Process the message...
		throw new IllegalArgumentException(sb.toString());
	}
}
