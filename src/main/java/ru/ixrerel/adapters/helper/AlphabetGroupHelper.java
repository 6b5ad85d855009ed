/*
 * Turns a string group value into a section header label: empty or null becomes "", and one-letter
 * mode keeps only the uppercased first character.
 */
package ru.ixrerel.adapters.helper;

import android.text.TextUtils;

import ru.ixrerel.api.utils.ISelector;

public class AlphabetGroupHelper<T> extends GroupHelper<T, String> {
    private static final int ONE_CHARACTER = 1;
    private final boolean oneLetter;

    public AlphabetGroupHelper(int cursorLength, boolean oneLetter, ISelector<T, String> valueSelector) {
        super(cursorLength, valueSelector);
        this.oneLetter = oneLetter;
    }

    @Override
    protected String prepareHeaderValue(String value) {
        if (TextUtils.isEmpty(value)) {
            value = "";
        } else if (oneLetter) {
            // For example, "apple" becomes "A"; without oneLetter the full string is kept.
            value = value.substring(0, ONE_CHARACTER).toUpperCase();
        }
        return value;
    }
}
