/*
 * List adapter that turns an id-to-name map into items sorted by name, ignoring case, each with a
 * checked flag. Rows reuse views through a holder stored as the view tag. Each bind copies the
 * item's flag into the checkbox and writes user changes back to the item, so getCheckedItemIds and
 * clearCheckBoxes work on items rather than views.
 */
package ru.ixrerel.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import ru.ixrerel.R;
import ru.ixrerel.adapters.BaseArrayAdapter;
import ru.ixrerel.api.utils.ISelector;

public class CustomDialogWithCheckboxesListAdapter extends BaseArrayAdapter<CustomDialogWithCheckboxesListAdapter.Item> {

	public CustomDialogWithCheckboxesListAdapter(Context context, final Map<Integer, String> objects) {
		super(context, getItems(objects));
	}

	private static List<Item> getItems(final Map<Integer, String> objects) {
		// The selector never returns null, so every map entry becomes an item, with the map value
		// as its name.
		List<Item> items = CollectionUtils.map(objects.keySet(), new ISelector<Integer, Item>() {
			@Override
			public Item get(Integer id) {
				return new Item(id, objects.get(id));
			}
		});
		Collections.sort(items, new Comparator<Item>() {
			@Override
			public int compare(Item item1, Item item2) {
				// When the first name is null it is placed first; otherwise a null second name is
				// placed first.
				return item1.name == null ? -1 : item2.name == null ? 1 : item1.name.compareToIgnoreCase(item2.name);
			}

		});
		return items;
	}

	@Override
	protected void bindView(View view, final Item item, int position) {
		final ViewHolder holder = (ViewHolder)view.getTag();
		holder.text.setText(item.name);
		// The old listener is detached first because a recycled checkbox may still be tied to
		// another item, and setChecked would otherwise write this state into that item.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(item.isChecked);
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.isChecked = isChecked;
			}
		});
	}

	@Override
	protected View createView(ViewGroup parent) {
		View view = getInflater().inflate(R.layout.custom_dialog_with_checkboxes_item, parent, false);
		ViewHolder holder = new ViewHolder(view);
		view.setTag(holder);
		return view;
	}

	public List<Integer> getCheckedItemIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (Item item : getObjects()) {
			if (item.isChecked)
				ids.add(item.id);
		}
		return ids;
	}

	public void clearCheckBoxes() {
		for (Item item : getObjects()) {
			item.isChecked = false;
		}
		// Redraws so that the visible checkboxes follow the cleared flags.
		notifyDataSetChanged();
	}

	public static class Item {
		public boolean isChecked;
		public int id;
		public String name;

		public Item(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private class ViewHolder {
		public final TextView text;
		public final CheckBox checkBox;

		public ViewHolder(View view) {
			text = (TextView)view.findViewById(R.id.text);
			checkBox = (CheckBox)view.findViewById(R.id.checkBox);
		}
	}
}
