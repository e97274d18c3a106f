/*
 * Feeds the option list of a select question, working on its own copy of the answer's selection
 * bits until updateSelectAnswer writes them back. Every question item gets an OptionItem in
 * allItems, and filteredItems holds what is shown: the same vector when nothing filters, otherwise
 * a new one rebuilt by filterNextBatch. Filtering combines an optional expression from the answer
 * with a case-insensitive text match. The expression is evaluated per option through a
 * FilterExpressionNode that stands in for the answer. It runs through a Handler in batches so
 * other UI work can interleave, and registered DataSetObservers are told whenever shown items or
 * selections change.
 */
package za.co.raldevex.android.forms.ui;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.BitSet;
import java.util.Vector;

import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.SelectAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.expressions.Expression;
import za.co.raldevex.android.forms.data.expressions.Value;
import za.co.raldevex.android.forms.data.questions.SelectQuestion;

/**
 * Adapter that provides the option items which are displayed in the
 * SelectQuestion view.
 */
public class SelectOptionsAdapter
    implements ListAdapter,
    CheckBox.OnCheckedChangeListener,
    View.OnClickListener
{
/**
 * Number of items checked per posted run; 600 items take three runs covering 0 to 249, 250 to 499
 * and 500 to 599.
 */
private static final int FILTER_ITEMS_BATCH_SIZE = 250;

private Runnable filterRunner;

private Handler handler;

private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();

private SelectQuestionActivity activity;

private SelectAnswer answer;

private String filterText;

/**
 * Index into allItems of the next item to check; zero means the next batch starts a fresh
 * filteredItems.
 */
private int filterPosition;

private Vector<OptionItem> allItems;

private Vector<OptionItem> filteredItems;

/**
 * Lazily filled lowercase labels, indexed like allItems, so each label is lowercased at most once
 * across filter runs; a null label is stored as an empty string.
 */
private String[] lowercaseItemTexts;

/**
 * Working copy of the answer; bits are indexed by indexInAnswer, not by list position.
 */
private BitSet selections;

private Expression optionsFilterExpression;

private FilterExpressionNode optionFilterNode;

public SelectOptionsAdapter(SelectQuestionActivity activity,
                            SelectAnswer answer)
{
    Utils.assertTrue(activity != null);
    this.activity = activity;

    Utils.assertTrue(answer != null);
    this.answer = answer;
    // Edits go to this copy, leaving the answer untouched until updateSelectAnswer.
    selections = answer.copyAnswer();
    SelectQuestion question = answer.getQuestion();

    int itemCount = question.getItemCount();
    lowercaseItemTexts = new String[itemCount];

    optionsFilterExpression = answer.buildFilterExpression();
    if (optionsFilterExpression != null) {
        optionFilterNode = new FilterExpressionNode();
        // The answer inside the expression is replaced by the node, so each evaluation sees the
        // option value the node currently holds instead of the answer's own value.
        optionsFilterExpression.substituteNode(answer, optionFilterNode);
    }

    allItems = new Vector<OptionItem>(itemCount);
    for (int i = 0; i < itemCount; i++) {
        allItems.add(new OptionItem(i, i));
    }
    // Without an expression every item is shown at once; with one, the list starts empty and fills
    // as batches run.
    if (optionsFilterExpression == null) {
        filteredItems = allItems;
    } else {
        filteredItems = new Vector<OptionItem>();
        runFilter();
    }
}

/*
 * ListAdapter methods
 */

@Override
public int getCount() {
    return filteredItems.size();
}

public int getMaxCount() {
    return allItems.size();
}

@Override
public Object getItem(int position) {
    return filteredItems.get(position);
}

@Override
public long getItemId(int position) {
    // Use the index of the item in the answer so that the ID doesn't
    // change if the filtered items change.
    return filteredItems.get(position).indexInAnswer;
}

@Override
public int getItemViewType(int position) {
    return 0;
}

@Override
public boolean areAllItemsEnabled() {
    return true;
}

@Override
public boolean isEnabled(int position) {
    return true;
}

/**
 * Views are reused, so the listener is removed before setChecked to stop a recycled checkbox from
 * writing its old state into selections, and the position tags are refreshed for the item now
 * shown. In single-select mode the checkbox is hidden and a selected item is shown in bold italic
 * instead.
 */
@Override
public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
        convertView = View.inflate(activity,
                                   R.layout.select_item,
                                   null);
    }

    OptionItem option = filteredItems.get(position);

    TextView label = (TextView) convertView.findViewById(R.id.SelectAnswerLabel);
    label.setText(option.getLabel());

    boolean selected = selections.get(option.indexInAnswer);
    CheckBox checked = (CheckBox) convertView.findViewById(R.id.SelectAnswerCheck);
    if (answer.getQuestion().isMultiselect()) {
        checked.setVisibility(View.VISIBLE);
        checked.setOnCheckedChangeListener(null);
        checked.setChecked(selected);
        checked.setOnCheckedChangeListener(this);
        checked.setTag(Integer.valueOf(position));
        convertView.setTag(Integer.valueOf(position));
        convertView.setOnClickListener(this);
    } else {
        checked.setVisibility(View.GONE);
        int style = selected ? Typeface.BOLD_ITALIC : Typeface.NORMAL;
        label.setTypeface(Typeface.defaultFromStyle(style));
    }

    return convertView;
}

@Override
public int getViewTypeCount() {
    return 1;
}

@Override
public boolean hasStableIds() {
    return true;
}

@Override
public boolean isEmpty() {
    return getCount() == 0;
}

@Override
public void registerDataSetObserver(DataSetObserver observer) {
    if (observer != null) {
        observers.add(observer);
    }
}

@Override
public void unregisterDataSetObserver(DataSetObserver observer) {
    observers.remove(observer);
}

/*
 * Other methods: work with items and selections.
 */

/**
 * Implements CheckBox.OnCheckedChangeListener
 */
@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The tag holds the position in filteredItems, which maps to the bit in selections; observers
    // are not told because the checkbox already shows the new state.
    int position = ((Integer) buttonView.getTag()).intValue();
    selections.set(filteredItems.get(position).indexInAnswer, isChecked);
}

/**
 * Implements View.OnClickListener
 */
@Override
public void onClick(View v) {
    int position = ((Integer) v.getTag()).intValue();
    toggleItem(position);
}

/**
 * Maps the visible position to its answer index and flips that bit, so position 2 showing item 7
 * flips bit 7; observers are told so the row is redrawn with the new state.
 */
public void toggleItem(int position) {
    selections.flip(filteredItems.get(position).indexInAnswer);
    for (DataSetObserver o : observers) {
        o.onChanged();
    }
}

public int getIndexInAnswer(int position) {
    return filteredItems.get(position).indexInAnswer;
}

public void updateSelectAnswer() {
    answer.setAnswer(selections);
}

/*
 * Options filter methods - items are filtered in batches posted to a
 * Handler, so the UI stays responsive on larger data sets.
 */
void clearFilter() {
    filterText = null;
    filterPosition = 0;

    // An options expression still applies with no text, so the list must be rebuilt rather than
    // reset to allItems; otherwise observers are told only if the list actually changes.
    if (optionsFilterExpression != null) {
        runFilter();
    } else if (filteredItems != allItems) {
        filteredItems = allItems;
        for (DataSetObserver o : observers) {
            o.onChanged();
        }
    }
}

void setFilter(String text) {
    if ((text == null) || (text.length() == 0)) {
        clearFilter();
    } else {
        // Lowercased to match lowercaseItemTexts, which makes the contains test case-insensitive.
        // Resetting filterPosition makes the next batch start a new list.
        filterText = text.toLowerCase();
        filterPosition = 0;
        runFilter();
    }
}

private void runFilter() {
    if (filterRunner == null) {
        filterRunner = new Runnable() {

            @Override
            public void run() {
                filterNextBatch();
            }
        };
    }

    // new Handler() binds to the looper of the thread that first runs the filter, so every batch
    // runs on that thread.
    if (handler == null) {
        handler = new Handler();
    }
    handler.post(filterRunner);
}

private void filterNextBatch() {
    if ((optionsFilterExpression == null)
        && TextUtils.isEmpty(filterText)) {
        // A pending batch may run after the filter was cleared; nothing to do.
        return;
    }

    boolean itemsChanged = false;
    if (filterPosition == 0) {
        // This is the first batch of items for this filter.
        filteredItems = new Vector<OptionItem>();
        itemsChanged = true;
    }

    for (int i = 0; i < FILTER_ITEMS_BATCH_SIZE; i++) {
        // filterPosition is advanced even for the index that breaks the loop, so it can end one
        // past the size; the repost test below still sees the end.
        int index = filterPosition++;
        if (index >= allItems.size()) {
            break;
        } else {
            OptionItem item = allItems.get(index);
            if (lowercaseItemTexts[index] == null) {
                String label = item.getLabel();
                lowercaseItemTexts[index] = (label == null) ? "" : label.toLowerCase();
            }

            // Without a filter expression, every item satisfies it.
            boolean satisfiesFilterExpression = (optionFilterNode == null);
            if (optionsFilterExpression != null) {
                // A null option value is evaluated as an empty string, which FilterExpressionNode
                // reports as having no value.
                String value = item.getValue();
                optionFilterNode.setOptionValue((value == null) ? "" : value);
                // Comparing with Boolean.TRUE treats a null result as false, so such items are
                // left out.
                satisfiesFilterExpression = Boolean.TRUE.equals(optionsFilterExpression.asBoolean().getBooleanValue());
            }
            boolean matchesText = TextUtils.isEmpty(filterText)
                    || lowercaseItemTexts[index].contains(filterText);

            if (satisfiesFilterExpression && matchesText) {
                // positionInView is the item's index in the new filteredItems.
                filteredItems.add(new OptionItem(index, filteredItems.size()));
                itemsChanged = true;
            }
        }
    }

    // The first batch always notifies, even with no matches, so the view drops the previous list.
    if (itemsChanged) {
        for (DataSetObserver o : observers) {
            o.onChanged();
        }
    }

    // If there are still items to filter, post again: this lets other UI
    // tasks execute while we are filtering
    if (filterPosition < allItems.size()) {
        handler.post(filterRunner);
    }
}

/**
 * Links a shown row to its question item; indexInAnswer selects both the label and the selection
 * bit.
 */
class OptionItem
{
int indexInAnswer;

int positionInView;

OptionItem(int indexInAnswer, int positionInView) {
    this.indexInAnswer = indexInAnswer;
    this.positionInView = positionInView;
}

String getLabel() {
    return answer.getQuestion().getItemLabel(indexInAnswer);
}

String getValue() {
    return answer.getQuestion().getItemValue(indexInAnswer);
}
}

/**
 * Stands in for the answer inside the filter expression: its value is the option being tested,
 * while node name, path, parent, root and children come from the answer, so paths in the
 * expression still resolve.
 */
class FilterExpressionNode
    implements DataModelNode,
    Value
{
private String optionValue;

@Override
public String getValue() {
    return optionValue;
}

@Override
public boolean hasValue() {
    // An empty option value counts as no value.
    return !TextUtils.isEmpty(optionValue);
}

public void setOptionValue(String value) {
    optionValue = value;
}

// DataModelNode methods: delegates to the SelectAnswer

@Override
public String getNodeName() {
    return answer.getNodeName();
}

@Override
public String getPath() {
    return answer.getPath();
}

@Override
public DataModelNode getRoot() {
    return answer.getRoot();
}

@Override
public DataModelNode getParent() {
    return answer.getParent();
}

@Override
public Vector<DataModelNode> getChildren(String name) {
    return answer.getChildren(name);
}

@Override
public DataModelNode getChild(String name) {
    return answer.getChild(name);
}

@Override
public DataModelNode getChild(int index) {
    return answer.getChild(index);
}

@Override
public int childCount() {
    return answer.childCount();
}
}
}
