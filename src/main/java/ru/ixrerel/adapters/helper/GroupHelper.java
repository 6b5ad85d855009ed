/*
 * Decides, for each list position, whether a section header goes above it by comparing the item's
 * header text with its predecessor's. Subclasses supply a selector from item to grouping field,
 * plus prepareHeaderValue to turn that field into text. Answers are cached per position in
 * cellStates. The cache is rebuilt only when the list size differs from the array length, so
 * content changes at the same size keep stale answers until resetCellStates is called.
 */
package ru.ixrerel.adapters.helper;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import ru.ixrerel.api.utils.ISelector;

public abstract class GroupHelper<TObject, TTargetField> {

    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_SECTIONED_CELL = 1;
    private static final int STATE_REGULAR_CELL = 2;

    private final ISelector<TObject, TTargetField> valueSelector;

    public GroupHelper(int cursorLength, ISelector<TObject, TTargetField> valueSelector) {
        this.valueSelector = valueSelector;
        resetCellStates(cursorLength);
    }

    /**
     * Position 0 always opens a section. Any other position is computed once and then served from
     * the cache. position must lie within the list, otherwise the array index fails.
     */
    public boolean needsSeparator(List<TObject> list, int position) {
        int state;
        boolean result;

        checkCacheLength(list);

        state = cellStates[position];
        switch (state) {
            case STATE_SECTIONED_CELL:
                result = true;
                break;
            case STATE_REGULAR_CELL:
                result = false;
                break;
            default:
                if (position == 0) {
                    result = true;
                } else {
                    result = needsSeparatorImpl(list, position);
                }
                cellStates[position] = result ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
        }
        return result;
    }

    protected boolean needsSeparatorImpl(List<TObject> list, int position) {
        String currentString = getHeaderValue(list, position);
        String previousString = getHeaderValue(list, position - 1);

        // The comparison ignores case, so "Tasks" followed by "tasks" stays in one section.
        return !fieldsAreEqual(previousString, currentString);
    }

    /**
     * Resets the cached cell states when the list size has changed.
     */
    private void checkCacheLength(List<TObject> list) {
        int newSize = list.size();
        if (newSize != cellStates.length) {
            resetCellStates(newSize);
        }
    }

    public ISelector<TObject, TTargetField> getValueSelector() {
        return valueSelector;
    }

    public boolean fieldsAreEqual(String prev, String cur) {
        // Two nulls count as equal, but null against any string does not.
        return (prev != null && cur != null) ? prev.equalsIgnoreCase(cur) : (prev == null && cur == null);
    }

    public String getHeaderValue(TObject item) {
        return prepareHeaderValue(getValueSelector().get(item));
    }

    private String getHeaderValue(List<TObject> list, int position) {
        return getHeaderValue(list.get(position));
    }

    protected abstract String prepareHeaderValue(TTargetField fieldValue);

    /**
     * Discards every cached answer. Call it when list contents change but the size stays the same.
     */
    public void resetCellStates(int cursorLength) {
        cellStates = new int[cursorLength];
    }
    private int[] cellStates;

    /**
     * item is expected to be list.get(position). The header text comes from item, while the
     * visibility decision comes from the list.
     */
    public void setupHeader(List<TObject> list, int position, TObject item, View sectionHeader, TextView sectionHeaderText) {
        if (needsSeparator(list, position)) {
            sectionHeaderText.setText(getHeaderValue(item));
            sectionHeader.setVisibility(View.VISIBLE);
        } else {
            sectionHeader.setVisibility(View.GONE);
        }
    }
}
