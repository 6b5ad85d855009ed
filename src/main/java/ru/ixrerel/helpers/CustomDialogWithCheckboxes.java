/*
 * Multi-choice dialog whose adapter lists id/name pairs, sorted by name, each with a checkbox.
 * Pressing the button dismisses the dialog and hands the ids of checked rows to the listener.
 * Check state lives in the adapter's items, so it persists between shows until clearCheckBoxes
 * resets it.
 */
package ru.ixrerel.helpers;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import ru.ixrerel.R;

public class CustomDialogWithCheckboxes {
	private final Context context;
	private Dialog dialog;
	private ListView list;
	private Button button;
	private final CustomDialogWithCheckboxesListAdapter adapter;

	public CustomDialogWithCheckboxes(Context context, int titleId, Map<Integer, String> idNamePairs) {
		this.context = context;
		dialog = new Dialog(context);

		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setContentView(R.layout.custom_dialog_with_checkboxes);
		dialog.setTitle(titleId);
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.dialog_header_icon);
		dialog.setCanceledOnTouchOutside(true);

		button = (Button)dialog.findViewById(R.id.button);
		list = (ListView)dialog.findViewById(R.id.list);
		adapter = new CustomDialogWithCheckboxesListAdapter(context, idNamePairs);
		list.setAdapter(adapter);
		list.setDivider(null);
	}

	public Dialog getDialog() {
		return dialog;
	}

	/**
	 * Ids are collected when the button is clicked and come in the adapter's name-sorted order,
	 * not in map order.
	 */
	public void setOnOkListener(final Listener onClickListener) {
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (onClickListener != null)
					onClickListener.onClick(adapter.getCheckedItemIds());
			}
		});
	}

	public void clearCheckBoxes() {
		adapter.clearCheckBoxes();
	}

	public void show() {
		dialog.show();
	}

	public interface Listener {
		public void onClick(List<Integer> checkedItemIds);
	}
}
