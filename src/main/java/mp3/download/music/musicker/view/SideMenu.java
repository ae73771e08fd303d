/*
 * Wraps the activity's content view and a menu view in one ViewGroup and reveals the menu by
 * translating the content sideways; the menu itself never moves. showMenu and showContent set the
 * showing flag and call slideTo, whose animator moves the content and hides the menu once it is
 * closed again. Layout puts the menu under the content on the side chosen by mode, narrower than
 * the view by behindOffset, and dispatchDraw shades the uncovered strip. Touches open the menu on
 * a drag from the edge and close it on a tap on the visible content. attachToActivity must run
 * before the first measure pass, because onMeasure and onLayout use content unchecked.
 */
package mp3.download.music.musicker.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A sliding side menu: attachToActivity puts it around the activity's content, with the menu
 * view behind. Mode 1 keeps the menu on the right, so opening slides the content to the left.
 */
public class SideMenu extends ViewGroup {

    public interface SleepListener {
        void onOpened();
    }

    private View content;
    private View menu;
    /**
     * 1 puts the menu on the right edge; every other value puts it on the left.
     */
    private int mode;
    /**
     * Only 0 enables the edge-drag opening in onInterceptTouchEvent.
     */
    private int touchMode;
    /**
     * Pixels of content left on screen when the menu is open; the menu width is the view width
     * minus this.
     */
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    private float fadeDegree;
    private boolean showing;
    /**
     * X of an ACTION_DOWN that started near the edge, or -1 when the current gesture may not open
     * the menu.
     */
    private float downX = -1;
    private SleepListener listener;

    public SideMenu(Context context) {
        super(context);
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchMode = touchMode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    public void setOnOpenedListener(SleepListener listener) {
        this.listener = listener;
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        content = parent.getChildAt(0);
        parent.removeView(content);
        addView(content);
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        // Inflating against this group without attaching gives the menu layout params from this
        // parent's type.
        menu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        menu.setVisibility(INVISIBLE);
        // Index 0 draws the menu before the content, so the content covers it until it slides
        // away.
        addView(menu, 0);
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void showMenu(boolean animate) {
        showing = true;
        menu.setVisibility(VISIBLE);
        // Example: width 1080 and behindOffset 200 give 880, so the content goes to -880 in mode 1
        // or +880 otherwise, leaving 200 px of it visible. The listener fires as the slide starts,
        // not when it ends.
        slideTo(mode == 1 ? -menuWidth() : menuWidth(), animate);
        if (listener != null) {
            listener.onOpened();
        }
    }

    public void showContent() {
        showing = false;
        slideTo(0, true);
    }

    private void slideTo(float x, boolean animate) {
        // Starting from the current translation lets a reversed slide continue from where it is; a
        // zero duration jumps to the end value.
        ValueAnimator animator = ValueAnimator.ofFloat(content.getTranslationX(), x);
        animator.setDuration(animate ? 250 : 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                content.setTranslationX((Float) animation.getAnimatedValue());
                // Hides the menu only on a closing slide that has reached 0, so an opening slide
                // that starts at 0 keeps it visible.
                if (!showing && content.getTranslationX() == 0) {
                    menu.setVisibility(INVISIBLE);
                }
                invalidate();
            }
        });
        animator.start();
    }

    private int menuWidth() {
        return getWidth() - behindOffset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Both children get the full height exactly; the menu's width leaves behindOffset for the
        // content that stays visible.
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
        if (menu != null) {
            menu.measure(MeasureSpec.makeMeasureSpec(width - behindOffset, MeasureSpec.EXACTLY), h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        content.layout(0, 0, width, b - t);
        if (menu != null) {
            // In mode 1 the menu starts at behindOffset so its right edge meets the view's: width
            // 1080 and offset 200 place it at 200..1080.
            int left = mode == 1 ? behindOffset : 0;
            menu.layout(left, 0, left + width - behindOffset, b - t);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float x = content.getTranslationX();
        if (x == 0) {
            return;
        }
        // Dims the menu while it is partly covered, and draws the shadow at the content's edge.
        int alpha = (int) (255 * fadeDegree * (1 - Math.abs(x) / menuWidth()));
        // With fadeDegree 0.5, x -440 and a menu width of 880, alpha is 255 * 0.5 * 0.5 = 63 after
        // the int cast, so the shade fades out as the menu opens fully.
        if (mode == 1) {
            // The clip is the strip from the content's moved right edge (width + x) to the view's
            // right edge, which is the uncovered menu; the shadow sits just inside it.
            canvas.clipRect(getWidth() + x, 0, getWidth(), getHeight());
            canvas.drawColor(Color.argb(alpha, 0, 0, 0));
            if (shadow != null) {
                shadow.setBounds((int) (getWidth() + x), 0, (int) (getWidth() + x) + shadowWidth, getHeight());
                shadow.draw(canvas);
            }
        } else {
            // Mirror of the right-hand case: the uncovered menu runs from 0 to the content's moved
            // left edge x, and the shadow ends at x.
            canvas.clipRect(0, 0, x, getHeight());
            canvas.drawColor(Color.argb(alpha, 0, 0, 0));
            if (shadow != null) {
                shadow.setBounds((int) x - shadowWidth, 0, (int) x, getHeight());
                shadow.draw(canvas);
            }
        }
    }

    private boolean onContent(float x) {
        float left = content.getTranslationX();
        // True when x lies on the translated content, between its moved left edge and that edge
        // plus the view width.
        return x >= left && x < left + getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (showing) {
            // Touches on the uncovered content are kept here; the tap closes the menu.
            return onContent(ev.getX());
        }
        if (touchMode != 0) {
            return false;
        }
        int edge = mode == 1 ? getWidth() : 0;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A down counts only within half of behindOffset of the menu side: offset 200 in mode
            // 1 on width 1080 accepts x above 980.
            downX = Math.abs(ev.getX() - edge) < behindOffset / 2 ? ev.getX() : -1;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && downX >= 0) {
            // Measured toward the inside of the view, so a drag away from the edge is positive in
            // both modes.
            float dx = mode == 1 ? downX - ev.getX() : ev.getX() - downX;
            if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                // Cleared so one gesture opens the menu only once; returning true takes the rest
                // of the gesture away from the children.
                downX = -1;
                showMenu(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tap on the content reaches here because onInterceptTouchEvent claimed it while the
        // menu was showing.
        if (showing && ev.getAction() == MotionEvent.ACTION_UP && onContent(ev.getX())) {
            showContent();
        }
        // Consumes events only while open; after showContent this returns false and the gesture is
        // no longer kept.
        return showing;
    }
}
