/*
 * Static view utilities. They toggle a view's visibility with a button whose icon follows the
 * state, convert dp to pixels, round bitmap corners and mark comments as read through a request
 * that refreshes the adapter when it finishes. They also read string arrays, prune parallel menu
 * lists and start the download service for an attachment path. The helpers keep no state of their
 * own; visibility state lives in the views.
 */
package ru.ixrerel.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.activities.TaskCardActivity;
import ru.ixrerel.activities.TaskCommentsActivity;
import ru.ixrerel.activities.UpdateNotifier;
import ru.ixrerel.adapters.MultiplyAdapter;
import ru.ixrerel.adapters.helper.CommentViewModel;
import ru.ixrerel.api.utils.ApiHelper;
import ru.ixrerel.controller.requests.MarkCommentsAsReadRequest;
import ru.ixrerel.model.Comment;
import ru.ixrerel.services.DownloadService;

public class ViewsHelper {

    /**
     * Starts with the toggled view visible.
     */
    public static void setupVisibilityToggling(final View clickableView,
            final View togglingView, final boolean isPlusMinusButton) {
        setupVisibilityToggling(clickableView, togglingView, isPlusMinusButton, true);
    }

    public static void setupVisibilityToggling(final View clickableView, final View togglingView,
            final boolean isPlusMinusButton, boolean initialyVisible) {
        // Sets the initial state before the icon so the two agree. Each later click derives the
        // icon from the value that toggleVisibility returns.
        setVisibility(initialyVisible, togglingView);
        updateClickableView(clickableView, isPlusMinusButton, initialyVisible);
        clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean visible = toggleVisibility(togglingView);
                updateClickableView(clickableView, isPlusMinusButton, visible);
            }
        });
    }

    /**
     * The cast depends on the flag: a plus/minus button must be an ImageView, and any other button
     * a TextView. A mismatch throws ClassCastException.
     */
    private static void updateClickableView(final View clickableView,
            final boolean isPlusMinusButton, boolean visible) {
        if (isPlusMinusButton) {
            ImageView imageView = (ImageView) clickableView;
            imageView.setImageResource(visible ? R.drawable.button_minus : R.drawable.button_plus);
        } else {
            TextView textView = (TextView) clickableView;
            textView.setCompoundDrawablesWithIntrinsicBounds(
                    visible ? R.drawable.button_dropdown_round : R.drawable.button_dropdown_right,
                    0, 0, 0);
        }
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE. Hiding uses GONE, so the
     * view frees its layout space. Returns the new state.
     */
    public static boolean toggleVisibility(View view) {
        boolean visible;
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
            visible = false;
        } else {
            view.setVisibility(View.VISIBLE);
            visible = true;
        }
        return visible;
    }

    public static int getVisibility(boolean b) {
        return b ? View.VISIBLE : View.GONE;
    }

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public static void setVisibility(boolean b, View... views) {
        for (View view : views) {
            view.setVisibility(getVisibility(b));
        }
    }

    /**
     * densityDpi divided by the 160 dpi baseline gives the scale. For example, 10 dp at 240 dpi is
     * 10 × 1.5 = 15 px.
     */
    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    /*
     * Returns a copy of the bitmap with corners rounded by the given radius.
     */
    public static Bitmap getRoundedCornerBitmap(final Bitmap bitmap, final int px) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // Draws an opaque rounded-rectangle mask; the next draw covers its gray.
        canvas.drawRoundRect(rectF, px, px, paint);

        // SRC_IN keeps the source bitmap only where the mask was drawn, so pixels outside the
        // rounded corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Acts only for a TaskCommentsActivity. The activity's marking flag stays set while the
     * request runs. It is cleared when the request finishes, or at once if no visible comment was
     * unread.
     */
    public static void markVisibleCommentsAsReadSilently(final BaseActivity activity,
            final ListView commentsListView, final ArrayAdapter adapter) {

        if (activity instanceof TaskCommentsActivity) {
            ((TaskCommentsActivity) activity).setIsMarkingUnreadComments(true);
            int firstPosition = commentsListView.getFirstVisiblePosition();
            int lastPosition = commentsListView.getLastVisiblePosition();
            List<Comment> unreadComments = new ArrayList<Comment>();
            // Walks the visible positions inclusively, and the getCount check skips positions past
            // the end of the list. The first exception is reported and ends the scan; comments
            // gathered before it are still sent.
            for (int i = firstPosition; i <= lastPosition; i++) {
                try {
                    if (i < commentsListView.getCount()) {
                        Object item = commentsListView.getItemAtPosition(i);
                        if (item != null && item instanceof CommentViewModel) {
                            CommentViewModel model = (CommentViewModel) item;
                            if (model.isComment() && model.getComment().isUnread()) {
                                unreadComments.add(model.getComment());
                                // Each comment is flagged read locally before the request is sent,
                                // so the refreshed adapter shows it as read.
                                model.getComment().setUnread(false);
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.processHandledException(e);
                    break;
                }
            }
            if (unreadComments.size() > 0) {
                new MarkCommentsAsReadRequest(activity, unreadComments, false) {
                    @Override
                    protected void onFinish(Void result) {
                        adapter.notifyDataSetChanged();
                        ((TaskCommentsActivity)activity).setIsMarkingUnreadComments(false);
                    }
                }.commit();
            } else {
                ((TaskCommentsActivity)activity).setIsMarkingUnreadComments(false);
            }
        }
    }

    /**
     * Marks a single comment as read. When the request finishes it refreshes the adapter and flags
     * the task card screen for an update.
     */
    public static void markCommentAsRead(final BaseActivity activity, final MultiplyAdapter adapter,
            Comment comment) {
        new MarkCommentsAsReadRequest(activity, Arrays.asList(comment), true) {
            @Override
            protected void onFinish(Void result) {
                adapter.notifyDataSetChanged();
                UpdateNotifier.setNeedsUpdating(TaskCardActivity.class);
            }
        }.commit();
    }

    public static List<String> getStrings(Context context, int resId) {
        // A resource id of 0 yields an empty list. The array is copied into an ArrayList so
        // callers can remove entries.
        return resId == 0 ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(resId)));
    }

    /**
     * items and values are parallel lists. The first entry equal to toRemove is removed from both
     * at the same index, and an absent value changes nothing.
     */
    public static void removeMenuItem(List<String> items, List<Integer> values, int toRemove) {
        int ind = values.indexOf(toRemove);
        if (ind != -1) {
            values.remove(ind);
            items.remove(ind);
        }
    }

    public static void downloadAttach(BaseActivity baseActivity, String path) {
        String host = ApiHelper.getFullHost(baseActivity.getSavedAccount());
        Intent intent = new Intent(baseActivity,DownloadService.class);
        // A host with no dot gets the suffix appended before it is passed to the service.
        if (!host.contains(".")) {
            host += ".service.example";
        }
        Log.d("777", host);
        // The service receives the relative path and the host as intent extras.
        intent.putExtra(DownloadService.RELATIVE_URL, path);
        intent.putExtra(DownloadService.HOST, host);
        baseActivity.startService(intent);
    }
}
