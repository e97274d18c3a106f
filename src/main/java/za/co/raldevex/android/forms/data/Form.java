/*
 * Holds one form's metadata and, once loaded, its question tree, and resolves question paths
 * against that tree. A Form starts NOT_DOWNLOADED. downloadingDefinition, setModel and
 * setQuestions move it through DOWNLOADING, LOADING and READY, and setError moves it to HAS_ERROR.
 * Methods that walk the questions or compare the model name rely on setModel and setQuestions
 * having run first. Path lookups go through getQuestionHierarchy, which matches the first path
 * token to the model name and each later named token to a child of the previous question.
 */
package za.co.raldevex.android.forms.data;

import android.text.TextUtils;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.InitialAnswers;
import za.co.raldevex.android.forms.data.expressions.PathResolver;
import za.co.raldevex.android.forms.data.questions.Question;
import za.co.raldevex.android.forms.data.questions.RepeatQuestion;
import za.co.raldevex.android.forms.data.sql.SqlEntity;

public class Form extends SqlEntity implements Iterable<Question> {
	
	/**
	 * Orders forms by title using case-sensitive String.compareTo; the constructor guarantees
	 * every title is trimmed and non-empty.
	 */
	public static class AscendingTitleComparator implements Comparator<Form> {

		@Override
		public int compare(Form f1, Form f2) {
			return f1.getTitle().compareTo(f2.getTitle());
		}
	}
	
	/**
	 * Linear search that returns the first question whose identifier equals the query. It returns
	 * null when the iterator is null or nothing matches, and each question's identifier must be
	 * non-null.
	 */
	private static Question getQuestion(Iterator<Question> iterator, Object queryIdentifier) {
		if (iterator != null) {
			while(iterator.hasNext()) {
				Question q = iterator.next();
				Object questionIdentifier = q.getIdentifier();
				if(questionIdentifier.equals(queryIdentifier)) {
					return q;
				}
			}
		}
		
		return null;
	}

	private long identifier;
	private String title;
	private String version;
	private String description;
	private boolean isDeleted;
	private boolean isOneshot;
	private boolean isHidden;
	private Date lastUpdate;
	private String customSubmissionURL;
	private State state;
	private String modelName;
	private String modelNamespace;
	
	private String[] dependentResources;
	
	private String lastError;
	private Vector<Question> questions;
	private InitialAnswers initialAnswers;
	/**
	 * setQuestions sets this to true when any question needs a background location;
	 * usesDataBinding is set the same way for data binding.
	 */
	private boolean needsGeostamping;
	private boolean usesDataBinding;
	
	public enum State {
		NOT_DOWNLOADED, DOWNLOADING, LOADING, READY, HAS_ERROR
	}

	public Form(long identifier, String title, String version, String description, 
			boolean isDeleted, boolean isOneshot, boolean isHidden, Date lastUpdate, String customSubmissionURL) throws FormException {
		super();
		
		this.identifier = identifier;
		this.state = State.NOT_DOWNLOADED;
		
		// The title is trimmed before the emptiness check, so a title made only of spaces is
		// rejected with FormException.
		this.title = (title != null) ? title.trim() : title;
		if(TextUtils.isEmpty(this.title)) {
			throw new FormException("Form title cannot be empty");
		}
		
		this.version = (version != null) ? version.trim() : "";
		this.description = (description != null) ? description.trim() : "";
		
		this.isDeleted = isDeleted;
		this.isOneshot = isOneshot;
		this.isHidden = isHidden;
		this.lastUpdate = (lastUpdate != null) ? lastUpdate : new Date(); 
		
		String urlTrimmed = (customSubmissionURL != null) ? customSubmissionURL.trim() : null;
		// A blank or whitespace-only URL is stored as null, which makes hasCustomSubmissionURL
		// return false.
		this.customSubmissionURL = (TextUtils.isEmpty(urlTrimmed)) ? null : urlTrimmed;
	}

	public long getIdentifier() {
		return identifier;
	}

	public State getState() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	public String getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}

	public boolean isDeleted() {
		return isDeleted;
	}
	
	public void setDeleted() {
		this.isDeleted = true;
	}
	
	public boolean isOneshot() {
		return this.isOneshot;
	}
	
	public boolean isHidden() {
		return this.isHidden;
	}
	
	public void setHidden(boolean hidden) {
		this.isHidden = hidden;
	}
	
	public boolean needsGeostamping() {
		return needsGeostamping;
	}
	
	public boolean usesDataBinding() {
		return usesDataBinding;
	}
	
	public String[] getDependentResources() {
		return dependentResources;
	}

	/**
	 * Copies only the constructor fields and gives the copy a fresh lastUpdate. The copy starts
	 * NOT_DOWNLOADED, with no model and no questions.
	 */
	public Form duplicate() throws FormException {
		return new Form(identifier, title, version, description,
			isDeleted, isOneshot, isHidden, new Date(), customSubmissionURL);
	}

	public void setModel(String modelName, String modelNamespace, String[] dependentResources) throws FormException {
		String modelNameTrimmed = (modelName != null) ? modelName.trim() : modelName;
		if(TextUtils.isEmpty(modelNameTrimmed)) {
			throw new FormException("Form model name is empty");
		}

		String modelNamespaceTrimmed = (modelNamespace != null) ? modelNamespace.trim() : modelNamespace;
		if(TextUtils.isEmpty(modelNamespaceTrimmed)) {
			throw new FormException("Form model namespace is empty");
		}
		
		this.modelName = modelNameTrimmed;
		this.modelNamespace = modelNamespaceTrimmed;
		this.dependentResources = dependentResources;
		// Both names are checked before any field changes, so a failed check leaves the form
		// unchanged.
		this.state = State.LOADING;
	}

	public void setQuestions(Vector<Question> questions, InitialAnswers initialAnswers) throws FormException {
		if(questions == null || questions.size() == 0) {
			throw new FormException("Form definition has no questions");
		}
		
		this.questions = questions;
		this.initialAnswers = initialAnswers;
		
		for (Question question : questions) {
			if (question.needsBackgroundLocation()) {
				this.needsGeostamping = true;
			}
			
			if(question.usesDataBinding()) {
				this.usesDataBinding = true;
			}
			
			// Stops scanning once both flags are set, because later questions cannot change either
			// one.
			if(needsGeostamping && usesDataBinding) {
				break;
			}
		}
		
		this.state = State.READY;
	}

	public String getModelName() {
		return modelName;
	}

	public String getModelNamespace() {
		return modelNamespace;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}
	
	public String getLastError() {
		return lastError;
	}

	public boolean hasCustomSubmissionURL() {
		return !TextUtils.isEmpty(customSubmissionURL);
	}

	public String getCustomSubmissionURL() {
		return customSubmissionURL;
	}

	/**
	 * Requires setQuestions to have run first; questions is null until then.
	 */
	public int getQuestionCount() {
		return questions.size();
	}

	@Override
	public Iterator<Question> iterator() {
		// Returns null instead of an empty iterator before questions are set; the static
		// getQuestion accepts a null iterator.
		return (questions == null) ? null : questions.iterator();
	}

	public Question getQuestion(String path) throws FormException {
		if(path == null || path.length() == 0) {
			throw new FormException("Cannot resolve empty question path in form '" + title + "'");
		}
		
		Vector<Question> questionHierarchy = getQuestionHierarchy(path);
		if(questionHierarchy == null || questionHierarchy.isEmpty()) {
			throw new FormException("Invalid question path '" + path + "' in form '" + title + "'");
		}

		// The last element of the hierarchy is the question that the full path names.
		return questionHierarchy.lastElement();
	}
	
	public void clearInMemoryCache() {
		if(questions != null) {
			for(Question q : questions) {
				q.clearInMemoryCache();
			}
		}
	}

	public boolean hasNonSubformRepeatQuestionInPath(String resultSelectPath) {
		Vector<Question> hierarchy = getQuestionHierarchy(resultSelectPath);
		if(hierarchy != null) {
			for(Question q : hierarchy) {
				// Returns true as soon as any question along the path is a RepeatQuestion that is
				// not a subform; a path that does not resolve gives false.
				if(q instanceof RepeatQuestion) {
					RepeatQuestion rq = (RepeatQuestion) q;
					if(!rq.isSubform()) {
						return true;
					}
				}
			}	
		}
		
		return false;
	}

	private Vector<Question> getQuestionHierarchy(String path) {
		Vector<Question> result;
		
		Vector<Object> components = PathResolver.tokenize(path);
		// Fewer than two tokens cannot name a question, and the first token must equal modelName,
		// so setModel must have run first.
		if(components == null || components.size() < 2 || !modelName.equals(components.firstElement())) {
			result = null;
		} else {
			Object firstQuestionName = components.elementAt(1);
			Question firstQuestion = getQuestion(questions.iterator(), firstQuestionName);
			if(firstQuestion == null) {
				result = null;
			} else {
				result = new Vector<Question>();
				result.add(firstQuestion);
				
				for(int i = 2; i < components.size(); i++) {
					Object questionIdentifier = components.elementAt(i);
					// Integer tokens are skipped and do not change which question is found.
					// Example: tokens [model, household, 0, member] find household among the
					// top-level questions, skip 0, then find member among household's children,
					// giving [household, member].
					if(!(questionIdentifier instanceof Integer)) {
						Question explored = result.lastElement();
						Question nextQuestion = getQuestion(explored.getChildren(), questionIdentifier);
						if(nextQuestion == null) {
							// A single unmatched name makes the whole path invalid.
							return null;
						} else {
							result.add(nextQuestion);
						}
					}
				}
			}
		}
		
		return result;
	}

	public InitialAnswers getInitialAnswers() {
		return initialAnswers;
	}

	public boolean hasDefinition() {
		return state == State.READY;
	}

	public void downloadingDefinition() {
		// Utils.assertTrue checks that the form is not READY before it moves to DOWNLOADING.
		Utils.assertTrue(state != State.READY);
		
		state = State.DOWNLOADING;
	}

	public void setError(String message) {
		// The message is kept for getLastError. Nothing else is cleared, so any questions already
		// set stay in place.
		lastError = message;
		state = State.HAS_ERROR;
	}
}
