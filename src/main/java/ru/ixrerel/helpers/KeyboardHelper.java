/*
 * Shows or hides the soft keyboard for a text field through InputMethodManager, and can hide it
 * when Enter is pressed in a field with no next field below.
 */
package ru.ixrerel.helpers;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class KeyboardHelper {

    public static void hideKeyboardOnEnterIfTheLast(final Context context, final TextView textView) {
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Acts only on Enter key events; editor actions that arrive with a null event are
                // ignored. A next-focus-down id of zero or below means no field follows.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    if (textView.getNextFocusDownId() <= 0)
                        hideKeyboard(context, textView);

                // Returning false leaves the event unconsumed, so the default editor action still
                // runs.
                return false;
            }
        });
    }

    public static void showKeyboard(Context context, TextView textView) {
        InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        in.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context context, TextView textView) {
        InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // No flags: the keyboard hides also when the user opened it by tapping the field.
        in.hideSoftInputFromWindow(textView.getApplicationWindowToken(), 0);
    }
}
