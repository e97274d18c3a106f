package za.co.raldevex.android.forms.data.answers;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Locator;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.QuestionController;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.XmlWriter;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.expressions.Expression;
import za.co.raldevex.android.forms.data.expressions.ExpressionParser;
import za.co.raldevex.android.forms.data.expressions.Value;
import za.co.raldevex.android.forms.data.questions.Question;
import za.co.raldevex.android.forms.data.sql.SqlEntity;

/**
 * Base for the answer to one question. It is a leaf node in the data model, and its Value is its
 * savable answer. Expressions parsed from the question decide its title, description, required,
 * relevant, readonly, calculated value, constraint and initial answer.
 */
public abstract class Answer extends SqlEntity implements DataModelNode, Value
{
    private static final String GEOSTAMP_ATTRIBUTE_KEY = "geostamp";
    private static final String TIMESTAMP_ATTRIBUTE_KEY = "timestamp";

    protected Vector<AnswerListener> listeners = new Vector<AnswerListener>();

    private DataModelNode parent;

    protected boolean isDirty;

    private Expression dynamicTitle;

    private Expression dynamicDescription;

    private Expression required;

    private Expression relevant;

    private Expression readonly;

    private Expression calculated;

    private Expression constraint;

    private Expression calculatedInitialAnswer;

    protected boolean initialValueMayNeedSetting = true;

    private Location geostamp;

    private Date timestamp;

    protected Answer(DataModelNode parent, AnswerListener listener)
    {
        // parent is required because getPath, getRoot and getParent dereference it. listener is
        // optional.
        Utils.assertTrue(parent != null);
        this.parent = parent;
        if(listener != null) { listeners.add(listener); }
    }

    public abstract Question getQuestion();

    public abstract String getSavableAnswer();

    public abstract boolean hasAnswer();

    public void parseExpressions() throws FormException
    {
        Question question = getQuestion();

        dynamicTitle = parseExpression(question.getDynamicTitleExpression(), "dynamic title");
        dynamicDescription =
                parseExpression(question.getDynamicDescriptionExpression(), "dynamic description");
        required = parseExpression(question.getRequiredExpression(), "required");
        // Type checks at parse time let isRequired, isRelevant, isReadonly and passesConstraint
        // call asBoolean later. The title, description, calculated and initial-answer expressions
        // are not checked this way. The first failure throws, and fields later in this method keep
        // their previous values.
        if(required != null && !required.isBoolean())
        {
            throw new FormException("Form 'required' expression does not evaluate to boolean");
        }
        relevant = parseExpression(question.getRelevantExpression(), "relevant");
        if(relevant != null && !relevant.isBoolean())
        {
            throw new FormException("Form 'relevant' expression does not evaluate to boolean");
        }
        readonly = parseExpression(question.getReadonlyExpression(), "readonly");
        if(readonly != null && !readonly.isBoolean())
        {
            throw new FormException("Form 'readonly' expression does not evaluate to boolean");
        }
        calculated = parseExpression(question.getCalculatedExpression(), "calculated");
        constraint = parseExpression(question.getConstraintExpression(), "constraint");
        if(constraint != null && !constraint.isBoolean())
        {
            throw new FormException("Form 'constraint' expression does not evaluate to boolean");
        }
        calculatedInitialAnswer = parseExpression(question.getCalculatedInitialAnswerExpression(),
                "calculatedInitialAnswer");
    }

    protected Expression parseExpression(String expressionText, String name) throws FormException
    {
        Expression expression;
        try
        {
            // Expressions are parsed relative to this node. Any parser exception is rethrown as a
            // FormException that names the question and the root node.
            expression = ExpressionParser.parse(this, expressionText);
        }
        catch(Exception e)
        {
            String error = "Failed to parse " + name + " expression for '" +
                    getQuestion().getIdentifier() + "' in '" + getRoot().getNodeName() + "'";
            if(!TextUtils.isEmpty(e.getMessage()))
            {
                error += ": " + e.getMessage();
            }
            throw new FormException(error, e);
        }
        return expression;
    }

    /**
     * Returns the title of the question this object represents.
     * @return The question's title.
     */
    public String getTitle()
    {
        String title = null;
        // Dynamic titles, when available, take precedence over static titles...
        if(dynamicTitle != null)
        {
            try
            {
                String dynamicTitleString = dynamicTitle.getValue();
                if(dynamicTitleString != null)
                {
                    dynamicTitleString = dynamicTitleString.trim();
                    // A dynamic title that is blank after trimming falls back to the static title,
                    // then to the identifier. The result is never null unless the identifier is
                    // null.
                    if(dynamicTitleString.length() > 0)
                    {
                        title = dynamicTitleString;
                    }
                }
            }
            catch(Exception e)
            {
                logEvaluationException("getTitle", e);
            }
        }
        if(title == null)
        {
            Question question = getQuestion();
            title = question.getStaticTitle();
            if(title == null)
            {
                // Fall back to question identifier as our title of last resort...
                title = question.getIdentifier();
            }
        }
        return title;
    }

    /**
     * Returns the description of the question this object represents.
     * @return The question's description or null if it has no description.
     */
    public String getDescription()
    {
        String description = null;
        // Dynamic descriptions, when available, take precedence over static descriptions...
        if(dynamicDescription != null)
        {
            try
            {
                String dynamicDescriptionString = dynamicDescription.getValue();
                if(dynamicDescriptionString != null)
                {
                    dynamicDescriptionString = dynamicDescriptionString.trim();
                    if(dynamicDescriptionString.length() > 0)
                    {
                        description = dynamicDescriptionString;
                    }
                }
            }
            catch(Exception e)
            {
                logEvaluationException("getDescription", e);
            }
        }
        if(description == null)
        {
            // Unlike the title, there is no last resort, so the result may be null.
            description = getQuestion().getStaticDescription();
        }
        return description;
    }

    public abstract void clearAnswer();

    public void initialValueHasBeenSet()
    {
        initialValueMayNeedSetting = false;
    }

    /**
     * Checks validity of this answer. An answer that is not relevant is always valid. Otherwise it
     * is invalid if it is required but empty, or if it fails its constraint check.
     * @return Whether this answer is valid.
     */
    public boolean validate()
    {
        // && binds tighter than ||, so this reads: not relevant, or else (not required or
        // answered) and passes the constraint. A relevance evaluation that fails or yields null
        // counts as not relevant, which makes the answer valid.
        return !isRelevant() || (!isRequired() || hasAnswer()) && passesConstraint();
    }

    /**
     * Get an explanation of validation failure.
     * @param context A context suitable for looking up strings (eg the parent form).
     * @return A validation error message (or null, if no error)
     * <table>
     *  <tr><td>Condition</td><td>Explanation</td></tr>
     *  <tr><td>Answer is not relevant.</td><td>null</td></tr>
     *  <tr><td>Answer is required but does not have one.</td><td>A generic message.</td></tr>
     *  <tr><td>Answer does not pass constraint check.</td><td>Form-specified explanation,
     *          otherwise a generic message.</td></tr>
     * </table>
     */
    public String getValidationError(Context context)
    {
        String error = null;
        if(isRelevant())
        {
            if(isRequired() && !hasAnswer())
            {
                error = context.getString(R.string.form_completion_required_answer_error);
            }
            else if(!passesConstraint())
            {
                error = getQuestion().getConstraintError();
                if(error == null || error.length() <= 0)
                {
                    error = context.getString(R.string.form_completion_constraint_failed_answer_error);
                }
            }
        }
        return error;
    }

    /**
     * Checks whether an answer is required (by dynamic evaluation).
     * @return true iff an answer is required
     */
    public boolean isRequired()
    {
        boolean required = false;
        if(this.required != null)
        {
            try
            {
                // On a null result or a failed evaluation, required becomes false, relevant and
                // readonly become false, and the constraint counts as failed.
                Boolean requiredBoolean = this.required.asBoolean().getBooleanValue();
                if(requiredBoolean != null)
                {
                    required = requiredBoolean;
                }
            }
            catch (Exception e)
            {
                logEvaluationException("isRequired", e);
            }
        }
        return required;
    }

    /**
     * Checks whether an answer is relevant to the current situation (by dynamic evaluation).
     * @return true iff an answer is relevant.
     */
    public boolean isRelevant()
    {
        boolean relevant = false;
        // If there is no relevant expression, the default value of relevant is true...
        if(this.relevant == null)
        {
            relevant = true;
        }
        else
        {
            try
            {
                Boolean relevantBoolean = this.relevant.asBoolean().getBooleanValue();
                if(relevantBoolean != null)
                {
                    relevant = relevantBoolean;
                }
            }
            catch(Exception e)
            {
                logEvaluationException("isRelevant", e);
            }
        }
        return relevant;
    }

    /**
     * Checks whether this answer should be read-only (by dynamic evaluation).
     * @return true if this answer should be read-only.
     */
    public boolean isReadonly()
    {
        boolean readonly = false;
        if(this.readonly != null)
        {
            try
            {
                Boolean readonlyBoolean = this.readonly.asBoolean().getBooleanValue();
                if(readonlyBoolean != null)
                {
                    readonly = readonlyBoolean;
                }
            }
            catch (Exception e)
            {
                logEvaluationException("isReadonly", e);
            }
        }
        return readonly;
    }

    /**
     * Checks to see if this answer is calculated.
     * @return true iff the question has a calculate expression.
     */
    public boolean isCalculated()
    {
        return calculated != null;
    }

    /**
     * Calculates the value for this answer (if it has a calculate expression and is not readonly).
     */
    public void calculate(InitialAnswers initialAnswers, Submission submission)
    {
        // Readonly answers are never cleared or recalculated here.
        if(!isReadonly())
        {
            // If this answer is not currently relevant clear out its contents...
            if(!isRelevant())
            {
                clearAnswer();
                // If this question should be relevant in the future treat its first future
                // calculation as having no initial default value.
                initialValueMayNeedSetting = true;
            }
            else
            {
                // The initial value is set once per relevant period. calculatedInitialAnswer runs
                // first and initialAnswers after it, so a value from initialAnswers replaces the
                // calculated one. submission is dereferenced only here, while an initial value is
                // pending and a source for it exists.
                if(initialValueMayNeedSetting)
                {
                    if(calculatedInitialAnswer != null)
                    {
                        calculateInitialAnswer(submission.getContext());
                    }
                    if(initialAnswers != null)
                    {
                        initialAnswers.setToInitialValue(this, submission.getContext());
                    }
                    initialValueMayNeedSetting = false;
                }
                // The calculated expression runs on every call after the initial value, so it
                // overrides any initial or user value.
                if(isCalculated())
                {
                    String value;
                    try
                    {
                        value = calculated.getValue();
                    }
                    catch(Exception e)
                    {
                        logEvaluationException("calculate", e);
                        // A failed evaluation leaves the current answer unchanged. A value that
                        // cannot be parsed clears the answer instead.
                        return;
                    }
                    try
                    {
                        parseAnswer(value);
                    }
                    catch(ParseException e)
                    {
                        logEvaluationException("calculate", e);
                        clearAnswer();
                    }
                }
            }
        }
    }

    /**
     * Causes this answer to calculate its initial answer.
     * @param context The context passed on when parsing the initial answer.
     */
    public void calculateInitialAnswer(Context context)
    {
        if(calculatedInitialAnswer != null)
        {
            String value;
            try
            {
                value = calculatedInitialAnswer.getValue();
            }
            catch(Exception e)
            {
                logEvaluationException("calculatedInitialAnswer", e);
                return;
            }
            try
            {
                // parseInitialAnswer clears initialValueMayNeedSetting only after a successful
                // parse. On failure the error is logged and the flag is left as it was.
                parseInitialAnswer(context, value);
            }
            catch(Exception e)
            {
                FormsLog.logErrorLocally(getClass().getName(), "setInitialAnswer", e);
            }
        }
    }

    /**
     * Checks whether this answer passes its constraint check (by dynamic evaluation). If no
     * constraint expression has been specified, or there is no answer to check, true is returned.
     * @return true iff this answer passes its constraint check or if it has no constraint.
     */
    public boolean passesConstraint()
    {
        boolean passesConstraint = false;
        if(constraint == null || !hasAnswer())
        {
            passesConstraint = true;
        }
        else
        {
            try
            {
                Boolean passesConstraintBoolean = constraint.asBoolean().getBooleanValue();
                if(passesConstraintBoolean != null)
                {
                    passesConstraint = passesConstraintBoolean;
                }
            }
            catch(Exception e)
            {
                logEvaluationException("passesConstraint", e);
            }
        }
        return passesConstraint;
    }

    /**
     * Returns whether this answer was changed since the last 'setClean' call.
     * @return true if this answer was changed since the last 'setClean' call.
     */
    public boolean isDirty()
    {
        return isDirty;
    }

    public void setClean()
    {
        isDirty = false;
    }

    public void addListener(AnswerListener listener)
    {
        if(listener != null)
        {
            listeners.add(listener);
        }
    }

    public boolean removeListener(AnswerListener listener)
    {
        // Removes only the first occurrence of a listener that was added more than once.
        return listener != null && listeners.remove(listener);
    }

    public void removeAllListeners()
    {
        listeners.removeAllElements();
    }

    // Marks this answer dirty and notifies all listeners; subclasses call this when their
    // answer changes.
    protected void answerChanged()
    {
        isDirty = true;
        for(AnswerListener listener : listeners)
        {
            listener.answerChanged(this);
        }
    }

    public abstract void parseAnswer(String answer) throws ParseException;

    public void discardFiles() {};

    public void parseInitialAnswer(Context context, String initialAnswer) throws ParseException
    {
        // The flag is set only if parsing did not throw.
        parseAnswer(initialAnswer);
        initialValueMayNeedSetting = false;
    }

    public void saveAnswer(XmlWriter xmlWriter, boolean binaryValuesInline) throws IOException
    {
        Question question = getQuestion();
        HashMap<String, String> attributes = getAttributes();
        String answer = getSavableAnswer();
        // A null savable answer writes an empty element. Attributes are null when there is no
        // geostamp or timestamp, which writes no attributes.
        xmlWriter.writeElement(question.getIdentifier(), attributes, answer);
    }

    public abstract QuestionController createController();

    public void clone(Answer answer, Context context)
    {
        // Only the stamps and the initial-value flag are copied. Both answers then share the same
        // Location and Date objects.
        geostamp = answer.geostamp;
        timestamp = answer.timestamp;
        initialValueMayNeedSetting = answer.initialValueMayNeedSetting;
    }

    // DataModelNode implementation...

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public String getNodeName()
    {
        return getQuestion().getIdentifier();
    }

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public String getPath()
    {
        // Example: a parent path "/survey" and identifier "age" give "/survey/age".
        return parent.getPath() + "/" + getNodeName();
    }

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public DataModelNode getRoot()
    {
        return parent.getRoot();
    }

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public DataModelNode getParent()
    {
        return parent;
    }

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public Vector<DataModelNode> getChildren(String key)
    {
        // Answers are leaves: no children by key or index, and a count of zero.
        return null;
    }

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public DataModelNode getChild(String key)
    {
        return null;
    }

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public DataModelNode getChild(int index)
    {
        return null;
    }

    /**
     * Specified by {@link DataModelNode}.
     */
    @Override
    public int childCount()
    {
        return 0;
    }

    // Value implementation...

    /**
     * Specified by {@link Value}.
     */
    @Override
    public String getValue()
    {
        return getSavableAnswer();
    }

    /**
     * Specified by {@link Value}.
     */
    @Override
    public boolean hasValue()
    {
        return hasAnswer();
    }

    public Location getGeostamp()
    {
        return geostamp;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public HashMap<String, String> getAttributes()
    {
        HashMap<String, String> attributes = null;
        if(geostamp != null || timestamp != null)
        {
            attributes = new HashMap<String, String>();
            if(geostamp != null)
            {
                attributes.put(GEOSTAMP_ATTRIBUTE_KEY, LocationAnswer.locationToString(geostamp));
            }
            if(timestamp != null)
            {
                // A new SimpleDateFormat per call, because instances are not thread-safe. The
                // pattern matches the one used for parsing, so values round-trip at whole-second
                // precision with a numeric zone such as +0200.
                SimpleDateFormat dateFormat =
                        new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.US);
                String timestampAttribute = dateFormat.format(timestamp);
                attributes.put(TIMESTAMP_ATTRIBUTE_KEY, timestampAttribute);
            }
        }
        return attributes;
    }

    public void setAttributes(HashMap<String, String> attributes, Context context)
    {
        // Both stamps are reset first, so a missing key, or one that fails to parse, leaves that
        // stamp null.
        geostamp = null;
        timestamp = null;
        if(attributes != null && !attributes.isEmpty())
        {
            String geostampAttribute = attributes.get(GEOSTAMP_ATTRIBUTE_KEY);
            parseGeostampAttribute(geostampAttribute, context);
            String timestampAttribute = attributes.get(TIMESTAMP_ATTRIBUTE_KEY);
            parseTimestampAttribute(timestampAttribute, context);
        }
    }

    public void addFilePaths(Map<String, String> filePathsByIdentifier) {}

    private void parseGeostampAttribute(String geostampAttribute, Context context)
    {
        if(TextUtils.isEmpty(geostampAttribute))
        {
            geostamp = null;
        }
        else
        {
            try
            {
                geostamp = LocationAnswer.stringToLocation(geostampAttribute);
            }
            catch(Exception e)
            {
                FormsLog.logError(context, "Answer", "parseGeostampAttribute", e);
            }
        }
    }

    private void parseTimestampAttribute(String timestampAttribute, Context context)
    {
        if(TextUtils.isEmpty(timestampAttribute))
        {
            timestamp = null;
        }
        else
        {
            try
            {
                SimpleDateFormat dateFormat =
                        new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.US);
                timestamp = dateFormat.parse(timestampAttribute);
            }
            catch(Exception e)
            {
                FormsLog.logError(context, "Answer", "parseTimestampAttribute", e);
            }
        }
    }

    public void updateChangeTrackingAttributes()
    {
        if(hasAnswer())
        {
            // Stamps are refreshed only when the question asks for them. Having no answer clears
            // both.
            if(getQuestion().geostampAnswer())
            {
                geostamp = Locator.currentLocation();
            }
            if(getQuestion().timestampAnswer())
            {
                timestamp = new Date();
            }
        }
        else
        {
            geostamp = null;
            timestamp = null;
        }
    }

    public void applyDataBinding() {}

    private void logEvaluationException(String method, Exception exception)
    {
        String error = exception.getClass().getName();
        String message = exception.getMessage();
        if(message != null && message.length() != 0)
        {
            error += " - " + message;
        }
        FormsLog.logErrorLocally(getClass().getName(), method, "Expression evaluation failed for " +
                "answer '" + getQuestion().getPath() + " " + error);
    }
}
