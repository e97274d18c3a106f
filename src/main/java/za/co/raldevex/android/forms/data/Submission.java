/*
 * Holds one filled-in instance of a Form: one Answer per question, kept both in question order and
 * by question identifier, plus upload state, timestamps and an identifier sent to the server. It
 * is also the root DataModelNode, so paths resolved by PathResolver start here and reach answers
 * through getChild. The constructor creates the answers, optionally applies data binding and
 * initial answers, and parses expressions. It then turns on recalculation when initial answers are
 * loaded; otherwise the caller does this through enableAnswerRecalculation. Answers report edits
 * through answerChanged, which re-runs calculations over every answer until the values settle.
 */
package za.co.raldevex.android.forms.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.ExternalFileAnswer;
import za.co.raldevex.android.forms.data.answers.InitialAnswers;
import za.co.raldevex.android.forms.data.answers.RepeatAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.expressions.PathResolver;
import za.co.raldevex.android.forms.data.questions.Question;
import za.co.raldevex.android.forms.data.sql.SqlEntity;

public class Submission extends SqlEntity implements Iterable<Answer>, DataModelNode, AnswerListener {

    public enum State { UNSAVED, SAVED, QUEUED_FOR_UPLOAD, UPLOADING, UPLOAD_FAILED }

    /**
     * Orders submissions by their form's title using String.compareTo, which compares
     * case-sensitively, character by character.
     */
    public static class AscendingTitleComparator implements Comparator<Submission>
    {
        @Override
        public int compare(Submission s1, Submission s2) {
            return s1.getForm().getTitle().compareTo(s2.getForm().getTitle());
        }
    }

    public static class AscendingDateComparator implements Comparator<Submission>
    {
        @Override
        public int compare(Submission s1, Submission s2) {
            Date s1Date = s1.getLastUpdate();
            Date s2Date = s2.getLastUpdate();

            // A null date sorts before any real date, and two null dates compare equal, so
            // submissions that have never been updated come first.
            if (s1Date == null)
                return (s2Date == null) ? 0 : -1;
            else
                return (s2Date == null) ? 1 : s1Date.compareTo(s2Date);
        }
    }

    /**
     * Builds the answers and brings them to their starting values without leaving them dirty. When
     * loadInitialAnswers is false, recalculation is left disabled and expressions are parsed but
     * not evaluated.
     */
    public Submission(Form form, Context context, boolean loadInitialAnswers, String idToServer)
        throws ParseException, FormException {

        super();

        Utils.assertTrue(form != null);
        this.form = form;

        Utils.assertTrue(context != null);
        this.context = context;

        state = State.UNSAVED;
        lastUpdate = new Date();

        // Kept on until setup finishes, so answerChanged callbacks raised while answers are bound
        // or prefilled only update change tracking and do not recalculate a half-built submission.
        disableRecalculation = true;

        // A null or empty id gets a fresh random UUID; clone passes the existing id, so a copy is
        // sent under the same identifier.
        this.idToServer = TextUtils.isEmpty(idToServer) ? UUID.randomUUID().toString() : idToServer;

        // The vector fixes the order used for iteration, child indexes and recalculation; the map
        // serves lookups by name. If two questions shared an identifier, the map would keep only
        // the later answer while the vector keeps both.
        answersInOrder = new Vector<>(form.getQuestionCount());
        answersByIdentifier = new HashMap<>(form.getQuestionCount());
        for (Question q : form) {
            Answer answer = q.createAnswer(this, this);
            answersInOrder.add(answer);
            answersByIdentifier.put(q.getIdentifier(), answer);
        }

        if (form.usesDataBinding()) {
            for (Answer answer : answersInOrder)
                answer.applyDataBinding();

            // Values pulled in by data binding count as the starting state, not as user edits.
            setClean();
        }

        if (loadInitialAnswers) {
            InitialAnswers initialAnswers = form.getInitialAnswers();
            if (initialAnswers != null) {
                initialAnswers.setAnswers(this);
                setClean();
            }
        }

        // Runs after every answer exists and has its bound or initial value, and before any
        // calculation.
        parseAnswerExpressions();

        if (loadInitialAnswers) {

            for (Answer answer : answersInOrder)
                answer.calculateInitialAnswer(context);

            disableRecalculation = false;
            // One full pass computes calculated answers from the prefilled and initial values now
            // in place.
            recalculateAnswers();
            // Calculated values, like prefilled ones, are not edits.
            setClean();
        }
    }

    public Form getForm() {
        return form;
    }

    public Context getContext() {
        return context;
    }

    public State getState() {
        return state;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Surrounding whitespace is trimmed, so "  Site A " is stored as "Site A"; null stays
        // null.
        this.description = (description == null) ? null : description.trim();
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getLastError() {
        return lastError;
    }

    public String getIdToServer() {
        return idToServer;
    }

    public Date getSubmittedAt() {
        return submittedAt;
    }

    public void setSubmittedAt(Date submittedAt) {
        this.submittedAt = submittedAt;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean isUploaded) {
        this.isUploaded = isUploaded;
    }

    /**
     * A null timestamp keeps the current lastUpdate and only creates one when none exists. The
     * error is always replaced, so passing null clears a previous error.
     */
    public void updateState(State state, Date timestamp, String error) {
        this.state = state;

        if (timestamp != null)
            lastUpdate = timestamp;
        else if (lastUpdate == null)
            lastUpdate = new Date();

        lastError = error;
    }

    public int getAnswerCount() {
        return answersInOrder.size();
    }

    /**
     * Throws FormException both when nothing matches the path and when the match is a node that is
     * not an Answer.
     */
    public Answer getAnswer(String path) throws FormException {
        DataModelNode node = PathResolver.resolve(this, path);
        if ((node == null) || !(node instanceof Answer))
            throw new FormException("No answer for path '" + path + "' found in submission");

        return (Answer) node;
    }

    public void setInitialAnswer(String path, String value, boolean ignoreGroupPrepopulations)
            throws ParseException {

        // With ignoreGroupPrepopulations set, a value whose path runs through a non-subform repeat
        // question is dropped without error.
        if (ignoreGroupPrepopulations && form.hasNonSubformRepeatQuestionInPath(path)) {
            return;
        }

        Answer answer;
        DataModelNode node = PathResolver.resolve(this, path);
        // A non-empty value is parsed into the resolved answer. A null or empty value is accepted
        // only for a repeat answer, which Utils.assertTrue checks, and it changes nothing.
        if ((value != null) && (value.length() > 0)) {

            answer = (Answer) node;
            answer.parseInitialAnswer(context, value);
        }
        else {
            Utils.assertTrue(node instanceof RepeatAnswer);
        }
    }

    /**
     * Follows the same rule as setInitialAnswer, but also applies stored attributes and binds the
     * answer to its SQL row key.
     */
    public void setAnswer(String path, String value, long sqlKey, HashMap<String, String> attributes)
        throws ParseException {

        Answer answer;
        DataModelNode node = PathResolver.resolve(this, path);
        if ((value != null) && (value.length() > 0)) {

            answer = (Answer) node;
            answer.parseAnswer(value);
            answer.setAttributes(attributes, context);
            answer.setSqlKey(sqlKey);
        }
        else {
            Utils.assertTrue(node instanceof RepeatAnswer);
        }
    }

    /**
     * Paths answered by an ExternalFileAnswer take their content as Base64 through setBase64Answer
     * rather than as plain text.
     */
    public boolean isBase64Encoded(String path) {
        return PathResolver.resolve(this, path) instanceof ExternalFileAnswer;
    }

    /**
     * Decodes the Base64 text into bytes for the file answer. Returns a File for the answer's
     * savable value, or null when the answer has none.
     */
    public File setBase64Answer(String path, String value) throws FormException, IOException {

        ExternalFileAnswer answer = (ExternalFileAnswer) PathResolver.resolve(this, path);
        byte[] data = Base64.decode(value, Base64.DEFAULT);
        answer.parseAnswer(context, data);
        String answerFile = answer.getSavableAnswer();

        return (answerFile != null) ? new File(answerFile) : null;
    }

    @Override
    public Iterator<Answer> iterator() {
        return answersInOrder.iterator();
    }

    /**
     * True as soon as any one answer is dirty; a submission with no answers is never dirty.
     */
    public boolean isDirty() {
        for (Answer answer : answersInOrder) {
            if (answer.isDirty())
                return true;
        }

        return false;
    }

    public void setClean() {
        for (Answer answer : answersInOrder)
            answer.setClean();
    }

    /**
     * Change-tracking attributes are updated on every change, but recalculation happens only while
     * it is enabled.
     */
    @Override
    public void answerChanged(Answer answer) {
        answer.updateChangeTrackingAttributes();

        if (!disableRecalculation)
            recalculateAnswers();
    }

    /**
     * Stops at the first invalid answer, so later answers are not validated on that call; no
     * answers means true.
     */
    public boolean validate() {
        for (Answer answer : answersInOrder) {
            if (!answer.validate())
                return false;
        }

        return true;
    }

    /**
     * Each answer adds its own entries to the shared map, and a key added twice keeps the later
     * answer's path.
     */
    public Map<String, String> getAnswerFilePathsByIdentifier() {
        Map<String, String> filePathsByIdentifier = new HashMap<>();
        for (Answer answer : answersInOrder)
            answer.addFilePaths(filePathsByIdentifier);

        return filePathsByIdentifier;
    }

    public void discardAnswerFiles() {
        for (Answer answer : answersInOrder)
            answer.discardFiles();
    }

    /**
     * The copy is built without initial answers, so its recalculation starts off. Answers are
     * copied by index, which depends on both submissions being built from the same form in the
     * same order. Expressions are then parsed again, recalculation is turned on with one pass, and
     * the copy starts clean.
     */
    public Submission clone(Context context)
        throws ParseException, FormException {

        Submission clone = new Submission(getForm(), context, false, idToServer);
        if (hasSqlKey())
            clone.setSqlKey(getSqlKey());

        clone.setDescription(getDescription());

        for (int i = 0; i < answersInOrder.size(); ++i)
            clone.answersInOrder.get(i).clone(answersInOrder.get(i), context);

        clone.parseAnswerExpressions();
        clone.enableAnswerRecalculation();
        clone.setClean();

        return clone;
    }

    /* DataModelNode implementation. */

    @Override
    public String getNodeName() {
        return form.getModelName();
    }

    @Override
    public String getPath() {
        return "/" + form.getModelName();
    }

    @Override
    public DataModelNode getRoot() {
        return this;
    }

    @Override
    public DataModelNode getParent() {
        return null;
    }

    /**
     * Returns at most one node because identifiers are map keys, and returns null rather than an
     * empty vector when the name is unknown.
     */
    @Override
    public Vector<DataModelNode> getChildren(String name) {
        DataModelNode child = getChild(name);
        if (child == null)
            return null;

        Vector<DataModelNode> children = new Vector<>();
        children.add(child);
        return children;
    }

    @Override
    public DataModelNode getChild(String name) {
        return answersByIdentifier.get(name);
    }

    @Override
    public DataModelNode getChild(int index) {
        // Vector.get throws for an index outside 0..childCount()-1.
        return answersInOrder.get(index);
    }

    @Override
    public int childCount() {
        return answersInOrder.size();
    }

    /* Calculation support. */

    public void disableAnswerRecalculation() {
        disableRecalculation = true;
    }

    /**
     * Each answer is first told that its initial value is in place; then recalculation is
     * re-enabled and one full pass runs.
     */
    public void enableAnswerRecalculation() {

        for (Answer answer : answersInOrder)
            answer.initialValueHasBeenSet();

        disableRecalculation = false;
        recalculateAnswers();
    }

    private void parseAnswerExpressions() throws FormException {
        for (Answer answer : answersInOrder)
            answer.parseExpressions();
    }

    /**
     * If a pass ran and an answer changed during it, passes repeat until one finishes with no
     * change. For example, if pass 1 updates answer B and B's callback comes back into
     * doRecalculation, only the flag is set; the loop then runs pass 2, and so on.
     */
    private void recalculateAnswers() {
        if (doRecalculation()) {
            while (answerChangedWhileRecalculating) {
                answerChangedWhileRecalculating = false;
                doRecalculation();
            }
        }
    }

    /**
     * Returns true only when it ran a full pass itself. A call made while a pass is underway just
     * records that another pass is needed, and a call made while recalculation is disabled does
     * nothing.
     */
    private boolean doRecalculation() {

        boolean recalculated = false;

        if (!disableRecalculation) {
            if (recalculatingUnderway)
                answerChangedWhileRecalculating = true;
            else {
                recalculatingUnderway = true;

                // Every answer is evaluated in question order against the form's initial answers
                // and this submission.
                for (Answer answer: answersInOrder)
                    answer.calculate(getForm().getInitialAnswers(), this);

                recalculatingUnderway = false;
                recalculated = true;
            }
        }

        return recalculated;
    }

    private Context context;
    private Form form;
    private State state;
    private String description;
    private Date lastUpdate;
    private String lastError;

    private String idToServer;
    private Date submittedAt;
    private boolean isUploaded;

    private Vector<Answer> answersInOrder;
    private HashMap<String, Answer> answersByIdentifier;

    /**
     * Guards recalculation during setup and restore; recalculatingUnderway and
     * answerChangedWhileRecalculating let recalculateAnswers handle nested change callbacks.
     */
    private boolean disableRecalculation;
    private boolean recalculatingUnderway;
    private boolean answerChangedWhileRecalculating;
}
