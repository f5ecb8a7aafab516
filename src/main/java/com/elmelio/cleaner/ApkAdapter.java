/*
 * Backs the list of found archive files with three pieces of state: the full list, the list
 * currently shown, and the set of checked row positions. Count, item lookup and row views all read
 * the shown list, while adding an item goes only to the full list. The filter either returns the
 * full list itself or builds a new list of items whose name contains the search text, ignoring
 * case. Publishing a filter result swaps the shown list and clears all checks. Every change to
 * items or checks calls notifyDataSetChanged so the list redraws.
 */
package com.elmelio.cleaner;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ApkAdapter extends ArrayAdapter implements Filterable {

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Keys are row positions in visibleItems. Unchecking deletes the key, so only checked
	 * positions are stored and size() equals the number of checked rows.
	 */
	private SparseBooleanArray checkedItems = new SparseBooleanArray();
	/**
	 * This is the same list object as allItems until a non-empty filter publishes a separate list.
	 * An empty constraint makes the two the same object again.
	 */
	List<ApkItem> visibleItems;
	List<ApkItem> allItems;

	static class ViewHolder {
		private TextView nameView, versionView, statusView, sizeView;
		private ImageView iconView;
	}

	public ApkAdapter(Context inContext, List<ApkItem> listItems) {
		// The base class gets no items of its own, which is why count, item lookup and row views
		// are all overridden to read the lists here.
		super(inContext, 0);
		// The caller's list is kept rather than copied, so items the caller adds to it show up
		// after a notify.
		allItems = listItems;
		visibleItems = allItems;
		inflater = LayoutInflater.from(inContext);
		context = inContext;
	}

	public ApkItem getItemAt(int position) {
		return visibleItems.get(position);
	}

	public void clearChecked() {
		// A new array replaces the old one instead of clearing it, so an array returned earlier by
		// getCheckedItems keeps its old checks.
		checkedItems = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void setChecked(int position, boolean value) {
		// Deleting on false keeps size() equal to the checked count. For example, checking rows 2
		// and 5 and then unchecking 2 leaves size 1.
		if (value)
			checkedItems.put(position, value);
		else
			checkedItems.delete(position);
		notifyDataSetChanged();
	}

	@Override
	public void add(Object apkModel) {
		addItem((ApkItem) apkModel);
	}

	public void addItem(ApkItem apkModel) {
		// The item goes to allItems only. While a filter shows a separate list, the new item
		// appears there only after the next filtering.
		allItems.add(apkModel);
		notifyDataSetChanged();
	}

	public int getCheckedCount() {
		return checkedItems.size();
	}

	public void toggleChecked(int position) {
		// get returns false for a position that was never stored, so the first toggle checks the
		// row.
		setChecked(position, !checkedItems.get(position));
	}

	@Override
	public void remove(Object apkModel) {
		removeItem((ApkItem) apkModel);
	}

	public void removeItem(ApkItem apkModel) {
		visibleItems.remove(apkModel);
		// While a filter is active, allItems holds the item too.
		allItems.remove(apkModel);
		notifyDataSetChanged();
	}

	public SparseBooleanArray getCheckedItems() {
		return checkedItems;
	}

	@Override
	public int getCount() {
		return visibleItems.size();
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				visibleItems = (List<ApkItem>) results.values;
				// Checked positions pointed into the previous list, so they go with it.
				clearChecked();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// An empty constraint returns allItems itself, so visibleItems and allItems become
				// one list again.
				if (constraint.length() == 0) {
					results.values = allItems;
					results.count = allItems.size();
				} else {
					// Both sides are lowercased, so the search "cam" matches the name
					// "Camera.apk".
					String searchKey = constraint.toString().toLowerCase();
					int count = allItems.size();
					List<ApkItem> filteredResults = new ArrayList<ApkItem>(count);
					ApkItem apkModel;
					for (int i = 0; i < count; i++) {
						apkModel = allItems.get(i);
						if (apkModel.getName().toLowerCase().contains(searchKey)) {
							filteredResults.add(apkModel);
						}
					}
					results.values = filteredResults;
					results.count = filteredResults.size();
				}
				return results;
			}
		};
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// Child views are looked up once per inflated row and kept in the tag, so a recycled view
		// only needs its holder read back.
		if (view == null) {
			view = inflater.inflate(R.layout.list_app_item, parent, false);
			holder = new ViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.mAppName);
			holder.versionView = (TextView) view.findViewById(R.id.mAppVersion);
			holder.statusView = (TextView) view.findViewById(R.id.mAppStatus);
			holder.sizeView = (TextView) view.findViewById(R.id.mAppSize);
			holder.iconView = (ImageView) view.findViewById(R.id.mAppIcon);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		ApkItem item = visibleItems.get(position);
		// Checks are keyed by position in the shown list, so a row's highlight follows its
		// position, not its item.
		boolean isChecked = checkedItems.get(position);
		holder.nameView.setText(item.getName());
		holder.versionView.setText(item.getVersion());
		holder.sizeView.setText(item.getSizeLabel());
		holder.iconView.setImageDrawable(item.getIcon());
		if (item.isInstalled()) {
			holder.statusView.setTextColor(Color.parseColor("#006600"));
			holder.statusView.setText(context.getResources().getString(
					R.string.app_status_installed));

		} else {
			holder.statusView.setTextColor(Color.parseColor("#FF0000"));
			holder.statusView.setText(context.getResources().getString(
					R.string.app_status_not_installed));
		}
		int bgColor;
		if (isChecked)
			bgColor = Color.parseColor("#48d1cc");
		else
			bgColor = Color.TRANSPARENT;
		view.setBackgroundColor(bgColor);
		return view;
	}

}
