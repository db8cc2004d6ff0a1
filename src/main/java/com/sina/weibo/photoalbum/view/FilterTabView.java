/*
 * Builds a horizontal row of labelled icon buttons and reports taps without changing the selection
 * itself. A tap, or a left or right key, only forwards the button to the listener. The highlighted
 * button changes only when setSelection is called. getSelectedOffset then gives the scroll
 * position that centres the selected button.
 */
package com.sina.weibo.photoalbum.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of filter buttons, one per ButtonData, each tagged with its Integer id. A tap hands the
 * button to the listener as a TabEvent; setSelection marks the button of an id as selected.
 */
public class FilterTabView extends LinearLayout implements View.OnClickListener {

    /** One button: its icon, its label and the filter id it stands for. */
    public static class ButtonData {
        final int drawableResId;
        final int textResId;
        /**
         * Stored as the button's Integer tag, which setSelection compares against.
         */
        final int id;

        public ButtonData(int drawableResId, int textResId, int id) {
            this.drawableResId = drawableResId;
            this.textResId = textResId;
            this.id = id;
        }
    }

    /** A tap on a button; the view's tag is the button's Integer id. */
    public static class TabEvent {
        public final View view;

        TabEvent(View view) {
            this.view = view;
        }
    }

    public interface OnTabEventListener {
        void onTabEvent(TabEvent evt);
    }

    private OnTabEventListener listener = null;

    /**
     * The last button matched by setSelection; it is cleared when the buttons are replaced, so it
     * never points at a removed view.
     */
    private View selectedView = null;

    public FilterTabView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public FilterTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Null stops the taps from reaching anyone. */
    public void setOnTabEventListener(OnTabEventListener listener) {
        this.listener = listener;
    }

    /** Replaces the buttons; empty slots of the array are skipped. */
    public void setButtons(ButtonData[] buttons) {
        removeAllViews();
        // The old children are gone after removeAllViews, so the stale selection is dropped as
        // well; no button is selected until setSelection runs.
        this.selectedView = null;
        for (ButtonData data : buttons) {
            if (data == null) {
                continue;
            }
            TextView button = new TextView(getContext());
            button.setText(data.textResId);
            button.setTextColor(Color.WHITE);
            button.setGravity(Gravity.CENTER);
            button.setCompoundDrawablesWithIntrinsicBounds(0, data.drawableResId, 0, 0);
            // The padding is 8 density-independent pixels converted to pixels, for example 24 px
            // at density 3.
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            button.setPadding(padding, padding, padding, padding);
            button.setTag(Integer.valueOf(data.id));
            button.setOnClickListener(this);
            addView(button);
        }
    }

    @Override
    public void onClick(View v) {
        if (this.listener != null) {
            this.listener.onTabEvent(new TabEvent(v));
        }
    }

    /** Selects the button of the id (none when no button has it); animate fades it in. */
    public void setSelection(int id, boolean animate) {
        this.selectedView = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Comparing Integer.valueOf(id) with the tag gives false for a child without a tag. If
            // two buttons share an id, both are marked selected and selectedView ends on the later
            // one.
            boolean selected = Integer.valueOf(id).equals(child.getTag());
            child.setSelected(selected);
            if (selected) {
                this.selectedView = child;
            }
        }
        if (animate && this.selectedView != null) {
            AlphaAnimation fade = new AlphaAnimation(0.5f, 1.0f);
            fade.setDuration(200);
            this.selectedView.startAnimation(fade);
        }
    }

    /** Scroll x that centres the selected button in the scrolling parent; 0 when none is selected. */
    public int getSelectedOffset() {
        if (this.selectedView == null) {
            return 0;
        }
        int parentWidth = getParent() instanceof View ? ((View) getParent()).getWidth() : getWidth();
        // The centre of the button minus half the parent's width. Example: a button at left 500
        // and 100 wide, in a 400-wide parent, gives 500 + 50 - 200 = 350; buttons near the start
        // give negative values, which are clamped to 0.
        int offset = this.selectedView.getLeft() + this.selectedView.getWidth() / 2 - parentWidth / 2;
        return Math.max(0, offset);
    }

    /** Left and right tap the previous or next button. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // With nothing selected the index is -1, so right taps the first button, while left
            // does nothing and returns false.
            int index = this.selectedView != null ? indexOfChild(this.selectedView) : -1;
            int next = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? index - 1 : index + 1;
            if (next >= 0 && next < getChildCount()) {
                // This only reaches the listener; the highlighted button moves only if
                // setSelection is called in response.
                onClick(getChildAt(next));
                return true;
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
