/*
 * Binds dashboard rows. Each row shows a label from a string resource or raw text, an icon, and
 * either a count or, in editable mode, a checkbox whose state is written back into the item.
 */
package ru.ixrerel.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.activities.DashboardItem;

public class DashboardListAdapter extends BaseArrayAdapter<DashboardItem> {

	private boolean isEditable;

	public DashboardListAdapter(Context context, List<DashboardItem> items, boolean isEditable) {
		super(context, items);
		this.isEditable = isEditable;
	}

	@Override
	protected void bindView(View view, final DashboardItem item, int position) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		// A zero or negative resource id means there is no string resource, so the plain text is
		// shown instead.
		if (item.textResId > 0) {
			holder.nameTextView.setText(item.textResId);
		} else {
			holder.nameTextView.setText(item.rightText);
		}
		holder.nameTextView.setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0);
		// A negative number means no count, so the field is blanked and a recycled row shows no
		// stale value.
		if (item.number >= 0) {
			holder.numberTextView.setText(String.valueOf(item.number));
		} else {
			holder.numberTextView.setText("");
		}

		holder.checkBox.setVisibility(isEditable ? View.VISIBLE : View.GONE);
		// The old listener is removed before setChecked. Otherwise a recycled row's listener would
		// write this item's checked state into the item the row was bound to before.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(item.isChecked);
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.isChecked = isChecked;
			}
		});

		holder.numberTextView.setVisibility(isEditable ? View.GONE : View.VISIBLE);
	}

	@Override
	protected View createView(ViewGroup parent) {
		View v = getInflater().inflate(R.layout.dashboard_list_item, parent, false);
		ViewHolder holder = new ViewHolder(v);
		v.setTag(holder);
		return v;
	}

	private class ViewHolder {
		public final TextView nameTextView;
		public final CheckBox checkBox;
		public final TextView numberTextView;

		public ViewHolder(View v) {
			nameTextView = (TextView) v.findViewById(R.id.name);
			checkBox = (CheckBox) v.findViewById(R.id.checkBox);
			numberTextView = (TextView) v.findViewById(R.id.number);
		}
	}
}
