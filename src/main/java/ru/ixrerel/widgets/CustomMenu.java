/*
 * Builds a bottom-anchored popup menu of up to six cells from a list of CustomMenuItem, using a
 * two-table template inflated once in the constructor. initItems removes the cells that are not
 * needed and fills the rest with a title and an icon. It also wires each click to close the popup
 * and report the item id and a MenuUpdater to the owning activity. show and hide create and
 * dismiss the PopupWindow on demand. itemViews stays index-aligned with items, so getMenuUpdater
 * can later find a cell by id.
 */
package ru.ixrerel.widgets;

import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.helpers.CollectionUtils;

public class CustomMenu {
	
	/**
	 * Private copy of the caller's items; its order decides which cell each item gets.
	 */
	private final List<CustomMenuItem> items = new ArrayList<CustomMenuItem>();
	private final Display display;
	private BaseActivity activity;
	private ViewGroup menuContent;
	private PopupWindow popupWindow;
	/**
	 * Set true by show and cleared by the popup's dismiss listener.
	 */
	private boolean isShowing;
	/**
	 * Cells that survive trimming, in the same order as items, so index i of one matches index i
	 * of the other.
	 */
	private List<TextView> itemViews;

	public CustomMenu(BaseActivity activity, List<CustomMenuItem> items){
		this.activity = activity;
		display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.items.addAll(items);
		menuContent = (ViewGroup) ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_menu, null);
		initItems();
	}

	public CustomMenu(BaseActivity activity, CustomMenuItem[] items) {
		this(activity, Arrays.asList(items));
	}

	/**
	 * Does nothing while a popup exists, so repeated calls don't stack windows; the popup spans
	 * the full display width, is not focusable and sits at the bottom of parent's window.
	 */
	public void show(View parent){
		if(popupWindow == null){
			isShowing = true;
			popupWindow = new PopupWindow(menuContent, display.getWidth(),
							LayoutParams.WRAP_CONTENT, false);
			popupWindow.setTouchable(true);
			popupWindow.setAnimationStyle(R.style.custom_menu_animation);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					// Dropping the reference lets the next show build a fresh window.
					popupWindow = null;
					isShowing = false;
				}
			});
			popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * Each table holds one row of three cells, and the top row only takes items beyond three. With
	 * 4 items the top row keeps just item0, so itemViews becomes item0, item3, item4, item5. With
	 * 2 items the top table is removed and only item3 and item4 remain.
	 */
	private void initItems() {
		TableLayout firstTable = (TableLayout) menuContent.getChildAt(0);
		TableRow firstRow = (TableRow) firstTable.getChildAt(0);

		TableLayout secondTable = (TableLayout) menuContent.getChildAt(1);
		TableRow secondRow = (TableRow) secondTable.getChildAt(0);

		CustomMenuTextView item0 = getTextView(firstRow, 0);
		CustomMenuTextView item1 = getTextView(firstRow, 1);
		CustomMenuTextView item2 = getTextView(firstRow, 2);

		CustomMenuTextView item3 = getTextView(secondRow, 0);
		CustomMenuTextView item4 = getTextView(secondRow, 1);
		CustomMenuTextView item5 = getTextView(secondRow, 2);
		itemViews = new ArrayList<TextView>(Arrays.asList(item0, item1, item2, item3, item4, item5));

		int itemsSize = items.size();
		if (itemsSize > 6) {
			throw new RuntimeException("Too much custom menu items. " +
										"Maximum number is 6.");
		}

		// The first cell of each row has no left neighbour, so it draws no divider line.
		item0.setDrawLeftBorder(false);
		item3.setDrawLeftBorder(false);


		if (itemsSize > 3) {
			if (itemsSize < 6) {
				itemViews.remove(item2);
				firstRow.removeView(item2);
			}
			if (itemsSize < 5) {
				itemViews.remove(item1);
				firstRow.removeView(item1);
			}
		} else {
			itemViews.remove(item0);
			itemViews.remove(item1);
			itemViews.remove(item2);
			menuContent.removeView(firstTable);
		}

		if (itemsSize < 3) {
			itemViews.remove(item5);
			secondRow.removeView(item5);
		}
		if (itemsSize < 2) {
			itemViews.remove(item4);
			secondRow.removeView(item4);
		}

		for (int i = 0; i < itemsSize; ++i) {
			CustomMenuItem item = items.get(i);
			final int itemId = item.getId();
			TextView textView = itemViews.get(i);
			final MenuUpdater menuUpdater = new MenuUpdater(textView);
			menuUpdater.setText(item.getTitleResourceId());
			menuUpdater.setIcon(item.getImageResourceId());
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing first means the callback runs with the popup already dismissed.
					hide();
					activity.onCustomMenuClicked(itemId, menuUpdater);
				}
			});
		}
	}

	/**
	 * Returns null when no item has this id; with duplicate ids the first match wins.
	 */
	public MenuUpdater getMenuUpdater(int menuItemId) {
		TextView itemView = null;
		for (int i=0; i<items.size(); ++i) {
			if (items.get(i).getId() == menuItemId) {
				itemView = itemViews.get(i);
				break;
			}
		}
		return itemView == null ? null : new MenuUpdater(itemView);
	}

    private CustomMenuTextView getTextView(TableRow row, int index) {
        return ((CustomMenuTextView)row.getChildAt(index));
    }

	public void hide() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			// Cleared here as well so that show can open a new popup straight away.
			popupWindow = null;
		}
	}

	public class MenuUpdater {

		private final TextView itemView;

		public MenuUpdater(TextView itemView) {
			this.itemView = itemView;
		}

		public void setIcon(int iconResId) {
			itemView.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
		}

		public void setText(int textResId) {
			itemView.setText(textResId);
		}
	}

	public boolean isShowing() {
		return isShowing;
	}

	/**
	 * Passes CollectionUtils.remove a selector that matches items whose id equals the given id.
	 */
	public static void removeItem(List<CustomMenuItem> items, final int id) {
		CollectionUtils.remove(items, new ISelector<CustomMenuItem, Boolean>() {
			@Override
			public Boolean get(CustomMenuItem item) {
				return item.getId() == id;
			}
		});
	}
}
