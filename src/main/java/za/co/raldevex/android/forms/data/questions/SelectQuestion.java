/*
 * Models a single or multiple choice question whose options come from one of two providers, chosen
 * once in the constructor. With no options resource named, StaticOptionsProvider serves the items
 * listed in the proto. Otherwise ResourceOptionsProvider looks up the named resource, table and
 * two columns through ResourceStore on first use and caches the columns. The public item methods
 * forward to the chosen provider, and clearInMemoryCache drops the resource cache so the next
 * lookup reads the resource again.
 */
package za.co.raldevex.android.forms.data.questions;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.data.ReferenceColumn;
import za.co.raldevex.android.forms.data.ReferenceData;
import za.co.raldevex.android.forms.data.ReferenceTable;
import za.co.raldevex.android.forms.data.Resource;
import za.co.raldevex.android.forms.data.ResourceStore;
import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.SelectAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class SelectQuestion extends Question {
	
	// ************************* local interface **********************************
	
	interface OptionsProvider {
		int getItemCount();
		String getItemLabel(int index); 
		String getItemValue(int index);
		Iterator<QuestionItem> getStaticItems();
		void clearInMemoryCache();
	}
	
	// **************************** constants ******************************************
	
	public static final String MULTISELECT_ATTRIBUTE_NAME = "IsMultiselect";
	public static final String OPTIONS_RESOURCE_ATTRIBUTE_NAME = "OptionsResource";
	public static final String OPTIONS_TABLE_ATTRIBUTE_NAME = "OptionsTable";
	public static final String OPTIONS_IDENTIFIER_COLUMN_ATTRIBUTE_NAME = "OptionsIdentifierColumn";
	public static final String OPTIONS_TEXT_COLUMN_ATTRIBUTE_NAME = "OptionsTextColumn";
	
	// ************************** data members *****************************************
	
	private boolean isMultiselect;
	private String optionsResource;
	private String optionsTable;
	private String optionsIdentifierColumn;
	private String optionsTextColumn; 
	private OptionsProvider optionsProvider;
	
	// ************************** constructor *******************************************
	
	SelectQuestion(ProtoQuestion proto) {
		super(proto);
		
		// if options are provided via a resource, the values of all other
		// options attributes must be defined.
		String multiSelectAttributeValue = proto.getExtraAttribute(MULTISELECT_ATTRIBUTE_NAME);
		// Boolean.parseBoolean gives true only for "true", in any case, so an absent attribute or
		// a value such as "yes" makes a single-select question.
		this.isMultiselect = Boolean.parseBoolean(multiSelectAttributeValue);
		// Unlike the base fields, these values are not trimmed, so they are used exactly as the
		// proto gives them.
		this.optionsResource = proto.getExtraAttribute(OPTIONS_RESOURCE_ATTRIBUTE_NAME);
		this.optionsTable = proto.getExtraAttribute(OPTIONS_TABLE_ATTRIBUTE_NAME);
		this.optionsIdentifierColumn = proto.getExtraAttribute(OPTIONS_IDENTIFIER_COLUMN_ATTRIBUTE_NAME);
		this.optionsTextColumn = proto.getExtraAttribute(OPTIONS_TEXT_COLUMN_ATTRIBUTE_NAME);
		
		// TextUtils.isEmpty is true for null or "", so a missing OptionsResource selects the
		// static provider. Any non-empty value, even one made only of whitespace, selects the
		// resource provider.
		this.optionsProvider = TextUtils.isEmpty(optionsResource) ? new StaticOptionsProvider(proto) :
																	new ResourceOptionsProvider();
	}
	
	// ************************** public interface **************************************
	
	public int getItemCount() {
		return this.optionsProvider.getItemCount();
	}
	
	/**
	 * Indexes run from 0 to getItemCount() minus 1. With static items, an index out of range
	 * throws from Vector.elementAt, while the resource provider returns "" when its options could
	 * not be loaded.
	 */
	public String getItemLabel(int itemIndex) {
		return this.optionsProvider.getItemLabel(itemIndex);
	}
	
	public String getItemValue(int itemIndex) {
		return this.optionsProvider.getItemValue(itemIndex);
	}
	
	public boolean isMultiselect() {
		return this.isMultiselect;
	}
	
	@Override
	public Iterator<QuestionItem> getStaticItems() {
		return this.optionsProvider.getStaticItems();
	}
	
	@Override
	public Type getType() {
		return Question.Type.SELECT;
	}
	
	@Override
	public HashMap<String, String> getExtraAttributes() {
		// IsMultiselect is always written, as "true" or "false", so this map is never empty. The
		// options settings are added only when they are non-empty.
		HashMap<String, String> result = getNonNullExtraAttributes();
		result.put(MULTISELECT_ATTRIBUTE_NAME, Boolean.toString(this.isMultiselect));
		if(!TextUtils.isEmpty(optionsResource)) {
			result.put(OPTIONS_RESOURCE_ATTRIBUTE_NAME, optionsResource);
		}
		if(!TextUtils.isEmpty(optionsTable)) {
			result.put(OPTIONS_TABLE_ATTRIBUTE_NAME, optionsTable);
		}
		if(!TextUtils.isEmpty(optionsIdentifierColumn)) {
			result.put(OPTIONS_IDENTIFIER_COLUMN_ATTRIBUTE_NAME, optionsIdentifierColumn);
		}
		if(!TextUtils.isEmpty(optionsTextColumn)) {
			result.put(OPTIONS_TEXT_COLUMN_ATTRIBUTE_NAME, optionsTextColumn);
		}
		return result;
	}
	
	@Override
	public void clearInMemoryCache() {
		this.optionsProvider.clearInMemoryCache();
	}
	
	@Override
	public SelectAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
		return new SelectAnswer(this, parent, listener);
	}
	
	// ************************* StaticOptionsProvider class ******************************
	
	class StaticOptionsProvider implements OptionsProvider {
		
		private Vector<QuestionItem> items;
		
		StaticOptionsProvider(ProtoQuestion proto) {
			this.items = proto.getItems();
		}
		
		@Override
		public int getItemCount() {
			return this.items.size();
		}
		
		@Override
		public String getItemLabel(int itemIndex) {
			return this.items.elementAt(itemIndex).getLabel();
		}

		@Override
		public String getItemValue(int itemIndex) {
			return this.items.elementAt(itemIndex).getValue();
		}

		@Override
		public Iterator<QuestionItem> getStaticItems() {
			return this.items.iterator();
		}
		
		@Override
		public void clearInMemoryCache() {
			// StaticOptionsProvider has no in-memory cache to clear.
		}
	}
	
	// ******************** ResourceOptionsProvider class *********************************** 
	
	class ResourceOptionsProvider implements OptionsProvider {
		
		/**
		 * The text column supplies labels and the identifier column supplies values. Both are null
		 * until extraction succeeds, and again after clearInMemoryCache.
		 */
		private ReferenceColumn labels;
		private ReferenceColumn values;
		int itemCount;
		/**
		 * Stays false after a failed extraction, so each later call to an item method tries the
		 * lookup again and logs the failure again.
		 */
		boolean resourceExtractionSuccessful;
		
		@Override
		public int getItemCount() {
			// Returns 0 rather than failing when the resource cannot be read.
			return (optionsAvailable() ? this.itemCount : 0);
		}
		
		@Override
		public String getItemLabel(int itemIndex) {
			String result = "";
			if(optionsAvailable()) {
				// reference column rows are indexed from 1
				result = labels.getRowValue(itemIndex+1);
			}
			return result;
		}

		@Override
		public String getItemValue(int itemIndex) {
			String result = "";
			if(optionsAvailable()) {
                // See note in getItemLabel as to why 1-based indexing
                // is used here.
				result = values.getRowValue(itemIndex+1);
			}
			return result;
		}
		
		@Override
		public Iterator<QuestionItem> getStaticItems() {
			// options are taken from a resource, not from the form, so there
			// are no static items
			return null;
		}
		
		@Override
		public void clearInMemoryCache() {
			this.resourceExtractionSuccessful = false; // force re-extraction on next call to optionsAvailable
			this.itemCount = 0;
			this.values = null;
			this.labels = null;
		}
		
		private boolean optionsAvailable() {
			// attempt to extract resource data unless it has already been
			// extracted successfully.
			if(!this.resourceExtractionSuccessful) extractResource();
			return this.resourceExtractionSuccessful;
		}
		
		/**
		 * Walks the resource, its reference data, the table, the identifier column and the text
		 * column in that order. It stops with a logged error at the first one that is missing and
		 * sets the fields only when all are found. Marking the method synchronized and checking
		 * the flag a second time stops two threads from extracting at once; whichever finishes
		 * first makes the other skip the work.
		 */
		private synchronized void extractResource() {
			if(!this.resourceExtractionSuccessful) { // checked in case of concurrent access
				// as soon as something goes wrong with the configuration, log and
				// don't process any further.
				Resource resource = ResourceStore.getInstance().getResource(optionsResource);
				if(resource == null) {
					resourceExtractionFailed("options resource not found");
				} 
				else {
					ReferenceData referenceData = resource.getReferenceData();
					if(referenceData == null) {
						resourceExtractionFailed("options resource has no reference data");
					}
					else {
						ReferenceTable referenceTable = referenceData.getTable(optionsTable);
						if(referenceTable == null ) {
							resourceExtractionFailed("options table not found in resource");
						}
						else {
							ReferenceColumn identifierColumn = referenceTable.getColumn(optionsIdentifierColumn);
							if(identifierColumn == null) {
								resourceExtractionFailed("identifier column not found in options table");
							}
							else {
								ReferenceColumn textColumn = referenceTable.getColumn(optionsTextColumn);
								if(textColumn == null) {
									resourceExtractionFailed("text column not found in options table");
								}
								else {
									// use the smaller row count of the two columns, which
									// must be greater than zero.
									int maxIndex = Math.min(identifierColumn.getMaxRowIndex(), 
											                textColumn.getMaxRowIndex());
									// For an identifier column whose highest row is 10 and a text
									// column whose highest row is 8, maxIndex is 8, so item
									// indexes 0 to 7 map to rows 1 to 8 in both columns. A value
									// of 0 in either column means there are no options.
									if(maxIndex <= 0) {
										resourceExtractionFailed("an options column is blank");
									}
									else {
										this.labels = textColumn;
										this.values = identifierColumn;
										this.itemCount = maxIndex;
										this.resourceExtractionSuccessful = true;
									}
								}
							}
						}						
					}
				}
			}
		}
		
		/**
		 * Records the failure and logs every configuration value together with the question path,
		 * so the log shows which of the resource, table or columns was wrong.
		 */
		private void resourceExtractionFailed(String message) {
			this.resourceExtractionSuccessful = false;
			FormsLog.logErrorLocally(getClass().getName(), "extractResource",
					"Select Question at path " + getPath() + " failed to extract options " +
					"from resource " + optionsResource + ", table " + optionsTable + 
					", identifier column " + optionsIdentifierColumn + ", text column " + 
					optionsTextColumn + " : " + message);		
		}
	}
}
