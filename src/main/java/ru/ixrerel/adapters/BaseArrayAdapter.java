/*
 * Gives list adapters a common base over ArrayAdapter. getView reuses a recycled row or calls the
 * subclass's createView, then always calls bindView with the item and its position.
 */
package ru.ixrerel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.ixrerel.model.BaseIdModel;

public abstract class BaseArrayAdapter<T> extends ArrayAdapter<T> {

	private final List<T> objects;
	private final LayoutInflater inflater;

	public BaseArrayAdapter(Context context, List<T> objects) {
		// The -1 resource is never inflated, because getView is overridden and rows come from
		// createView.
		super(context, -1, objects);
		this.objects = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public List<T> getObjects() {
		return objects;
	}

	public void replaceObjects(List<T> objects) {
		// Muting notifications gives one refresh for the whole rebuild instead of one per clear
		// and add. The finally block turns them back on even if an add throws.
		this.setNotifyOnChange(false);
		try {
			this.clear();
			for (T obj : objects) {
				this.add(obj);
			}
			this.notifyDataSetChanged();
		} finally {
			this.setNotifyOnChange(true);
		}
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	@Override
	public long getItemId(int position) {
		return (getItem(position) instanceof BaseIdModel) ? ((BaseIdModel) getItem(position)).getId() : position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		if (convertView != null) {
			view = convertView;
		} else {
			view = createView(parent);
		}

		bindView(view, getItem(position), position);

		return view;
	}
	
	/**
	 * Scans in list order and returns the first item whose getItemId matches, or null if none
	 * does.
	 */
	public T getItemById(long idItem) {
		T result = null;
		for ( int i = 0; i < objects.size(); i++){
			if (getItemId(i) == idItem) {
				result = getItem(i);
				break;
			}
		}
		return result;
	}

	protected abstract View createView(ViewGroup parent);

	protected abstract void bindView(View view, T item, int position);
}
