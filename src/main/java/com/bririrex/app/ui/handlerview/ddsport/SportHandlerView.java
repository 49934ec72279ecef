/*
 * Redraws on every invalidate. It draws the speed text at index and, for GPS data, the path from
 * the first point to the current one, with a dot at its end. Data comes in through setSrData or
 * setNormalData, or one point at a time through addPoint, and the update methods move index. Each
 * data setter resets index to -1, so nothing shows until an update call. While srData is set, it
 * takes precedence, and the points list is ignored for both speed and bounds.
 */
package com.bririrex.app.ui.handlerview.ddsport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.bririrex.app.sdk.bz.location.model.GpsPoint;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The sport overlay over a video: the speed at the current point and, when asked, the track
 * driven so far, fitted into the top-right corner. SportHandlerMgr moves it along with the video
 * (updateNormalIndex / updateSrIndex). SR data has no positions: only its speed is drawn.
 */
public class SportHandlerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<GpsPoint> points = new ArrayList<>();
    private SR_S_FEATURE_INFO srData;
    /**
     * -1 means there is no current point, and onDraw then draws nothing.
     */
    private int index = -1;
    private long videoDuration, createTime;
    private int sportType;
    private int rightLayout;
    private boolean fixation;
    private int fixedWidth, fixedHeight;
    private boolean showTrack = true;
    private boolean endMarker;

    public SportHandlerView(Context context) {
        super(context);
    }

    public void setSrData(SR_S_FEATURE_INFO data, long videoDuration) {
        // The points list is kept, but it is not drawn while srData is set.
        srData = data;
        this.videoDuration = videoDuration;
        resetTrack();
    }

    public void setNormalData(List<GpsPoint> data) {
        // The given list is copied, so later changes to the caller's list don't reach the view.
        points.clear();
        if (data != null) {
            points.addAll(data);
        }
        resetTrack();
    }

    /** A point read live (while a clip is cut) goes to the end of the track and is shown. */
    public void addPoint(GpsPoint point) {
        points.add(point);
        index = points.size() - 1;
        // postInvalidate lets this run off the UI thread, for example while a clip is being cut.
        postInvalidate();
    }

    public void setVideoDuration(long duration) {
        videoDuration = duration;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setSportType(int type) {
        sportType = type;
    }

    public void setNeedShowTrack(boolean show) {
        showTrack = show;
        postInvalidate();
    }

    public void updateSrIndex(int index) {
        if (srData != null) {
            // Clamped to the last sample, so an index past the end shows the final speed. Calls
            // made before setSrData are ignored.
            this.index = Math.min(index, srData.length - 1);
            postInvalidate();
        }
    }

    /** second is the play position counted in samples; sampleRate samples make one second. */
    public void updateNormalIndex(int second, int sampleRate) {
        // Only the upper bound is clamped. Example: 12 points and second 20 give index 11; an
        // empty list gives -1, so nothing is drawn.
        index = Math.min(second, points.size() - 1);
        postInvalidate();
    }

    /** Marks the track's end, shown once the video is near its end. */
    public void showEndMarker() {
        endMarker = true;
        postInvalidate();
    }

    /** Room (px) kept free at the right, for a navigation bar over the video. */
    public void setRightLayout(int px) {
        // Negative values count as 0.
        rightLayout = Math.max(0, px);
    }

    /** With fixation the view measures to the size given by setViewWidthAndHight. */
    public void setFixationView(boolean fixation) {
        this.fixation = fixation;
        // requestLayout runs onMeasure again; setViewWidthAndHight does not, so set the size
        // before turning fixation on.
        requestLayout();
    }

    public void setViewWidthAndHight(int width, int height) {
        fixedWidth = width;
        fixedHeight = height;
    }

    /** Back to the start of the track. */
    public void resetTrack() {
        index = -1;
        endMarker = false;
        postInvalidate();
    }

    public void clearCache() {
        endMarker = false;
    }

    public void resetData() {
        points.clear();
        srData = null;
        resetTrack();
    }

    public void release() {
        resetData();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sizes must be positive, or the normal measure is used even with fixation on.
        if (fixation && fixedWidth > 0 && fixedHeight > 0) {
            setMeasuredDimension(fixedWidth, fixedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bound follows the active data: srData's length when it is set, otherwise the number
        // of points.
        if (index < 0 || index >= (srData != null ? srData.length : points.size())) {
            return;
        }
        // rightLayout is left out of the width, so the track box stays clear of the bar on the
        // right.
        int width = getWidth() - rightLayout;
        // Text size scales with the view, for example 28 px for a 392 px high view. The same value
        // is also the margin for the speed text and the track box.
        float textSize = getHeight() / 14f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        float speed = srData != null ? srData.speed[index] : points.get(index).getSpeed();
        canvas.drawText(String.format(Locale.US, "%.0f km/h", speed), textSize, getHeight() - textSize, paint);
        if (showTrack && srData == null) {
            // The box is a quarter of the width and height, one text size in from the top and from
            // the right. Example: width 800 and height 400 give a text size of 28.57, left = 800 -
            // 200 - 28.57 = 571.4, and a box of 200 × 100.
            drawTrack(canvas, width - width / 4f - textSize, textSize, width / 4f, getHeight() / 4f);
        }
    }

    /** The points up to the current one, scaled into the box at (left, top). */
    private void drawTrack(Canvas canvas, float left, float top, float boxWidth, float boxHeight) {
        float minLat = Float.MAX_VALUE, maxLat = -Float.MAX_VALUE, minLng = Float.MAX_VALUE, maxLng = -Float.MAX_VALUE;
        // Bounds span every point, not just those drawn, so the scale stays fixed as the track
        // grows. A point at exactly 0,0 counts as having no fix.
        for (GpsPoint p : points) {
            if (p.latitude != 0 || p.longitude != 0) {
                minLat = Math.min(minLat, p.latitude);
                maxLat = Math.max(maxLat, p.latitude);
                minLng = Math.min(minLng, p.longitude);
                maxLng = Math.max(maxLng, p.longitude);
            }
        }
        // No point with a fix leaves min above max, and then no track is drawn.
        if (minLat > maxLat) {
            return;
        }
        // One scale for both axes keeps the track's shape, and the 1e-6 floor avoids dividing by
        // zero when all points share a latitude or longitude. Example: a 200 × 100 box with spans
        // of 0.02 in longitude and 0.01 in latitude gives min(10000, 10000) = 10000 px per degree.
        float scale = Math.min(boxWidth / Math.max(maxLng - minLng, 1e-6f), boxHeight / Math.max(maxLat - minLat, 1e-6f));
        Path path = new Path();
        float x = 0, y = 0;
        for (int i = 0; i <= index; i++) {
            GpsPoint p = points.get(i);
            if (p.latitude == 0 && p.longitude == 0) {
                continue;
            }
            x = left + (p.longitude - minLng) * scale;
            // Latitude is flipped because screen y grows downwards.
            y = top + (maxLat - p.latitude) * scale;
            if (path.isEmpty()) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.parseColor("#2CD3B5"));
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(endMarker ? Color.parseColor("#F46859") : Color.WHITE);
        // x and y hold the last point drawn, so the dot marks the current position; endMarker
        // changes its colour.
        canvas.drawCircle(x, y, 6, paint);
    }
}
