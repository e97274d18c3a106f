/*
 * Models one form question, built from a ProtoQuestion and stored as an SqlEntity. A caller maps
 * an input type name to a Type with typeFromInputTypeName, then passes that Type and the proto to
 * questionFromType, which picks the concrete subclass. Each subclass constructor runs this
 * constructor first, which trims the proto's strings and turns blank ones into null. The question
 * then serves its expressions and flags through getters, reports its extra attributes for storage,
 * and builds an Answer for a data model node through createAnswer.
 */
package za.co.raldevex.android.forms.data.questions;

import java.util.HashMap;
import java.util.Iterator;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.sql.SqlEntity;

/**
 * Subclasses must supply getType and createAnswer. The other virtual methods default to no
 * children, no static items, no data binding and no cache, and question types that have these
 * override them.
 */
public abstract class Question extends SqlEntity {
	// ************************** enumeration ***************************************
	
	public enum Type { BARCODE, BOOLEAN, DATE, DATE_TIME, DECIMAL, EMAIL, 
		IMAGE, INTEGER, LOCATION, PASSWORD, PHONE_NUMBER, REPEAT, RESOURCE, 
		SELECT, SIGNATURE, SKETCH, STRING, TIME };
	
	// ************************* static methods *************************************
	
	public static Question questionFromType(final Type type, final ProtoQuestion proto) 
	throws FormException
	{
		// Each of the 18 Type constants has a case, so the default branch cannot be reached with
		// the current enum. A null type throws NullPointerException at the switch before any
		// branch runs.
		Question question;
		switch(type) {
			case BARCODE:
				question = new BarcodeQuestion(proto);
				break;
			case BOOLEAN:
				question = new BooleanQuestion(proto);
				break;
			case DATE:
				question = new DateQuestion(proto);
				break;
			case DATE_TIME:
				question = new DateTimeQuestion(proto);
				break;
			case DECIMAL:
				question = new DecimalQuestion(proto);
				break;
			case EMAIL:
				question = new EmailQuestion(proto);
				break;
			case IMAGE:
				question = new ImageQuestion(proto);
				break;
			case INTEGER:
				question = new IntegerQuestion(proto);
				break;
			case LOCATION:
				question = new LocationQuestion(proto);
				break;
			case PASSWORD:
				question = new PasswordQuestion(proto);
				break;
			case PHONE_NUMBER:
				question = new PhoneNumberQuestion(proto);
				break;
			case REPEAT:
				question = new RepeatQuestion(proto);
				break;
            case RESOURCE:
                question = new ResourceQuestion(proto);
                break;
			case SELECT:
				question = new SelectQuestion(proto);
				break;
			case SIGNATURE:
				question = new SignatureQuestion(proto);
				break;
			case SKETCH:
				question = new SketchQuestion(proto);
				break;
			case STRING:
				question = new StringQuestion(proto);
				break;
			case TIME:
				question = new TimeQuestion(proto);
				break;
			default:
				throw new FormException("Question.questionFromType unrecognized question type " +
						type.name());
		}
        return question;
	}
	
	/**
	 * Compares names without regard to case, so "Integer" and "INTEGER" both give INTEGER. A null
	 * or empty name gives STRING, and the dm: names must keep their prefix. The name is not
	 * trimmed, so any name not listed, including one with surrounding spaces, throws
	 * FormException. Only thirteen of the Type constants can come out of this method.
	 */
	public static Type typeFromInputTypeName(String inputTypeName) throws FormException {
		Type type;
		if (inputTypeName == null || inputTypeName.length() == 0) {
			type = Type.STRING;
		}
		else if ("integer".equalsIgnoreCase(inputTypeName)) {
			type = Type.INTEGER;
		}
		else if ("decimal".equalsIgnoreCase(inputTypeName)) {
			type = Type.DECIMAL;
		}
		else if ("boolean".equalsIgnoreCase(inputTypeName)) {
			type = Type.BOOLEAN;
		}
		else if ("date".equalsIgnoreCase(inputTypeName)) {
			type = Type.DATE;
		}
		else if ("time".equalsIgnoreCase(inputTypeName)) {
			type = Type.TIME;
		}
		else if ("datetime".equalsIgnoreCase(inputTypeName)) {
			type = Type.DATE_TIME;
		}
		else if ("dm:gpsLocation".equalsIgnoreCase(inputTypeName)) {
			type = Type.LOCATION;
		}
		else if ("dm:email".equalsIgnoreCase(inputTypeName)) {
			type = Type.EMAIL;
		}
		else if ("dm:phoneNumber".equalsIgnoreCase(inputTypeName)) {
			type = Type.PHONE_NUMBER;
		}
		else if ("dm:barcode".equalsIgnoreCase(inputTypeName)) {
			type = Type.BARCODE;
		}
		else if ("dm:password".equalsIgnoreCase(inputTypeName)) {
			type = Type.PASSWORD;
		}
        else if ("dm:resource".equalsIgnoreCase(inputTypeName)) {
            type = Type.RESOURCE;
        }
		else {
			throw new FormException("Question.typeFromInputTypeName unrecognized input question type: " +
					inputTypeName);
		}
		return type;
	}
	
	/**
	 * Trims s and returns null when nothing is left. For example, "  abc " gives "abc", while
	 * null, "" and "   " all give null. Fields set through this method therefore hold either null
	 * or non-blank text.
	 */
	protected static String cleanString(String s) {
		String result = null;
		if (s != null) {
			result = s.trim();
			if (result.length() == 0) result = null;
		}
		return result;
	}
	
	// ********************** extra attribute names **********************************
	
	public final static String TIMESTAMP_ANSWER_ATTRIBUTE_NAME = "Timestamp";
	
	public final static String GEOSTAMP_ANSWER_ATTRIBUTE_NAME = "Geostamp";
	
	/**
	 * Key under which the data binding column is read from the proto in the constructor and
	 * written back by getBaseExtraAttributes, so the value keeps the same name both ways.
	 */
	public final static String DATA_BINDING_COLUMN_ATTRIBUTE_NAME = "DataBindingColumn";
	
	// ***************************** data members ************************************

	private String identifier;
	private String path;

    private String staticTitle;
    private String dynamicTitle;

    private String staticDescription;
    private String dynamicDescription;

	// expressions controlling the question's state and validation
	private String required;
	private String readonly;
	private String relevant;
	private String calculated;
	private String constraint;
	private String constraintError;
	
	private String answerSummary;
	
	private String calculatedInitialAnswer;

	private String optionsFilter;
	
	private boolean isHidden;
	
	private boolean geostampAnswer;
	private boolean timestampAnswer;
	
	// an optional column identifier pointing to a column name in the datamodel
	private String dataBindingColumn;
	
	// **************************** constructor ***************************************
	
	Question(ProtoQuestion proto) {
		// Identifier and path are the only values checked with Utils.assertTrue. Every other
		// string below may be null when the proto leaves it blank.
		this.identifier = cleanString(proto.getIdentifier());
		Utils.assertTrue(this.identifier != null && this.identifier.length() > 0);
		
		this.path = cleanString(proto.getPath());
		Utils.assertTrue(this.path != null && this.path.length() > 0);
		
		this.staticTitle = cleanString(proto.getStaticTitle());
		this.dynamicTitle = cleanString(proto.getDynamicTitle());

		this.staticDescription = cleanString(proto.getStaticDescription());
		this.dynamicDescription = cleanString(proto.getDynamicDescription());
		
		this.required = cleanString(proto.getRequired());
		this.readonly = cleanString(proto.getReadonly());
		this.relevant = cleanString(proto.getRelevant());
		this.calculated = cleanString(proto.getCalculated());
		this.constraint = cleanString(proto.getConstraint());
		this.constraintError = cleanString(proto.getConstraintError());
		
		this.answerSummary = cleanString(proto.getAnswerSummary());

		this.calculatedInitialAnswer = cleanString(proto.getCalculatedInitialAnswer());
		
		this.optionsFilter = cleanString(proto.getOptionsFilter());
		
		this.isHidden = proto.isHidden();
		
		// Both flags are kept so that getBaseExtraAttributes can write them back as attributes.
		this.geostampAnswer = proto.mustGeostamp();
		this.timestampAnswer = proto.mustTimestamp();
		
		this.dataBindingColumn = cleanString(
				proto.getExtraAttribute(DATA_BINDING_COLUMN_ATTRIBUTE_NAME));
	}
	
	// ***************************** public interface ***********************************
	
	public String getIdentifier() {
		return this.identifier;
	}
	
	public String getPath() {
		return this.path;
	}

	public String getStaticTitle() {
		return this.staticTitle;
	}

    public String getDynamicTitleExpression()
    {
        return this.dynamicTitle;
    }

	public String getStaticDescription() {
		return this.staticDescription;
	}
	
	public String getDynamicDescriptionExpression() {
		return this.dynamicDescription;
	}
	
	public String getRequiredExpression() {
		return this.required;
	}
	
	public String getRelevantExpression() {
		return this.relevant;
	}
	
	public String getReadonlyExpression() {
		return this.readonly;
	}
	
	public String getCalculatedExpression() {
		return this.calculated;
	}
	
	public String getConstraintExpression() {
		return this.constraint;
	}
	
	public String getConstraintError() {
		return this.constraintError;
	}
	
	public String getAnswerSummaryExpression() {
		return this.answerSummary;
	}
	
	public String getCalculatedInitialAnswerExpression() {
		return this.calculatedInitialAnswer;
	}
	
	public String getOptionsFilterExpression() {
		return this.optionsFilter;
	}
	
	public boolean isHidden() {
		return this.isHidden;
	}
	
	public boolean geostampAnswer() {
		return this.geostampAnswer;
	}
	
	/**
	 * Defaults to the geostamp flag. RepeatQuestion overrides this to also ask its children, so
	 * callers deciding on background location should use this method rather than geostampAnswer.
	 */
	public boolean needsBackgroundLocation()
	{
		return geostampAnswer();
	}
	
	public boolean timestampAnswer() {
		return this.timestampAnswer;
	}
	
	public String getDataBindingColumn() {
		return this.dataBindingColumn;
	}
	
	public boolean usesDataBinding() {
		// question types that do not support data binding should
		// leave this default implementation alone.
		return false;
	}
	
	public abstract Type getType();
	
	/**
	 * Returns null, not an empty iterator, for question types without static items, so callers
	 * must check for null.
	 */
	public Iterator<QuestionItem> getStaticItems() {
		return null;
	}
	
	/**
	 * Returns null when no geostamp flag, timestamp flag or data binding column is set. Subclasses
	 * that add their own attributes start from getNonNullExtraAttributes instead.
	 */
	public HashMap<String, String> getExtraAttributes() {
		return getBaseExtraAttributes();
	}
	
	public void clearInMemoryCache() {}
	
	// ********************* protected virtual methods ******************************
	
	protected HashMap<String, String> getNonNullExtraAttributes() {
		// Gives subclasses a map to add to even when the base has nothing to record. A plain
		// question with no flags gets an empty map here instead of null. Each call builds a new
		// map, so adding to it does not change the question.
		HashMap<String, String> extraAttributes = getBaseExtraAttributes();
		if (extraAttributes == null) extraAttributes = new HashMap<String, String>(); 
		return extraAttributes;
	}
	
	// ********************** private construction methods *************************
	
	private HashMap<String, String> getBaseExtraAttributes() {
		HashMap<String, String> extraAttributes = null;

		// The map is built only when at least one value would go in, so a question with none of
		// them yields null. With geostamp set, no timestamp and a data binding column "colA", the
		// result is {Geostamp=true, DataBindingColumn=colA}, since Boolean.TRUE.toString() is
		// "true".
		if (this.geostampAnswer || this.timestampAnswer || dataBindingColumn != null) {
			extraAttributes = new HashMap<String, String>();
			
			if (this.geostampAnswer) {
				extraAttributes.put(GEOSTAMP_ANSWER_ATTRIBUTE_NAME, 
						Boolean.TRUE.toString());
			}
			
			if (this.timestampAnswer) {
				extraAttributes.put(TIMESTAMP_ANSWER_ATTRIBUTE_NAME, 
						Boolean.TRUE.toString());
			}
			
			if (dataBindingColumn != null) {
				extraAttributes.put(DATA_BINDING_COLUMN_ATTRIBUTE_NAME, 
						dataBindingColumn);
			}
		}
		
		return extraAttributes;
	}
	
	// *************** Abstract or virtual methods for subclasses *******************
	
	// Questions that do not have child questions should leave this default 
	// implementation alone.
	public Iterator<Question> getChildren() {
		// Returns null rather than an empty iterator, so callers must check before iterating.
		return null;
	}
	
	/**
	 * Each subclass shown passes this question, the parent node and the listener to the
	 * constructor of its own Answer type.
	 */
	public abstract Answer createAnswer(DataModelNode parent, AnswerListener listener);
}
