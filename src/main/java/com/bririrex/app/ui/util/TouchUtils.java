/*
 * Geometry tests on MotionEvents for swipe direction and for whether a touch lands inside a view,
 * inside a view grown by a margin, in its left half, or near its center. All checks are pure
 * calculations on event and view coordinates, with no state kept between calls.
 */
package com.bririrex.app.ui.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * 触摸屏幕时的工具
 * 
 */
public class TouchUtils {

    /**
     * 是否是水平方向的滑动
     * 
     * @param downEvent
     *            按下的事件
     * @param upEvent
     *            弹起的事件，两个事件间的连线代表本次滑动的方向
     * @param angle
     *            滑动方向与水平方向的夹角，不大于该角度也符合水平滑动，取值范围 (0,90)
     */
    public static boolean isHorizontalSwipe(MotionEvent downEvent, MotionEvent upEvent, int angle) {
        if (downEvent == null || upEvent == null) {
            return false;
        }
        // 水平滑动能容忍的夹角阀值
        double tanValue = Math.tan(Math.toRadians(angle));
        // Example with angle 30: tan is about 0.577. A move of 100 across and 50 down gives 50 <
        // 57.7, which is horizontal. No movement gives 0 < 0, which is false.
        double yDelta = Math.abs(upEvent.getY() - downEvent.getY());
        double xDelta = Math.abs(upEvent.getX() - downEvent.getX());
        return yDelta < Math.abs(tanValue * xDelta);
    }
    
    /**
     * 是否是垂直方向的滑动
     * 
     * @param downEvent
     *            按下的事件
     * @param upEvent
     *            弹起的事件，两个事件间的连线代表本次滑动的方向
     * @param angle
     *            滑动方向与垂直方向的夹角，不大于该角度也符合垂直滑动，取值范围 (0,90)
     */
    public static boolean isVerticalSwipe(MotionEvent downEvent, MotionEvent upEvent, int angle) {
    	if (downEvent == null || upEvent == null)
			return false;
		// The mirror of isHorizontalSwipe, computed in float: the horizontal drift must stay under
		// tan(angle) times the vertical distance.
		float xdiff = Math.abs(upEvent.getX() - downEvent.getX());
		float ydiff = Math.abs(upEvent.getY() - downEvent.getY());
		if (xdiff < Math.abs((float) Math.tan(Math.toRadians(angle)) * ydiff)) {
			return true;
		}
		return false;
    }
    
    /**
     * 判断触屏点是否在控件范围内
     * 
     * @param view
     * 			控件对象
     * @param event
     * 			触屏事件
     */
    public static boolean isInsideView(View view, MotionEvent event) {
        if (view == null || event == null) {
            return false;
        }
        
        int[] location = new int[2];
        // Both the view position and the touch use screen coordinates (getLocationOnScreen and
        // getRawX/Y), so nested layouts do not shift the result. Edges count as inside.
        view.getLocationOnScreen(location);
        int width = view.getWidth();
        int height = view.getHeight();
        int touchX = (int) event.getRawX();
        int touchY = (int) event.getRawY();
        
        if (touchX >= location[0] && touchX <= (location[0]+width) 
                && touchY >= location[1] && touchY <= (location[1]+height)) {
            return true;
        }
        return false;
    }
    
    /**
     * 判断触屏点是否在控件范围内,外边框扩大xMarginLimit,yMarginLimit
     * 
     * @param view
     * 			 控件对象
     * @param event
     * 			 触屏事件
     */
    public static boolean isInsideViewWithMargin(View view, MotionEvent event, int xMarginLimit, int yMarginLimit) {
        if (view == null || event == null) {
            return false;
        }
        
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The bounds grow by the margin on every side. A view at x 100 with width 50 and
        // xMarginLimit 10 accepts 90 to 160.
        location[0] = location[0] - xMarginLimit;
        location[1] = location[1] - yMarginLimit;
        int width = view.getWidth()+2*xMarginLimit;
        int height = view.getHeight()+2*yMarginLimit;
        int touchX = (int) event.getRawX();
        int touchY = (int) event.getRawY();
        
        if (touchX >= location[0] && touchX <= (location[0]+width) 
                && touchY >= location[1] && touchY <= (location[1]+height)) {
            return true;
        }
        return false;
    }
    
    /**
     * 判断触屏点是否在控件范围内,在左半部分
     * 
     * @param view
     * 			 控件对象
     * @param event
     * 			 触屏事件
     */
    public static boolean isInLeftHalf(View view, MotionEvent event) {
        if (!isInsideView(view, event)) {
            return false;
        }
        
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Width is halved with integer division, and a touch exactly on the midline counts as
        // right.
        int halfHorizontal = view.getWidth()/2+location[0];
        
        return event.getRawX() < halfHorizontal;
    }
    
    /**
     * 触控点是否在控件中心附近
     * @param view
     *          触发事件view
     */
    public static boolean isNearCenter(View view, MotionEvent event, int deltaX, int deltaY){
		// Uses getX/getY, which are relative to the view that received the event, unlike the raw
		// screen values above. Bounds are strict: width 200 with deltaX 20 accepts only 80 < x <
		// 120. There is no null check here.
		int x = (int)event.getX();
		int y = (int)event.getY();
		int minTouchX = (view.getWidth()/2)-deltaX;
		int maxTouchX = (view.getWidth()/2)+deltaX;
		int minTouchY = (view.getHeight()/2)-deltaY;
		int maxTouchY = (view.getHeight()/2)+deltaY;
    	if (x > minTouchX && x < maxTouchX 
    			&& y > minTouchY && y < maxTouchY) {
			return true;
		}
    	return false;
    }
}
