/*
 * A popup window holding a row of icon views, one for each added ActionItem. Items are inflated
 * into the tracks container in the order they are added, and each one keeps its position; a click
 * reports the position and action id to the listener and then closes the popup. show decides from
 * the anchor's place on screen whether the popup goes below or above it, and switches the arrow
 * and animation to match.
 */
package ru.ixrerel.widgets.quickaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import ru.ixrerel.R;

/**
 * A popup of action icons shown under (or, near the bottom of the screen, above) the view it
 * belongs to.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final PopupWindow window;
    private final View rootView;
    private final ViewGroup tracks;
    /**
     * The next position to hand out; it only grows, so items get 0, 1, 2 in the order
     * addActionItem is called.
     */
    private int itemCount = 0;
    private OnActionItemClickListener onActionItemClickListener;

    public QuickAction(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.quickaction, null);
        tracks = (ViewGroup) rootView.findViewById(R.id.tracks);
        // The popup wraps its content in both directions, and the last argument makes it
        // focusable.
        window = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem action) {
        // Each item's listener captures its own pos, so later additions do not change the position
        // it reports.
        final int pos = itemCount++;
        // Inflating against tracks without attaching gives the item the layout params of tracks;
        // addView below attaches it.
        View item = LayoutInflater.from(context).inflate(R.layout.action_item, tracks, false);
        ((ImageView) item.findViewById(R.id.iv_icon)).setImageDrawable(action.getIcon());
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionItemClickListener != null) {
                    onActionItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
                }
                // The popup closes after every tap, even when no listener is set.
                window.dismiss();
            }
        });
        tracks.addView(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        onActionItemClickListener = listener;
    }

    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The popup goes above when the anchor's top lies below half the root view's height: with
        // a root 1000 high, an anchor at y 600 gets it above, one at y 400 below.
        boolean onTop = location[1] > anchor.getRootView().getHeight() / 2;
        rootView.findViewById(R.id.arrow_up).setVisibility(onTop ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.arrow_down).setVisibility(onTop ? View.VISIBLE : View.GONE);
        window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu : R.style.Animations_PopDownMenu);
        if (onTop) {
            // Measuring with UNSPECIFIED gives the popup's natural height before it is shown; the
            // offset lifts it from under the anchor by the anchor's height plus its own, e.g. 50
            // plus 120 gives -170, so its bottom meets the anchor's top.
            rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            window.showAsDropDown(anchor, 0, -anchor.getHeight() - rootView.getMeasuredHeight());
        } else {
            window.showAsDropDown(anchor);
        }
    }
}
