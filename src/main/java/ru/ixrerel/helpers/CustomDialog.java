/*
 * Builds a single-choice list dialog from a string list or a string-array resource, with a header
 * icon and an optional title. A row click dismisses the dialog, maps the clicked position through
 * an optional list of menu item numbers, and passes it with the stored dialog parameter id to the
 * listener. The mapping and the parameter id are read at click time, so they can be set in any
 * order before the user clicks.
 */
package ru.ixrerel.helpers;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import ru.ixrerel.R;

public class CustomDialog {
	private final Context context;
	private Dialog dialog;
	private ListView list;
	private List<Integer> menuItemNumbers;
	private int dialogParameterId;

	public CustomDialog(Context context, int titleId, int itemsArrayId) {
		this(context, titleId, ViewsHelper.getStrings(context, itemsArrayId));
	}

	public CustomDialog(Context context, int titleId, List<String> items) {
		this.context = context;
		dialog = new Dialog(context);

		// The window feature must be requested before setContentView, otherwise Android throws.
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setContentView(R.layout.custom_dialog);
		// A zero title id leaves the title unset.
		if (titleId != 0)
			dialog.setTitle(titleId);
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.dialog_header_icon);
		dialog.setCanceledOnTouchOutside(true);

		list = (ListView)dialog.findViewById(R.id.list);
		list.setAdapter(createAdapter(items));
		list.setDivider(null);
	}

	private ArrayAdapter<String> createAdapter(List<String> items) {
		return new ArrayAdapter<String>(context, R.layout.custom_dialog_item, R.id.text, items);
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setItems(List<String> items) {
		setItems(items, null);
	}

	/**
	 * A non-null number list must be at least as long as items because clicked positions index
	 * into it; null reports positions unchanged. Example: items "Edit" and "Delete" with numbers 3
	 * and 7 report 7 for a click on the second row.
	 */
	public void setItems(List<String> items, List<Integer> menuItemNumbers) {
		this.menuItemNumbers = menuItemNumbers;
		list.setAdapter(createAdapter(items));
	}

	public void setItems(int arrayId) {
		setItems(arrayId, null);
	}

	public void setItems(int arrayId, List<Integer> menuItemNumbers) {
		setItems(ViewsHelper.getStrings(context, arrayId), menuItemNumbers);
	}

	public void setDialogParameterId(int dialogParameterId) {
		this.dialogParameterId = dialogParameterId;
	}

	public void setOnClickListener(final Listener onClickListener) {
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				if (onClickListener != null) {
					if(menuItemNumbers != null)
						position = menuItemNumbers.get(position);
					onClickListener.onClick(position, dialogParameterId);
				}
			}
		});
	}

	public void setTitle(int titleId) {
		dialog.setTitle(titleId);
	}

	/**
	 * A dialog with an empty list is never shown.
	 */
	public void show() {
		if(list.getCount() > 0)
			dialog.show();
	}

	public interface Listener {
		public void onClick(int menuItemNumber, int dialogParameterId);
	}
}
