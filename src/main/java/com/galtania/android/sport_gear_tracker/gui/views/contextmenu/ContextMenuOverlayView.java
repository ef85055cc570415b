/*
 * Holds up to four menu items, one per side. Each is created in the constructor but only added as
 * a child once addItem supplies its action, icon and text. On every size change, init gives each
 * item a side length of half the shorter dimension and a start position through updateSize.
 * onLayout then places children from the custom Left and Top fields, which items rewrite while
 * being dragged. A touch that reaches the overlay itself hides it.
 */
package com.galtania.android.sport_gear_tracker.gui.views.contextmenu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Overlay holding the swipeable context menu items on its four sides
 */
@SuppressWarnings("deprecation")
public class ContextMenuOverlayView extends ViewGroup {

    private int height;
    private int width;

    SparseArray<MenuItemView> mapMenuItemView = new SparseArray<>();

    Context context;

    public ContextMenuOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.argb(100, 20, 20, 20));
        this.context = context;
        mapMenuItemView.put(MenuItemView.MENU_BOTTOM, new MenuItemView(context, MenuItemView.MENU_BOTTOM));
        mapMenuItemView.put(MenuItemView.MENU_LEFT, new MenuItemView(context, MenuItemView.MENU_LEFT));
        mapMenuItemView.put(MenuItemView.MENU_RIGHT, new MenuItemView(context, MenuItemView.MENU_RIGHT));
        mapMenuItemView.put(MenuItemView.MENU_TOP, new MenuItemView(context, MenuItemView.MENU_TOP));
    }

    /**
     * Pushes the current size to every item; it runs on size change and after an item is replaced.
     */
    private void init(int size, int w, int h){
        for (int i = 0; i < mapMenuItemView.size(); i++) {
            Integer key = mapMenuItemView.keyAt(i);
            mapMenuItemView.get(key).updateSize(size, w, h);
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Items consume all their own touches, so only touches outside them reach here, and those
        // dismiss the whole overlay.
        setVisibility(GONE);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // For a 400 by 300 overlay, each item is 150 pixels square.
        init(Math.min(w, h) / 2, w, h);
    }

    @SuppressWarnings("deprecation")
    public void addItem(Runnable ls,  int resView, int resString, int position) {
        mapMenuItemView.get(position).updateResources(ls, resView, resString);
        removeView(mapMenuItemView.get(position));
        addView(mapMenuItemView.get(position));
    }

    public void removeItem(int position){
        View view = mapMenuItemView.get(position);
        if (view != null) {
            removeView(view);
            // The side gets a fresh item without resources, sized from the stored dimensions.
            // Before the first size change these are 0, so the item's size is 0.
            mapMenuItemView.put(position, new MenuItemView(context, position));
            init(Math.min(width, height) / 2, width, height);
        }
    }

    public void addTopItem(Runnable ls, int resView, int resString){
        addItem(ls,  resView, resString, MenuItemView.MENU_TOP);
    }

    public void addBottomItem(Runnable ls,  int resView, int resString){
        addItem(ls,  resView, resString, MenuItemView.MENU_BOTTOM);
    }

    public void addRightItem(Runnable ls,  int resView, int resString){
        addItem(ls, resView, resString, MenuItemView.MENU_RIGHT);
    }

    public void addLeftItem(Runnable ls,  int resView, int resString){
        addItem(ls, resView, resString, MenuItemView.MENU_LEFT);
    }

    private void fillView(View view){
        LayoutParams mLP = (LayoutParams) view.getLayoutParams();
        // Reads the custom Left and Top fields, so an item's position is wherever its drag or
        // updateSize last set them.
        view.layout(mLP.Left, mLP.Top, mLP.Left + mLP.width, mLP.Top + mLP.height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d("TOP 3", t + ":" + l);
        final int count = getChildCount();
        View pressedView = null;
        for(int i = 0; i < count; i++) {
            final View child =  getChildAt(i);
            //--the pressed item is laid out last--//
            if (child.isPressed()) {
                pressedView = child;
            } else if (child.getVisibility() != GONE) {
                fillView(child);
            }
        }

        if(pressedView != null)
            fillView(pressedView);
    }



    /**
     * Adds an absolute position inside the overlay to the size; MenuItemView moves itself by
     * writing Left or Top directly.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        int width;
        int height;
        int Left;
        int Top;

        public LayoutParams(int width, int height, int Left, int Top) {
            super (width, height);
            this.width = width;
            this.height = height;
            this.Left = Left;
            this.Top = Top;
        }
    }

}
