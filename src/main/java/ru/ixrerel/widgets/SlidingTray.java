/*
 * A frame layout that shows and hides one content child with a translate animation from a chosen
 * side. The ids of the content, handle and handle button are read from the Panel attributes at
 * construction; onFinishInflate finds the content and hides it, and onAttachedToWindow looks the
 * handle button up in the whole view tree. The opened flag flips as each animation starts and
 * decides both what the next toggle does and whether a finishing close may still hide the content.
 */
package ru.ixrerel.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import ru.ixrerel.R;

/**
 * A drawer that slides its content in from one side of the screen. The handle (a view inside the
 * tray) and the handle button (any view of the screen, e.g. a header button) open and close it;
 * both are named by the Panel attributes of the layout.
 */
public class SlidingTray extends FrameLayout {
    /**
     * Side constants for setOrientation; any other value gives zero offsets, so the content would
     * appear and disappear without moving.
     */
    public static final int TOP = 1;
    public static final int LEFT = 2;
    public static final int BOTTOM = 3;
    public static final int RIGHT = 4;

    /**
     * Resource ids read once from the layout attributes, 0 when an attribute is missing.
     */
    private final int handleId;
    private final int handleButtonId;
    private final int contentId;
    /**
     * Slide length in milliseconds, 300 unless the layout sets it.
     */
    private final int animationDuration;
    /**
     * Read each time a slide is built, so a change takes effect on the next animation.
     */
    private int orientation = TOP;
    private View content;
    private boolean opened;

    public SlidingTray(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
        handleId = a.getResourceId(R.styleable.Panel_handle, 0);
        handleButtonId = a.getResourceId(R.styleable.Panel_handleButton, 0);
        contentId = a.getResourceId(R.styleable.Panel_content, 0);
        animationDuration = a.getInteger(R.styleable.Panel_animationDuration, 300);
        a.recycle();
    }

    /** The side the content slides in from: TOP, LEFT, BOTTOM or RIGHT. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isOpened() {
        return opened;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = findViewById(contentId);
        // The content starts hidden, which matches opened being false at the start.
        content.setVisibility(GONE);
        setToggleOnClick(findViewById(handleId));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The button may sit outside the tray, so it is searched from the root view; only once the
        // tray is attached is that root the window's whole view tree.
        setToggleOnClick(getRootView().findViewById(handleButtonId));
    }

    private void setToggleOnClick(View view) {
        // A view that was not found is skipped, so a tray without a handle or a button just has no
        // click toggle there.
        if (view != null) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateToggle();
                }
            });
        }
    }

    public void animateToggle() {
        if (opened) {
            animateClose();
        } else {
            animateOpen();
        }
    }

    public void animateOpen() {
        // The flag is set before the animation starts, so a toggle while it is still running
        // reverses direction.
        opened = true;
        content.setVisibility(VISIBLE);
        content.startAnimation(createSlide(true));
    }

    public void animateClose() {
        opened = false;
        Animation slide = createSlide(false);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Rechecking the flag keeps a close that was interrupted by an open from hiding
                // content that is now meant to be shown.
                if (!opened) {
                    content.setVisibility(GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        content.startAnimation(slide);
    }

    /** Slides between the content's place and just past the tray's side. */
    private Animation createSlide(boolean in) {
        // Offsets are in units of the content's own size: for LEFT, dx is -1 and dy is 0, so the
        // slide in starts one full width to the left and ends in place, and the slide out runs the
        // other way; TOP and BOTTOM move vertically the same way.
        float dx = orientation == LEFT ? -1 : orientation == RIGHT ? 1 : 0;
        float dy = orientation == TOP ? -1 : orientation == BOTTOM ? 1 : 0;
        TranslateAnimation slide = in
                ? new TranslateAnimation(Animation.RELATIVE_TO_SELF, dx, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, dy, Animation.RELATIVE_TO_SELF, 0)
                : new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, dx,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, dy);
        slide.setDuration(animationDuration);
        return slide;
    }
}
