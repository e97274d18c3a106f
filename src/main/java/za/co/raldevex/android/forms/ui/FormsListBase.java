/*
 * Base class for the tab lists: an adapter over a sorted in-memory cache of SQL entities, which is
 * also the tab content factory, click handler and form-store listener, with empty default
 * callbacks. Subclasses fill the cache in mirrorCacheFromFormStore during construction and supply
 * ordering, rendering, enablement and click behaviour. Runtime changes go through add, remove and
 * update. These post to the UI thread, edit the cache under its lock while keeping it sorted, and
 * notify the registered observers. A cache that becomes non-empty, or becomes empty, makes the
 * owning activity rebuild its tabs.
 */
package za.co.raldevex.android.forms.ui;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.Form;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.FormStoreListener;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.sql.SqlEntity;

abstract class FormsListBase<T extends SqlEntity> implements ListAdapter,
		FormStoreListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, TabHost.TabContentFactory {
	/**
	 * Always kept in comparator order, because addToCache binary-searches it; every access is
	 * synchronized on it.
	 */
	protected final Vector<T> cache = new Vector<T>();
	protected final Vector<DataSetObserver> observers = new Vector<DataSetObserver>();
	protected FormsListActivity activity;
	protected Comparator<T> comparator;
	private ListView listView;

	public FormsListBase(FormsListActivity activity) {
		Utils.assertTrue(activity != null);

		this.activity = activity;
		// The comparator has to exist before the cache is filled, and the single sort afterwards
		// gives later binary searches a sorted list.
		this.comparator = this.createComparator();
		this.mirrorCacheFromFormStore();
		Collections.sort(this.cache, this.comparator);
	}

	/**
	 * Called by the TabHost; until then getListView returns null.
	 */
	public View createTabContent(String tag) {
		this.listView = (ListView) View.inflate(this.activity,
				R.layout.form_list, null);
		this.listView.setAdapter(this);
		this.listView.setOnItemClickListener(this);
		this.listView.setOnItemLongClickListener(this);
		return this.listView;
	}

	public void close() {
		FormStore formStore = FormStore.getInstance();
		formStore.removeListener(this);
	}

	protected abstract void mirrorCacheFromFormStore();

	protected abstract Comparator<T> createComparator();

	protected abstract void onClick(T item);

	protected boolean onLongClick(T item) {
		return false;
	}

	protected abstract boolean isEnabled(T item);

	protected abstract Drawable getImage(T item);

	protected abstract CharSequence getTitle(T item);

	protected abstract CharSequence getDescription(T item);

	public int getCount() {
		return this.cache.size();
	}

	/**
	 * An out-of-range position yields a fresh placeholder object instead of null.
	 */
	public Object getItem(int position) {
		Object object = this.getFromCache(position);
		if (object == null)
			object = new Object();
		return object;
	}

	/**
	 * A cached item's id is its SQL key, which hasStableIds relies on. Out-of-range positions get
	 * negative ids: a negative position keeps its own value, and position 4 past the end gives -1
	 * - 4 = -5.
	 */
	public long getItemId(int position) {
		long id;
		T item = this.getFromCache(position);
		if (item == null) {
			if (position < 0)
				id = position;
			else
				id = -1 - position;
		} else {
			Utils.assertTrue(item.hasSqlKey());
			id = item.getSqlKey();
		}
		return id;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = View.inflate(this.activity, R.layout.form_list_item, null);
		}

		T item = this.getFromCache(position);

		ImageView image = (ImageView) view
				.findViewById(R.id.FormListItemIcon);
		image.setImageDrawable(item == null ? null : this.getImage(item));

		TextView title = (TextView) view.findViewById(R.id.FormListItemTitle);
		title.setText(item == null ? "" : this.getTitle(item));

		CharSequence description = item == null ? null : this
				.getDescription(item);
		TextView subtitle = (TextView) view
				.findViewById(R.id.FormListItemSubtitle);
		if (description == null || description.length() <= 0)
			subtitle.setVisibility(View.GONE);
		else {
			subtitle.setVisibility(View.VISIBLE);
			subtitle.setText(description);
		}

		return view;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isEmpty() {
		return this.cache.size() == 0;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		if (observer != null)
			this.observers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		this.observers.remove(observer);
	}

	/**
	 * False because enablement is decided per item by isEnabled(int).
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		T item = this.getFromCache(position);
		return item != null && this.isEnabled(item);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		T item = this.getFromCache(position);
		if (item != null)
			this.onClick(item);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		T item = this.getFromCache(position);
		return item != null && this.onLongClick(item);
	}

	public void formAdded(Form form) {
	}

	public void formRemoved(Form form) {
	}

	public void formUpdated(Form original, Form updated) {
	}

	public void savedSubmissionAdded(Submission submission) {
	}

	public void savedSubmissionRemoved(Submission submission) {
	}

	public void savedSubmissionUpdated(Submission original, Submission updated) {
	}

	public void uploadQueueSubmissionAdded(Submission submission) {
	}

	public void uploadQueueSubmissionRemoved(Submission submission) {
	}

	public void uploadQueueSubmissionChanged(Submission submission) {
	}

	ListView getListView() {
		return this.listView;
	}

	/**
	 * Posted to the UI thread, so cache edits, observer notification and tab rebuilds all happen
	 * there.
	 */
	protected void add(final T item) {
		BaseActivity.queueOnUiThread(new Runnable() {
			public void run() {
				FormsListBase.this.addToCache(item);
				FormsListBase.this.notifyObservers();
			}
		});
	}

	protected void remove(final T item) {
		BaseActivity.queueOnUiThread(new Runnable() {
			public void run() {
				FormsListBase.this.removeFromCache(item);
				FormsListBase.this.notifyObservers();
			}
		});
	}

	/**
	 * Remove-then-insert places the replacement at its sorted position. The original must be
	 * cached and the replacement must not be; the same item for both is a change in place, which
	 * only refreshes the views and so leaves the tabs as they are.
	 */
	protected void update(final T original, final T replacement) {
		BaseActivity.queueOnUiThread(new Runnable() {
			public void run() {
				if (original != replacement) {
					FormsListBase.this.removeFromCache(original);
					FormsListBase.this.addToCache(replacement);
				}
				FormsListBase.this.notifyObservers();
			}
		});
	}

	/**
	 * Each registered observer, normally the ListView, is told to query the adapter again.
	 */
	protected void notifyObservers() {
		for (DataSetObserver observer : this.observers)
			observer.onChanged();
	}

	/**
	 * The bounds check and the read happen under one lock so that a concurrent edit cannot shift
	 * the list between them; out of range gives null.
	 */
	private T getFromCache(int position) {
		T item;
		synchronized (this.cache) {
			item = (position < 0 || position >= this.cache.size()) ? null
					: this.cache.get(position);
		}
		return item;
	}

	private void addToCache(T item) {
		boolean needsTabRebuild;
		synchronized (this.cache) {
			// Tested before the insert: a rebuild is needed only when this item is the first one.
			needsTabRebuild = this.cache.isEmpty();
			Utils.assertTrue(this.cache.contains(item) == false);
			// keep the cache sorted by inserting at the comparator's position
			int position = Collections.binarySearch(this.cache, item,
					this.comparator);
			if (position < 0)
				position = -1 - position;

			this.cache.insertElementAt(item, position);
		}
		// rebuildTabs runs outside the lock.
		if (needsTabRebuild)
			this.activity.rebuildTabs();
	}

	private void removeFromCache(T item) {
		boolean needsTabRebuild;
		synchronized (this.cache) {
			boolean removed = this.cache.remove(item);
			// The item must have been cached; the tabs are rebuilt once the last item is gone so
			// this list's tab can be dropped.
			Utils.assertTrue(removed);
			needsTabRebuild = this.cache.isEmpty();
		}
		if (needsTabRebuild)
			this.activity.rebuildTabs();
	}
}
