package za.co.raldevex.android.forms.net;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.Form;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.answers.InitialAnswers;
import za.co.raldevex.android.forms.data.questions.ProtoQuestion;
import za.co.raldevex.android.forms.data.questions.Question;
import za.co.raldevex.android.forms.data.questions.QuestionItem;
import za.co.raldevex.android.forms.data.questions.RepeatQuestion;

/**
 * A task which fetches the definition for a form from the server.
 *
 */
public class PullFormTask extends ServerTask
{
    public PullFormTask(Form form)
    {
        this.form = form;
    }

    @Override
    protected String getCategory()
    {
        return CATEGORY_PULL_FORM;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the SQL key is written, so the form must already be stored.
        Utils.assertTrue(form.hasSqlKey());
        dest.writeLong(form.getSqlKey());
    }

    public static final Parcelable.Creator<PullFormTask> CREATOR =
        new Parcelable.Creator<PullFormTask>()
        {
            public PullFormTask createFromParcel(Parcel source)
            {
                Form form = null;
                try
                {
                    // If the form cannot be loaded, the task gets a null form and run does
                    // nothing.
                    form = FormStore.getInstance().getForm(
                        source.readLong());
                }
                catch (FormException e)
                {
                    // Do nothing
                }
                return new PullFormTask(form);
            }

            public PullFormTask[] newArray(int size)
            {
                return new PullFormTask[size];
            }
        };

    /**
     * Called to get the definition from the server for a form in a forms table
     * run on the service thread (suitable for calling long-running HTTP
     * requests). Puts the updated form into the forms table upon completion.
     *
     */
    @Override
    public void run(ServerConnector connector)
    {
        String error = null;
        // A null form, which CREATOR can produce, skips the request and reports neither success
        // nor failure.
        if (form != null)
        {
            try
            {
                started(connector);

                // Reset the model name and namespace
                modelName = null;
                // Cleared before parsing because modelName drives path resolution and the lazily
                // created InitialAnswers.
                modelNamespace = null;
               
                XmlPullParserFactory factory = XmlPullParserFactory
                    .newInstance();
                // Needed for getNamespace on the instance element; tags are then compared by local
                // name.
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();

                Uri.Builder builder = ServerConnection
                    .deviceClientsUri();
                builder.appendPath("forms");
                // For identifier 42 the path ends in "/forms/42".
                builder.appendPath(Long.toString(form.getIdentifier()));
                String url = builder.build().toString();
                ServerConnection.httpGet(
                    url,
                    ServerConnection.XML_CONTENT_TYPE,
                    new ServerConnection.ResponseHandler()
                    {
                        @Override
                        public void processResponse(ServerResponse response,
                                                    InputStream inputStream)
                            throws Exception
                        {
                            // A null encoding lets the parser work out the encoding from the
                            // document itself.
                            parser.setInput(inputStream, null);
                            updateFormDefinition();
                        }
                    },
                    true,
                    connector);

                // Reached only after the handler returned without throwing, so the store already
                // holds the new definition.
                succeeded(connector);
                return;
            }
            catch (ServerResponseException e)
            {
                failed(connector, e);
                error = connector.getText(R.string.form_io_error_description)
                    .toString();
            }
            catch (IOException e)
            {
                // Reported without the exception, unlike the other failures.
                failed(connector);
                error = connector.getText(R.string.form_io_error_description)
                    .toString();
            }
            catch (ParseException e)
            {
                failed(connector, e);
                error = connector.getText(R.string.form_parse_error_description)
                    .toString();
            }
            catch (FormException e)
            {
                failed(connector, e);
                error = connector.getText(R.string.form_parse_error_description)
                    .toString();
            }
            catch (Exception e)
            {
                // Any other exception leaves error null, so the store records the failure without
                // a description.
                failed(connector, e);
            }

            try
            {
                // Runs on every failure path, since success returns early above.
                FormStore.getInstance().formDefinitionUpdateFailed(
                    form,
                    error);
            }
            catch (FormException e)
            {
                FormsLog.logError(connector, "PullFormTask", "run", e);
            }
        }
    }

    // Expect a form definizion (proto questions, proto initial answers)
    // Note Server definition includes only questions, but not implied questions
    // Need to process entire form first to compute hidden questions and
    // relevance
    private void updateFormDefinition() throws
        FormException,
        ParseException,
        XmlPullParserException,
        IOException
    {
        // setInput puts the parser at START_DOCUMENT; any other state means no fresh input was
        // set.
        if (parser == null || parser.getEventType() != XmlPullParser.START_DOCUMENT)
        {
            throw new FormException(
                "PullFormTask.updateFormDefinition missing or invalid form XML definition from server");
        }

        // Parse root - need all of document to parse anything
        advanceToStartTag("html");

        // Parse head
        advanceToStartTag("head");
        parseHtmlHead();
        // parseHtmlHead ends one event past </model>, which is where this check expects to look.
        validateEndTag("head");

        // Parse body - need the half the head (bindings) to compute body
        advanceToStartTag("body");
        parseHtmlBody();
        validateEndTag("body");

        // Make sure there isn't junk after the form tag and end of document
        parser.next();
        // After </body> only </html> and then the end of the document may follow.
        validateEndTag("html");
        parser.next();
        if (parser.getEventType() != XmlPullParser.END_DOCUMENT)
        {
            throw new FormException(
                "PullFormTask.updateFormDefinition invalid form XML (trailing tags) definition from server");
        }
        // The store is updated only after the whole document has been checked, so a malformed
        // definition never reaches it.
        FormStore.getInstance().updateFormDefinition(
            form,
            modelName,
            modelNamespace,
            dependentResources,
            questions,
            initialAnswers);
    }

    // Need all three: title, model, and bindings together in parse method and
    // process
    private void parseHtmlHead() throws
        FormException,
        XmlPullParserException,
        IOException
    {
        advanceToStartTag("title");
        // The title must have text, but its value is not kept.
        consumeText(true);
        validateEndTag("title");

        advanceToStartTag("model");
        advanceToStartTag("instance");
        parseModelInstance();
        validateEndTag("instance");

        // Only bind elements may follow the instance; any other start tag throws inside
        // nextIsStartTag.
        while (nextIsStartTag("bind"))
        {
            parseBinding();
            // A bind has no content, so the next event must be its end tag.
            parser.next();
            validateEndTag("bind");
        }

        // Wrap up with MODEL tag
        validateEndTag("model");
        // Steps past </model> so that validateEndTag("head") in the caller sees the following
        // event.
        parser.next();
    }

    // Expect short form index and root form index node
    private void parseModelInstance() throws
        FormException,
        XmlPullParserException,
        IOException
    {
        // The parser is namespace-aware, so this is the instance element's namespace URI. It must
        // be non-empty after trimming.
        String xmlns = parser.getNamespace();
        if (xmlns == null)
        {
            throw new FormException(
                "PullFormTask.parseModelInstance form definition model instance has no namespace");
        }
        modelNamespace = xmlns.trim();
        if (modelNamespace.length() == 0)
        {
            throw new FormException(
                "PullFormTask.parseModelInstance form definition model instance has empty namespace");
        }

        // See if the server provided dependent resources to go with the initial
        // answers
        parseDependentResources();

        // Get the model root node
        if (!nextIsStartTag(null))
        {
            throw new FormException(
                "PullFormTask.parseModelInstance missing model element in definition INSTANCE");
        }

        parseModel();

        // Catch multiple model roots
        if (nextIsStartTag(null))
        {
            // A second root element under instance throws; otherwise the parser is left on
            // </instance>.
            throw new FormException(
                "PullFormTask.parseModelInstance multiple model elements in definition INSTANCE");
        }
    }

    private void parseDependentResources()
    {
        // Reads the attributes of the instance start tag, so this must run before nextIsStartTag
        // moves off it. For "a, b,,c" the result is {"a", "b", "c"}. An absent or blank list gives
        // null rather than an empty array.
        String keyList = getAttributeByName("dependentResources");
        if (TextUtils.isEmpty(keyList))
        {
            dependentResources = null;
        }
        else
        {
            // Create and parse the resource list
            Vector<String> keys = new Vector<String>();
            for (String key : keyList.split(","))
            {
                key = key.trim();
                if (!TextUtils.isEmpty(key))
                {
                    keys.add(key);
                }
            }
            dependentResources = keys.toArray(new String[]
            {});
        }
    }

    // Recurse elements to get title and title/proto question pairs
    private void parseModel() throws
        FormException,
        XmlPullParserException,
        IOException
    {
        String name = parser.getName();
        modelName = name;
        protoByPath = new HashMap<String, ProtoQuestion>();

        // Repeat through model elements
        boolean empty = true;
        while (nextIsStartTag(null))
        {
            // Item paths are absolute: root "data" with child "name" gives "/data/name".
            parseModelItem("/" + name);
            empty = false;
        }
        validateEndTag(name);
        if (empty)
        {
            // Checked after the end tag, so this error is raised only for a well-formed model with
            // no items.
            throw new FormException(
                "PullFormTask.parseModel empty form definition model");
        }
    }

    // parse the model children. Note paths are always prefaced
    // with a full path
    // and not a relative path as specified by the ODK XForm standard
    // The parentPath should be an absolute path to the parent element
    private void parseModelItem(String parentPath) throws
        XmlPullParserException,
        IOException,
        FormException
    {
        // Create question for item
        String name = parser.getName();
        String path = parentPath + "/" + name;
        ProtoQuestion question = new ProtoQuestion(name, path);
        // A repeated path keeps its first proto question. The later element is still walked, so
        // its text and children still reach the initial answers.
        if (!protoByPath.containsKey(path))
        {
            protoByPath.put(path,question);
        }
       
        boolean opened = false;
        do
        {
            parser.next();
            switch (parser.getEventType())
            {
                case XmlPullParser.START_TAG:
                    // A start tag is always a proto question node, possibly
                    // for an items question
                    if (!opened)
                    {
                        // Create a question group when we encounter the first
                        // sub-element for a parent node - this defers it for
                        // leaf-nodes, which will appear empty (no tags)
                        getInitialAnswers().groupStart(name);
                            opened = true;
                    }
                    parseModelItem(path);
                    break;

                case XmlPullParser.END_TAG:
                    validateEndTag(name);
                    if (opened)
                    {
                        getInitialAnswers().groupEnd(name);
                    }
                    return;

                case XmlPullParser.TEXT:
                case XmlPullParser.CDSECT:
                    // Whitespace between child elements also arrives here and is dropped by
                    // addInitialAnswer after trimming.
                    String value = parser.getText();
                    addInitialAnswer(parentPath, name, value);
                    break;
                   
                default:
                    // Any other event is invalid in a model item
                    throw new FormException(
                    "PullFormTask.parseModelItem unrecognized XML in model item '" +
                    name + "'");
            }
        } while (true);
    }

    private void addInitialAnswer(String parentPath,
                                  String name,
                                  String value)
    {
        // Leaf node data value - ignore whitespace data
        if (value != null)
        {
            value = value.trim();
            // Add initial answer and add proto question for bindings
            if (!TextUtils.isEmpty(value))
            {
                getInitialAnswers().add(parentPath, name, value);
            }
        }
    }

    private InitialAnswers getInitialAnswers()
    {
        if (initialAnswers == null)
        {
            // Created on first use and needs modelName, which parseModel sets before any item is
            // walked. If no item has text or child elements it stays null, and null is what
            // reaches the store.
            initialAnswers = new InitialAnswers(
                modelName,
                form.isOneshot());
        }
        return initialAnswers;
    }

    // Parse a binding tag and its attributes
    private void parseBinding() throws FormException
    {
        // With no parent path a relative nodeset resolves under the model root, so bindings can
        // only be parsed after the instance has filled protoByPath.
        String name = getAttributeByName("nodeset");
        if (name == null || name.length() == 0)
        {
            throw new FormException(
                "PullFormTask.parseBinding binding requires a nodeset");
        }

        // Find proto question on nodeset attribute of binding tag
        ProtoQuestion question = findProtoQuestion(name, null);
       
        // Parse the remaining attributes that apply to that question
        for (int i = 0; i < parser.getAttributeCount(); ++i)
        {
            name = parser.getAttributeName(i);
            if (!"nodeset".equalsIgnoreCase(name))
            {
                String value = parser.getAttributeValue(i);
                if (value != null)
                {
                    value = value.trim();
                    // Blank values are skipped, so they neither set a property nor count as a
                    // duplicate in the checks below.
                    if (value.length() > 0)
                    {
                        parseBinding(
                             question,
                             name,
                             value);
                    }
                }
            }
        }      
    }

    // Parse binding attributes suitable for any question
    private void parseBinding(
        ProtoQuestion question,
        String name,
        String value) throws FormException
    {
        // Each checked property may be set once per question across all bind elements; a second
        // value throws even if it is equal. geostamp, timestamp and the databinding attributes are
        // not checked, so the last one wins. Names compare case-insensitively.
        if ("type".equalsIgnoreCase(name))
        {
            if (question.hasType())
            {
                throw new FormException(
                    "PullFormTask.parseBinding duplicate binding 'type' for '" + question.getPath() + "'");
            }
            question.setType(value);
        }
        else if ("required".equalsIgnoreCase(name))
        {
            if (question.hasRequired())
            {
                throw new FormException(
                    "PullFormTask.parseBinding duplicate binding 'required' for '" + question.getPath() + "'");
            }
            question.setRequired(value);
        }
        else if ("relevant".equalsIgnoreCase(name))
        {
            if (question.hasRelevant())
            {
                throw new FormException(
                    "PullFormTask.parseBinding duplicate binding 'relevant' for '" + question.getPath() + "'");
            }
            question.setRelevant(value);
        }
        else if ("readonly".equalsIgnoreCase(name))
        {
            if (question.hasReadonly())
            {
                throw new FormException(
                    "PullFormTask.parseBinding duplicate binding 'readonly' for '" + question.getPath() + "'");
            }
            question.setReadonly(value);
        }
        else if ("calculate".equalsIgnoreCase(name))
        {
            if (question.hasCalculated())
            {
                throw new FormException(
                    "PullFormTask.parseBinding duplicate binding 'calculated' for '" + question.getPath() + "'");
            }
            question.setCalculated(value);
        }
        else if ("constraint".equalsIgnoreCase(name))
        {
            if (question.hasConstraint())
            {
                throw new FormException(
                    "PullFormTask.parseBinding duplicate binding 'constraint' for '" + question.getPath() + "'");
            }
            question.setConstraint(value);
        }
        else if ("constraintError".equalsIgnoreCase(name))
        {
            if (question.hasConstraintError())
            {
                throw new FormException(
                    "PullFormTask.parseBinding duplicate binding 'constraintError' for '" + question.getPath() + "'");
            }
            question.setConstraintError(value);
        }
        else if ("answerSummary".equalsIgnoreCase(name))
        {
            if (question.hasAnswerSummary())
            {
                throw new FormException(
                    "PullFormTask.parseBinding duplicate binding 'answerSummary' for '" + question.getPath() + "'");
            }
            question.setAnswerSummary(value);
        }
        else if ("calculatedInitialAnswer".equalsIgnoreCase(name))
        {
            if (question.hasCalculatedInitialAnswer())
            {
                throw new FormException("PullFormTask.parseBinding duplicate binding 'calculatedInitialAnswer' for '" + question.getPath() +
                                        "'");
            }
            question.setCalculatedInitialAnswer(value);
        }
        else if ("optionsFilter".equalsIgnoreCase(name))
        {
            if (question.hasOptionsFilter())
            {
                throw new FormException("PullFormTask.parseBinding duplicate binding 'optionsFilter' for '" + question.getPath() +
                                        "'");
            }
            question.setOptionsFilter(value);
        }
        else if ("geostamp".equalsIgnoreCase(name))
        {
            question.setGeostamp(value);
        }
        else if ("timestamp".equalsIgnoreCase(name))
        {
            question.setTimestamp(value);
        }
        else if ("databindingresource".equalsIgnoreCase(name))
        {
            question.setDataBindingResource(value);
        }
        else if ("databindingtable".equalsIgnoreCase(name))
        {
            question.setDataBindingTable(value);
        }
        else if ("databindingcolumn".equalsIgnoreCase(name))
        {
            question.setDataBindingColumn(value);
        }
        else
        {
            // Store extra attribute may be needed by derived types
            question.addExtraAttribute(name, value);
        }
    }

    /**
     * Resolves a nodeset or ref to a key of protoByPath. With modelName "data", "age" with no
     * parent gives "/data/age", "age" under "/data/grp" gives "/data/grp/age", and "age" under
     * "grp" gives "/data/grp/age". Names starting with "/" are used unchanged. An unknown node
     * throws, so every binding and body question must name an element of the model instance.
     */
    private ProtoQuestion findProtoQuestion(
        @NonNull
        String name,
        String parentPath
        ) throws FormException
    {
        // Callers pass trimmed, non-empty names; an empty one fails this assertion.
        Utils.assertTrue(name.length() > 0);
        // Full path
        if (!name.startsWith("/"))
        {
            if (TextUtils.isEmpty(parentPath))
            {
                name = String.format(
                    "/%s/%s",
                    modelName,
                    name);
            }
            else if (parentPath.startsWith("/"))
            {
                name = parentPath + "/" + name;
            } else {
                name = String.format(
                    "/%s/%s/%s",
                    modelName,
                    parentPath,
                    name);
            }
               }
       
        // Now see if the item exists
        if (!protoByPath.containsKey(name))
        {
            throw new FormException("PullFormTask.findProtoQuestion unable to resolve model node '" + name + "'");
        }
        return protoByPath.get(name);
    }

    // Parses the top-level body questions; questions nested inside a repeat
    // are parsed by parseRepeat.
    private void parseHtmlBody() throws
        FormException,
        XmlPullParserException,
        IOException
    {
        // Needs protoByPath and modelName from the head, which is why the head is parsed first.
        questions = new Vector<Question>();
        while (nextIsStartTag(null))
        {
            Question question = parseBodyQuestion(null);
            Utils.assertTrue(question != null);
            questions.add(question);
        }

        // Must run after every body question is parsed, because parseBodyQuestion clears the
        // hidden flag of each proto it reaches, including those inside repeats.
        addHiddenQuestions();
    }

    /**
     * Adds questions to the form that do not exist in the web page.
     */
    private void addHiddenQuestions() throws FormException
    {
        Vector<String> paths = extractSortedHiddenQuestionPaths();
        for (int i = 0; i < paths.size(); ++i)
        {
            // For ["/m/a", "/m/ab", "/m/a/b"] the first becomes a repeat and the others leaves.
            String parent = paths.elementAt(i);
            // If a later question in the list lies under this one then we
            // make this either a group or a repeat (what's the difference?!),
            // otherwise we make it a simple leaf node.
            boolean group = false;
            for (int j = i + 1; j < paths.size() && !group; ++j)
            {
                group = paths.elementAt(j).startsWith(parent + "/");
            }
            addHiddenQuestion(parent, group);
        }
    }

    /**
     * Examines the map protoByPath and extracts all of the hidden questions,
     * sorted from the
     * least nested to the most nested. For example, the path /m/d/a is parent
     * to path /m/d/a/b.
     * And /m/d/a/c/g/r is also parent to /m/d/a/c/g/r/t/k/b.
     * 
     * @return The sorted paths of the hidden questions.
     */
    private Vector<String> extractSortedHiddenQuestionPaths()
    {
        Vector<String> paths = new Vector<String>();

        // Extract all of the hidden paths (paths with hidden questions).
        Set<Map.Entry<String, ProtoQuestion>> set = protoByPath.entrySet();
        for (Iterator<Map.Entry<String, ProtoQuestion>> iter = set.iterator(); iter.hasNext();)
        {
            Map.Entry<String, ProtoQuestion> entry = iter.next();
            ProtoQuestion question = entry.getValue();
            if (question.isHidden())
            {
                paths.add(entry.getKey());
            }
        }

        // Sort the paths from the least nested to the most nested. Luckily, a path
        // that is more nested is conveniently longer than its ancestor.
        Collections.sort(paths, new Comparator<String>() {
            // Orders by length only, and lengths are non-negative, so the subtraction cannot
            // overflow. Collections.sort is stable, but equal lengths keep HashMap iteration
            // order, which is unspecified. Parents come before their descendants, so a hidden
            // repeat is already in place when its children are attached.
            public int compare(String lhs, String rhs)
            {
                int lhslen = (lhs == null) ? 0 : lhs.length();
                int rhslen = (rhs == null) ? 0 : rhs.length();
                return lhslen - rhslen;
            }
        });

        return paths;
    }

    /**
     * Adds a question (that doesn't exist in the web page) to the form.
     *
     * @param path The path of the question.
     * @param group If true then the question is a group, if false then the question is a leaf node.
     */
    private void addHiddenQuestion(String path, boolean group) throws FormException
    {
        // Get the proto question from the map.
        ProtoQuestion proto = protoByPath.get(path);

        // Create a question from the proto question.
        Question question = null;
        if (group)
        {
            // A hidden group becomes a repeat fixed at exactly one instance.
            proto.addExtraAttribute("MinOccurs", "1");
            proto.addExtraAttribute("MaxOccurs", "1");
            question = Question.questionFromType(Question.Type.REPEAT, proto);
        }
        else
        {
            // A hidden leaf gets its type only from its binding, since no body element supplies
            // one.
            Question.Type type = Question.typeFromInputTypeName(proto.getType());
            question = Question.questionFromType(type, proto);
        }

        // Add the new question to our list of questions (or to its parent if it isn't a root question).
        if (pathIsIntoGroupQuestion(path))
        {
            RepeatQuestion parent = findParentQuestion(path);
            if (parent != null)
            {
                parent.addChild(question);
            }
            else
            {
                // The question is left out of the form; only a local log entry records it.
                FormsLog.logErrorLocally(getClass().getName(), "parseHtmlBody", "Failed to find parent of hidden question '" + path + "' in form '" + form.getTitle() + "'");
            }
        }
        else
        {
            questions.add(question);
        }
    }

    /**
     * Determines if the path is directly nested in a group question. For example, for the path
     * /My_Form/Signature, "Signature" is directly nested in the group "My_Form" and this
     * function returns false. However, for the path /My_Form/Survey/Signature, "Signature"
     * is not directly nested in the group "My_Form" and this function returns true.
     *
     * @param path The path of a question.
     * @return Returns true if the path isn't directly nested in a group question; false if it is.
     */
    private boolean pathIsIntoGroupQuestion(String path)
    {
        String rootPrefix = "/" + modelName + "/";

        if (path == null || !path.startsWith(rootPrefix))
        {
            return false;
        }

        // With modelName "m", "/m/a" gives false and "/m/a/b" gives true. Paths outside the root
        // give false and are added at the top level.
        return path.indexOf('/', rootPrefix.length()) != -1;
    }

    /**
     * Finds a repeat question that is the direct parent of the given path. should only be called when
     * pathIsIntoGroupQuestion(path) returns true.
     *
     * @param path the path of the question.
     * @return Returns the question that the path is directly nested in, or null if the parent isn't
     * found.
     */
    private RepeatQuestion findParentQuestion(String path)
    {
        RepeatQuestion parent = null;
        String rootPrefix = "/" + modelName + "/";

        if (path != null && path.startsWith(rootPrefix))
        {
            // Split the path so that its now an array of strings that
            // consist only of the question IDs. For example,
            // the path /My_Form/Inspections/Summary becomes
            // [Inspections] [Summary].
            path = path.substring(rootPrefix.length());
            String[] questionIds = path.split("/");
            // A single id has no parent below the root, so at least two are needed.
            if (questionIds.length >= 2)
            {
                parent = findParentQuestion(questions.iterator(), questionIds, 0);
            }
        }

        return parent;
    }

    /**
     * A recursive function that finds a repeat question that is the direct parent of the given question
     * path.
     *
     * @param iterator Contains questions that are currently being searched. This function will find the
     * question matching the question ID specified by questionIds[idIndex] from this iterator.
     * @param questionIds The list of question IDs that make up the path of the question we're trying to
     * find the parent of.
     * @param idIndex The index into questionIds. Always incremented by 1 before being passed into the
     * next call to this function.
     * @return Returns the question that the path is directly nested in, or null if the parent isn't
     * found.
     */
    private RepeatQuestion findParentQuestion(Iterator<Question> iterator, String[] questionIds, int idIndex)
    {
        RepeatQuestion parent = null;
        if (questionIds != null && questionIds.length != 0 && idIndex >= 0 &&
            idIndex < questionIds.length)
        {
            boolean foundQuestion = false;
            Question question = null;
            while (iterator.hasNext())
            {
                question = iterator.next();
                // The first question with a matching identifier wins.
                if (question.getIdentifier().equals(questionIds[idIndex]))
                {
                    foundQuestion = true;
                    break;
                }
            }

            // An id that matches nothing, or matches a question that is not a repeat, ends the
            // search with null.
            if (foundQuestion && question instanceof RepeatQuestion)
            {
                parent = (RepeatQuestion) question;

                // Recursively continue looking for the parent if there are more elements in
                // the list or return the discovered repeat question if the parent was found.
                if (idIndex != questionIds.length - 2)
                {
                    // Stops at the second-to-last id, which is the direct parent. For ids [A, B,
                    // C] the search finds A at the top level, then B among A's children, and
                    // returns B.
                    parent = findParentQuestion(parent.getChildren(), questionIds, idIndex + 1);
                }
            }
        }

        return parent;
    }

    private Question parseBodyQuestion(String parentPath
        ) throws FormException, XmlPullParserException, IOException
    {
        Question question = null;
        // Lower-cased so the element checks below ignore case.
        String name = parser.getName().toLowerCase();
        // A repeat names its node through nodeset; every other body element uses ref.
        String nodeset = getAttributeByName("repeat".equals(name) ? "nodeset" : "ref");
        if (nodeset == null || nodeset.length() == 0)
        {
            throw new FormException(
                "PullFormTask.parseBodyQuestion question element '" + parser.getName() +
                "' has missing or empty 'ref' attribute");
        }
        // Inside a repeat, parentPath is the repeat's absolute path, so relative refs resolve
        // beneath it.
        ProtoQuestion proto = findProtoQuestion(nodeset, parentPath);

        // No longer hidden
        proto.setHidden(false);

        // Create the question - need different proto-questions to mimic
        // inheritance special parsing of leaf questions and repeats
        if ("input".equals(name))
        {
            question = parseInput(proto);
        }
        else if ("select".equals(name) || "select1".equals(name))
        {
            question = parseSelect(proto);
        }
        else if ("upload".equals(name))
        {
            question = parseUpload(proto);
        }
        else if ("repeat".equals(name))
        {
            question = parseRepeat(proto);
        }
        else
        {
            throw new FormException(
                "PullFormTask.parseBodyQuestion unrecognized body question element name: " +
                parser.getName());
        }

        return question;
    }

    private Question parseInput(ProtoQuestion proto
        ) throws FormException, XmlPullParserException, IOException
    {
        // Attribute reads here and below use the input start tag the parser is sitting on, so they
        // must all come before the child loop moves the parser on.
        updateQuestionType(proto);

        Question.Type type = Question.typeFromInputTypeName(proto.getType());
        if (type == Question.Type.LOCATION)
        {
            // Boolean extras are always written, as "false" when absent; string extras are written
            // only when present.
            addBooleanExtraAttribute(proto,
                "AutoResolve", "autoResolve");
            addBooleanExtraAttribute(proto,
                "UserDraggable",
                "allowManualOverride");
        }
        else if (type == Question.Type.BARCODE)
        {
            addStringExtraAttribute(proto,
                "BarcodeType", "barcodeType");
            addStringExtraAttribute(
                proto,
                "BarcodeManuallyOverridable",
                "allowManualOverride");
        }
        else if (type == Question.Type.STRING)
        {
            addStringExtraAttribute(proto, "MultiLine", "multiline");
        }
        else if (type == Question.Type.EMAIL)
        {
            addBooleanExtraAttribute(proto,
                    "ValidateFormat",
                    "validateFormat");
        }
        else if (type == Question.Type.RESOURCE)
        {
            addStringExtraAttribute(proto, "resourceIdentifier", "resourceIdentifier");
        }
        // Parse attributes, content, and end tag
        while (nextIsStartTag(null))
        {
            if (!parseCommonQuestionChild(proto))
            {
                throw new FormException(
                    "PullFormTask.parseInput unrecognized child element: " +
                    parser.getName() + "i in 'input' question");
            }
        }
        validateEndTag("input");
        return Question.questionFromType(type, proto);
    }

    private Question parseSelect(ProtoQuestion proto
        ) throws FormException, XmlPullParserException, IOException
    {
        // Verify that the select doesn't contain any duplicate labels or values.
        Set<String> labels = new HashSet<String>();
        Set<String> values = new HashSet<String>();
        
        String name = parser.getName();

        // Check for options resource
        boolean hasResource = addStringExtraAttribute(proto, "OptionsResource",
                "optionsResource");
        boolean hasTable = addStringExtraAttribute(proto, "OptionsTable",
                "optionsTable");
        boolean hasIdentifierColumn = addStringExtraAttribute(proto,
                "OptionsIdentifierColumn", "optionsIdentifierColumn");
        boolean hasTextColumn = addStringExtraAttribute(proto, "OptionsTextColumn",
                "optionsTextColumn");
        // All four options attributes are needed for an options resource to stand in for explicit
        // items.
        boolean isValid = hasResource && hasTable && hasIdentifierColumn && hasTextColumn;

        // Parse the items in the select
        while (nextIsStartTag(null))
        {
            if (!parseCommonQuestionChild(proto))
            {
                if (!"item".equalsIgnoreCase(parser.getName()))
                {
                    throw new FormException("PullFormTask.parseInput unrecognized child element: " + parser.getName() + "i in '" + name +
                                            "' question");
                }

                // Labels and values must each be unique within one select; the first repeat of
                // either throws.
                QuestionItem item = parseSelectItem();
                if (labels.contains(item.getLabel()))
                {
                    throw new FormException(
                        "PullFormTask.parseSelect select '" + proto.getPath() +
                        "' contains duplicate label: " + item.getLabel());
                }
                if (values.contains(item.getValue()))
                {
                    throw new FormException(
                        "PullFormTask.parseSelect select '" + proto.getPath() +
                        "' contains duplicate value: " + item.getValue());
                }
                
                labels.add(item.getLabel());
                values.add(item.getValue());
                proto.addItem(item);
               
                validateEndTag("item");
            }
        }

        // Verify that the options were declared or explicit items were provided.
        if (labels.isEmpty() && !isValid)
        {
            // With no items, having none of the four attributes gives the "no items" error, and
            // having some but not all gives the incomplete-declaration error. Once items are
            // present, a partial declaration is accepted.
            if (!hasResource && !hasTable &&
                !hasIdentifierColumn && !hasTextColumn)
            {
                throw new FormException(
                    "PullFormTask.parseSelect select question element '" + proto.getPath() +
                    "' has no items");
            }
            else
            {
                throw new FormException(
                    "PullFormTask.parseSelect select question element '" + proto.getPath() +
                    "' has incomplete options resource declaration");
            }
        }
        
        // Is it a multiselect?
        boolean isMultiselect = "select"
            .equalsIgnoreCase(name);
        // "select" marks a multiselect and "select1" a single choice; the end tag must match the
        // same element name.
        proto.addExtraAttribute(
            "IsMultiselect",
            Boolean.toString(isMultiselect));

        // Wrap up with end tag
        validateEndTag(isMultiselect ? "select" : "select1");
        return Question.questionFromType(Question.Type.SELECT, proto);
    }

    private QuestionItem parseSelectItem()
        throws FormException, XmlPullParserException, IOException
    {
        // Label and value may appear in either order, each exactly once and with text present. The
        // text is not trimmed.
        String label = null;
        String value = null;
        while (nextIsStartTag(null))
        {
            String name = parser.getName();
            if ("label".equalsIgnoreCase(name))
            {
                if (label != null)
                {
                    throw new FormException(
                        "PullFormTask.parseSelectItem multiple labels in select item");
                }
                label = consumeText(true);
            }
            else if ("value".equalsIgnoreCase(name))
            {
                if (value != null)
                {
                    throw new FormException(
                        "PullFormTask.parseSelectItem multiple values in select item");
                }
                value = consumeText(true);
            }
            else
            {
                throw new FormException(
                        "PullFormTask.parseSelectItem unrecognized child element '" + name +
                        "' in select item");
            }
            // consumeText has already moved onto the child's end tag.
            validateEndTag(name);
        }
       
        if (label == null)
        {
            throw new FormException(
                "PullFormTask.parseSelectItem missing label in select item");
        }
        if (value == null)
        {
            throw new FormException(
                "PullFormTask.parseSelectItem missing value in select item");
        }
           
        return new QuestionItem(label, value);
    }

    private Question parseUpload(ProtoQuestion proto
        ) throws FormException, XmlPullParserException, IOException
    {
        // Read before the child loop moves off the upload start tag; getAttributeByName already
        // trims the value.
        String mediaType = getAttributeByName("mediatype");
        if (mediaType == null)
        {
            throw new FormException(
                "PullFormTask.parseUpload upload question missing mediatype");
        }
        mediaType = mediaType.trim();
        if (mediaType.length() == 0)
        {
            throw new FormException(
                "PullFormTask.parseUpload upload question has empty mediatype");
        }

        // Store incoming attributes
        addBooleanExtraAttribute(
            proto,
            "CameraOnly",
            "cameraOnly");
        addBooleanExtraAttribute(
            proto,
            "PreserveOriginalSize",
            "preserveOriginalSize");

        // Save background resource attribute
        if (mediaType.equalsIgnoreCase("image/vnd.devicemagic.sketch"))
        {
            // Only a sketch keeps a background resource.
            addStringExtraAttribute(proto, "backgroundResource", "backgroundResource");
        }

        // Parse attributes and content and end tag
        while (nextIsStartTag(null))
        {
            if (!parseCommonQuestionChild(proto))
            {
                // Just ignore filename or mediatype
                String name = parser.getName();
                // Filename and mediatype children are consumed and discarded; only the attribute
                // decides the type.
                if ("filename".equalsIgnoreCase(name))
                {
                    consumeText(false);
                    validateEndTag("filename");
                }
                else if ("mediatype".equalsIgnoreCase(name))
                {
                    consumeText(false);
                    validateEndTag("mediatype");
                }
                else
                {
                    throw new FormException(
                        "PullFormTask.parseUpload unrecognized child element: " +
                        parser.getName() + "i in '" + name +
                        "' upload question");
                }
            }
        }
        validateEndTag("upload");

        // The media type specifies what type of element we'll create
        Question question = null;
        // Matched ignoring case. Any other media type throws, including other image types such as
        // "image/png".
        if (mediaType
            .equalsIgnoreCase("image/vnd.devicemagic.signature"))
        {
            question = Question.questionFromType(Question.Type.SIGNATURE, proto);
        }
        else if (mediaType
            .equalsIgnoreCase("image/vnd.devicemagic.sketch"))
        {
            question = Question.questionFromType(Question.Type.SKETCH, proto);
        }
        else if (mediaType.equalsIgnoreCase("image/*") ||
                 mediaType.equalsIgnoreCase("image/jpeg"))
            {
            question = Question.questionFromType(Question.Type.IMAGE, proto);
            }
        else
        {
            // Don't know what kind of question is this
            throw new FormException(
                    "PullFormTask.parseUpload unrecognized upload question media type: " +
                    mediaType);
        }
        return question;
    }

    private Question parseRepeat(ProtoQuestion proto
        ) throws FormException, XmlPullParserException, IOException
    {
        // Store repeat attributes
        addIntegerExtraAttribute(
            proto,
            "MinOccurs",
            "minOccurs");
        addIntegerExtraAttribute(
            proto,
            "MaxOccurs",
            "maxOccurs");

        // Recurse its children questions
        while (nextIsStartTag(null))
        {
            if (!parseCommonQuestionChild(proto))
            {
                // Any child that is not a label or hint is a nested question, resolved relative to
                // this repeat's path.
                Question question = parseBodyQuestion(proto.getPath());
                proto.addChild(question);
            }
        }

        // Wrap up with end tag
        validateEndTag("repeat");
        // Checked after the end tag, so a repeat whose only children are labels or hints is also
        // rejected.
        if (!proto.hasChildren())
        {
            throw new FormException(
                "PullFormTask.parseRepeat empty repeat question");
        }
        return Question.questionFromType(Question.Type.REPEAT, proto);
    }

    private void updateQuestionType(ProtoQuestion
        proto) throws FormException
    {
        String type = getAttributeByName("type");
        if (type != null)
        {
            type = type.trim();
            // A type on the body element must agree, ignoring case, with any type from a binding;
            // the body's spelling then replaces it.
            if (type.length() != 0)
            {
                // Question already may have a derived type from a binding
                if (proto.hasType() &&
                    !type.equalsIgnoreCase(proto.getType()))
                {
                    throw new FormException(
                        "PullFormTask.updateQuestionType multiple types for question " + proto.getPath());
                }
                proto.setType(type);
            }
        }
    }

    // Parse common child tags
    private boolean parseCommonQuestionChild(ProtoQuestion
        proto) throws FormException,
        XmlPullParserException,
        IOException
    {
        boolean recognized = true;
        // Lower-cased but compared with equalsIgnoreCase, so the camel-case names below still
        // match.
        String name = parser.getName().toLowerCase();
        if ("label".equalsIgnoreCase(name))
        {
            if (proto.getStaticTitle() != null)
            {
                throw new FormException(
                    "PullFormTask.parseCommonQuestionChild multiple labels in question");
            }
            // consumeText(false) returns null for an empty label, so an empty label leaves the
            // static title unset.
            proto.setStaticTitle(consumeText(false));
            validateEndTag("label");
        }
        else if ("hint".equalsIgnoreCase(name))
        {
            if (proto.getStaticDescription() != null)
            {
                throw new FormException(
                    "PullFormTask.parseCommonQuestionChild multiple hints in question");
            }
            proto.setStaticDescription(consumeText(false));
            validateEndTag("hint");
        }

        // Get dynamic content and add it to the quiestion
        else if ("dynamicLabel".equalsIgnoreCase(name))
        {
            if (proto.getDynamicTitle() != null)
            {
                throw new FormException(
                    "PullFormTask.parseCommonQuestionChild multiple dynamic labels in question");
            }
            proto.setDynamicTitle(consumeText(false));
            validateEndTag("dynamicLabel");
        }
        else if ("dynamicHint".equalsIgnoreCase(name))
        {
            if (proto.getDynamicDescription() != null)
            {
                throw new FormException(
                    "PullFormTask.parseCommonQuestionChild multiple dynamic hints in question");
            }
            proto.setDynamicDescription(consumeText(false));
            validateEndTag("dynamicHint");
        }

        else
        {
            // Leaves the parser on the unrecognized start tag for the caller to handle.
            recognized = false;
        }
        return recognized;
    }

    private void addBooleanExtraAttribute(
        ProtoQuestion proto, String extraName, String tagName)
    {
        String value = getAttributeByName(tagName);
        // Only "true", in any case, counts; any other text or an absent attribute gives "false".
        Boolean b = (value != null && value.trim().equalsIgnoreCase("true"));
        proto.addExtraAttribute(extraName, b.toString());
    }

    private void addIntegerExtraAttribute(
        ProtoQuestion proto, String extraName, String tagName)
    {
        String value = getAttributeByName(tagName);
        if (value != null && value.trim().length() > 0)
        {
            // A non-integer value throws NumberFormatException, which is neither FormException nor
            // ParseException. run's generic catch handles it, so the failure is recorded without
            // an error description. A value like "007" is stored as "7".
            int count = Integer.parseInt(value.trim());
            proto.addExtraAttribute(extraName, Integer.toString(count));
        }
    }

    private boolean addStringExtraAttribute(ProtoQuestion proto, String extraName, String tagName)
    {
        String value = getAttributeByName(tagName);
        // Values arrive trimmed, so a blank attribute counts as absent and returns false.
        if (value != null && value.length() != 0)
        {
            proto.addExtraAttribute(extraName, value);
            return true;
        }
        return false;
    }

    // Expect immediate start tag with specified name
    private void advanceToStartTag(String
        name) throws XmlPullParserException,
        IOException,
        FormException
    {
        // Now skip any whitespace to get to first start tag
        parser.next();
        // next() merges adjacent text into one event, so a single skip covers the whitespace
        // between two tags.
        if (isIgnorableWhitespace())
        {
            parser.next();
        }
       
        // Make sure its a START_TAG and the right tag at the point in document
        if (parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new FormException(
                "PullFormTask.advanceToStartTag expecting start tag '" + name +
                "' in form definition");
        }
        String actualName = parser.getName();
        if (!name.equalsIgnoreCase(actualName))
        {
            throw new FormException(
                "PullFormTask.advanceToStartTag expecting start tag '" + name +
                "' in form definition, found '"+
                    (actualName == null ? "null" : actualName) +   "'");
        }
    }

    // Handles optional start tag. Expect to be at
    // whitespace between start and tag and move ahead.
    private boolean nextIsStartTag(String
        name) throws XmlPullParserException,
        IOException,
        FormException
    {
        // Always advances. When it returns false the parser stays on the event it found, normally
        // the parent's end tag, so a loop over it is followed by validateEndTag. With a non-null
        // name, a start tag of any other name throws instead of returning false.
        parser.next();
        if (isIgnorableWhitespace())
        {
            parser.next();
        }
        // Make sure it tag is what we expect
        if (parser.getEventType() != XmlPullParser.START_TAG)
        {
            return false;
        }
        else if (name != null)
        {
            String actualName = parser.getName();
            if (!name.equalsIgnoreCase(actualName))
            {
                throw new FormException(
                    "PullFormTask.nextIsStartTag expecting start tag '" + name +
                    "' in form definition, found '"+
                        (actualName == null ? "null" : actualName) + "'");
            }
        }
        return true;
    }

    private String getAttributeByName(String
        name)
    {
        String value = null;
        for (int i = 0; i < parser.getAttributeCount(); ++i)
        {
            // Matches the attribute name ignoring case and returns the first match, trimmed, or
            // null when absent.
            if (name.equalsIgnoreCase(parser.getAttributeName(i)))
            {
                value = parser.getAttributeValue(i);
                break;
            }
        }
        if (value != null)
        {
            value = value.trim();
        }
        return value;
    }

    // Get the text content of the current element
    private String consumeText(boolean nonEmpty) throws XmlPullParserException,
        FormException,
        IOException
    {
        // Leaves the parser on the event after the text, normally the element's end tag. With no
        // text the parser stays on that following event and null is returned, so validateEndTag
        // works in both cases.
        String value = null;

        // Enter the text node
        parser.next();

        // Get the text
        switch (parser.getEventType())
        {
            case XmlPullParser.TEXT:
            case XmlPullParser.CDSECT:
                value = parser.getText();
                // Exit the text node
                parser.next();
                break;

            default:
                // Empty content is allowed unless nonEmpty is set
                if (nonEmpty)
                {
                    throw new FormException(
                        "PullFormTask.consumeText element '" + parser.getName() +
                        "' cannot be empty");
                }
                break;
        }
        return value;
    }

    /**
     * Checks the current event without advancing first. Callers must leave the parser on the end
     * tag, or on one whitespace run before it. nextIsStartTag does this when it returns false, and
     * consumeText does it after reading text.
     */
    private void validateEndTag(String name)
        throws FormException, XmlPullParserException, IOException
    {
        // Skip any whitespace
        if (isIgnorableWhitespace())
        {
            parser.next();
        }

        // Make sure its a end_tag and the right tag at the point in document
        if (parser.getEventType() != XmlPullParser.END_TAG)
        {
            throw new FormException(
                "PullFormTask.validateEndTag expecting end tag '" + name +
                "' in form definition");
        }
        String actualName = parser.getName();
        if (!name.equalsIgnoreCase(actualName))
        {
            throw new FormException(
                "PullFormTask.validateEndTag expecting end tag '" + name +
                "' in form definition, found '" +
                    (actualName == null ? "null" : actualName) +   "'");
        }
    }

    private boolean isIgnorableWhitespace() throws XmlPullParserException
    {
        // Only space, tab, CR and LF count; any other character makes the text real content.
        if (parser.getEventType() == XmlPullParser.TEXT)
        {
            String whitespace = parser.getText();
            if (whitespace == null)
                return true;
            for (int i = 0; i < whitespace.length(); ++i)
            {
                switch (whitespace.charAt(i))
                {
                    case ' ':
                    case '\t':
                    case '\r':
                    case '\n':
                        break;
                    default:
                        return false;
                }
            }
            return true;
        }
        return false;
    }

    private Form form;
    private String modelName;
    private String modelNamespace;
    private String[] dependentResources;
    private InitialAnswers initialAnswers;
    private HashMap<String, ProtoQuestion> protoByPath;
    private Vector<Question> questions;
    /**
     * Created afresh on each run.
     */
    private XmlPullParser parser;
    public static final String CATEGORY_PULL_FORM =
            "za.co.raldevex.android.forms.CATEGORY_PULL_FORM";
}
