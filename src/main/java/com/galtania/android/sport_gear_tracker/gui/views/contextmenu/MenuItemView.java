/*
 * Draws one context menu item as a square pushed half off one side of the overlay, showing an icon
 * and a translucent circle, and lets the user drag it inward along one axis. updateSize fixes its
 * start position and icon box from the overlay size. updateResources supplies the action, icon and
 * text. onTouchEvent moves the item by editing its layout params and asking the parent to lay out
 * again. Releasing it past half its own length hides the overlay and runs the action; any other
 * release snaps it back.
 */
package com.galtania.android.sport_gear_tracker.gui.views.contextmenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;

/**
 * Single swipeable item of the context menu overlay
 */

@SuppressLint("ViewConstructor")
public class MenuItemView extends View {

    /**
     * Side constants, also used as keys in the overlay's item map.
     */
    public static final int MENU_TOP = 0;
    public static final int MENU_BOTTOM = 1;
    public static final int MENU_LEFT = 2;
    public static final int MENU_RIGHT = 3;

    /**
     * Pixels by which the icon is moved toward the half of the item that stays on screen.
     */
    private static final int IMAGE_SIDE_OFFSET = 10;

    private int position;
    /**
     * Resting top-left corner in overlay coordinates, restored after every release.
     */
    private int startPositionX;
    private int startPositionY;
    private int size;
    /**
     * Reported through isPressed, so the overlay lays this item out last while it is dragged.
     */
    private boolean isPressed;

    Bitmap pic;

    Paint p = new Paint();
    Paint pInnerCircle = new Paint();
    Paint pOuterCircle = new Paint();
    Paint pText = new Paint();

    String textl;

    ContextMenuOverlayView.LayoutParams mLayoutParams;
    Rect rectSrc;
    Rect rectDst;
    Runnable ls;

    /**
     * Offset from the start position to the finger at touch down, so the item keeps the same spot
     * under the finger while dragged.
     */
    int _xDelta = 0;
    int _yDelta = 0;

    public MenuItemView(Context context, int position) {
        super(context);
        this.position = position;
        p.setColor(Color.argb(200, 180, 50, 50));
    }

    /**
     * Centers the item on its side with half of it outside the overlay. With a 400 by 300 overlay
     * and size 150, the top item starts at 125, -75 and the right item at 325, 75.
     */
    public void updateSize(int size, int w, int h){
        switch(position){
            case MENU_TOP:
                startPositionX = (w - size) / 2;
                startPositionY = (-size) / 2;
                break;
            case MENU_BOTTOM:
                startPositionX = (w - size) / 2;
                startPositionY = h - size / 2;
                break;
            case MENU_LEFT:
                startPositionX = (-size) / 2;
                startPositionY = (h - size) / 2;
                break;
            case MENU_RIGHT:
                startPositionX = w - size / 2;
                startPositionY = (h - size) / 2;
                break;
        }

        this.size = size;

        // The overlay's fillView reads these params, which the overridden getLayoutParams returns.
        setLayoutParams(new ContextMenuOverlayView.LayoutParams(size, size, startPositionX, startPositionY));

        rectDst = new Rect();

        pInnerCircle.setColor(Color.argb(200, 40, 40, 40));
        pOuterCircle.setColor(Color.argb(255, 229, 228, 226));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(10f);
        pOuterCircle.setStyle(Paint.Style.STROKE);
        pOuterCircle.setStrokeWidth(10f);

        int delta = (int) pOuterCircle.getStrokeWidth();
        // The icon box is built from tenths of the size inside the stroke. Size 150 and stroke 10
        // give unit 13, so the top item's icon spans 49 to 101 across and 85 to 137 down, inside
        // its visible lower half.
        int unit = (int) ((size - 2 * delta) * 0.1);
        switch (position){
            case MENU_TOP:
                rectDst.bottom = p.getStrokeWidth() == 1 ? unit * 9 + delta + IMAGE_SIDE_OFFSET : unit * 9 + delta + IMAGE_SIDE_OFFSET;
                rectDst.top = p.getStrokeWidth() == 1 ? unit * 5 + delta + IMAGE_SIDE_OFFSET : unit * 5 + delta + IMAGE_SIDE_OFFSET;
                rectDst.left = p.getStrokeWidth() == 1 ? unit * 3 + delta : unit * 3 + delta;
                rectDst.right = p.getStrokeWidth() == 1 ?  unit * 7 + delta : unit * 7 + delta;
                p.setColor(Color.argb(187, 63, 81, 181));
                break;
            case MENU_BOTTOM:
                rectDst.top = p.getStrokeWidth() == 1 ? unit + delta - IMAGE_SIDE_OFFSET : unit + delta - IMAGE_SIDE_OFFSET;
                rectDst.bottom = p.getStrokeWidth() == 1 ? unit * 5 + delta - IMAGE_SIDE_OFFSET : unit * 5 + delta - IMAGE_SIDE_OFFSET;
                rectDst.left = p.getStrokeWidth() == 1 ? unit * 3 + delta : unit * 3 + delta;
                rectDst.right = p.getStrokeWidth() == 1 ?  unit * 7 + delta : unit * 7 + delta;
                p.setColor(Color.argb(187, 229, 28, 35));
                break;
            case MENU_LEFT:
                rectDst.right = p.getStrokeWidth() == 1 ? unit * 9 + delta + IMAGE_SIDE_OFFSET : unit * 9 + delta + IMAGE_SIDE_OFFSET;
                rectDst.left = p.getStrokeWidth() == 1 ? unit * 5 + delta + IMAGE_SIDE_OFFSET : unit * 5 + delta + IMAGE_SIDE_OFFSET;
                rectDst.top = p.getStrokeWidth() == 1 ? unit * 3 + delta : unit * 3 + delta;
                rectDst.bottom = p.getStrokeWidth() == 1 ?  unit * 7 + delta : unit * 7 + delta;
                p.setColor(Color.argb(187, 233, 30, 99));
                break;
            case MENU_RIGHT:
                rectDst.left = p.getStrokeWidth() == 1 ? unit + delta - IMAGE_SIDE_OFFSET : unit + delta - IMAGE_SIDE_OFFSET;
                rectDst.right = p.getStrokeWidth() == 1 ? unit * 5 + delta - IMAGE_SIDE_OFFSET : unit * 5 + delta - IMAGE_SIDE_OFFSET;
                rectDst.top = p.getStrokeWidth() == 1 ? unit * 3 + delta : unit * 3+ delta;
                rectDst.bottom = p.getStrokeWidth() == 1 ?  unit * 7 + delta : unit * 7 + delta;
                p.setColor(Color.argb(187, 156, 39, 176));
                break;
        }
        // The paints are set again here, so the inner circle ends up with this translucent grey.
        pInnerCircle.setColor(Color.argb(76, 66, 66, 66));
        pOuterCircle.setColor(Color.argb(255, 229, 228, 226));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(10f);
        pOuterCircle.setStyle(Paint.Style.STROKE);
        pOuterCircle.setStrokeWidth(10f);
    }

    /**
     * Stores the action and text and decodes the icon. The source rect covering the whole bitmap
     * is made only when decoding returns a bitmap, and onDraw checks for it.
     */
    public void updateResources(Runnable ls, int resView, int resString){
        this.ls = ls;
        textl = getResources().getString(resString);
        pic = BitmapFactory.decodeResource(getResources(), resView);
        if(pic != null){
            rectSrc = new Rect();
            rectSrc.right = pic.getWidth();
            rectSrc.top = 0;
            rectSrc.left = 0;
            rectSrc.bottom = pic.getHeight();
        }
    }

    /**
     * Returns the drag state instead of the View's own pressed flag; the overlay checks it in
     * onLayout.
     */
    @Override
    public boolean isPressed() {
        return isPressed;
    }

    /**
     * The icon is drawn only after updateSize and a successful updateResources. The circle uses
     * width for both axes because the item is laid out square.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(rectSrc != null && rectDst != null)
            canvas.drawBitmap(pic, rectSrc, rectDst, pText);
        canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() / 2, pInnerCircle);
        super.onDraw(canvas);
    }

    @Override
    @ViewDebug.ExportedProperty(deepExport = true, prefix = "layout_")
    public ContextMenuOverlayView.LayoutParams getLayoutParams() {
        return mLayoutParams;
    }

    /**
     * Keeps only overlay params and ignores any other type, so getLayoutParams always hands the
     * overlay this type or null.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (params instanceof ContextMenuOverlayView.LayoutParams) {
            mLayoutParams = (ContextMenuOverlayView.LayoutParams) params;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates keep the measured movement independent of the item's own
        // position, which changes during the drag.
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                _xDelta = -startPositionX + X;
                _yDelta = -startPositionY + Y;
                isPressed = true;
                break;

            case MotionEvent.ACTION_UP:
                isPressed = false;
                boolean isInit = false;
                switch(position){
                    case MENU_TOP:
                        // Each side triggers only when moved more than half its length toward the
                        // center. For example, a top item of size 150 starting at -75 must end
                        // with its top below 0, which takes a drag of more than 75 pixels.
                        if(Y - _yDelta > startPositionY + getHeight() / 2)
                            isInit = true;
                        break;
                    case MENU_BOTTOM:
                        if(Y - _yDelta < startPositionY - getHeight() / 2)
                            isInit = true;
                        break;
                    case MENU_LEFT:
                        if(X - _xDelta > startPositionX + getWidth() / 2)
                            isInit = true;
                        break;
                    case MENU_RIGHT:
                        if(X - _xDelta < startPositionX - getWidth() / 2)
                            isInit = true;
                        break;
                }
                // The overlay is hidden and the item snapped back before the action runs, so the
                // menu is already dismissed when the action runs.
                if (isInit){
                    ((View) getParent()).setVisibility(GONE);
                    restoreDefPosition();
                    ls.run();
                }else
                    restoreDefPosition();
                break;

            case MotionEvent.ACTION_MOVE:
                final ContextMenuOverlayView.LayoutParams layoutParams = getLayoutParams();
                // Side items move only horizontally, and top and bottom items only vertically.
                if(position == MENU_RIGHT || position == MENU_LEFT)
                    layoutParams.Left = X - _xDelta;
                else
                    layoutParams.Top = Y - _yDelta;
                Log.d("TOP", layoutParams.Top + "");
                // The new position takes effect only in the parent's onLayout, so the parent must
                // lay out again.
                getParent().requestLayout();
                break;
        }

        invalidate();

        return true;
    }

    /**
     * Puts Left and Top back to the start position from updateSize and lays out the parent again.
     */
    private void restoreDefPosition(){
        ContextMenuOverlayView.LayoutParams layoutParams = getLayoutParams();
        layoutParams.Left = startPositionX;
        layoutParams.Top = startPositionY;
        Log.d("TOP", layoutParams.Top + "");
        setLayoutParams(layoutParams);
        getParent().requestLayout();
    }


}
