/*
 * Draws a circular gauge: a thin outer arc, a thick gray track, a progress arc covering
 * progress/maxProgress of the track, a centred health label with a caption below, and two dots at
 * the track ends. onDraw reads the size, derives indicatorOffset, then draws the background and
 * then the state, using one shared Paint that each step resets. setProgress clamps and repaints.
 * setSdcardBad only stores a flag that swaps the label and colours on the next draw.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.cam.selvonia_app.R;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.DimenUtils;

public class ArcProgressView extends View  {
    private String tag = "ArcProgressView";

	private Paint paint;	
	private Context context;
	private Resources resources;	
	private int viewWidth;//画布的宽
	private int viewHeight;//画布的高
	
	private int backColor = Color.parseColor("#dfe3e7");	
	private int trackColor = Color.parseColor("#dfe3e7");
	private int accentColor = Color.parseColor("#23dcb5");
	/**
	 * Static, so shared by every instance; each construction overwrites the entries with colour
	 * resources. Indices 0-1 are the bad-card pair and 2-3 the normal pair.
	 */
	private static final int[] gradientColors = {
		Color.parseColor("#f5a649"),	
		Color.parseColor("#F46859"),	
		Color.parseColor("#2cd3b5"),
		Color.parseColor("#56e5a0")
		};
	
	/**
	 * Also static and overwritten from string resources. Index 0 is used from progress 80, 1 from
	 * 60 to 79, 2 below 60, and 3 whenever the card is bad.
	 */
	private static final String[] healthLabels = {"优","良好","一般","差"};
	/**
	 * These sizes are in dp until initAttributes converts them to pixels in place.
	 */
	private int outerStrokeWidth = 1;
	private int arcStrokeWidth = 12;
	private int arcMargin = 6;
	private int scoreTextSize = 40;
	private int stateTextSize = 13;
	private int stateTextOffset = 30;
	private int stateTextColor = Color.parseColor("#98969e");
	
	private int maxProgress = 100;
	private int progress = 0;
	
	/**
	 * Distance from the centre to the end dots, recomputed in each onDraw.
	 */
	private int indicatorOffset = 0;
	private boolean sdcardBad = false;
	
	
	public ArcProgressView(Context context) {
		super(context);
		this.context = context;
		initAttributes();
	}

	public ArcProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);	
		this.context = context;
		initAttributes();
	}

	public ArcProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initAttributes();
	}
	
	private void initAttributes() {
		resources = context.getResources();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);    
		paint.setAntiAlias(true);
		healthLabels[0] = resources.getString(R.string.tfcard_storage_helthy_state_excellent);
		healthLabels[1] = resources.getString(R.string.tfcard_storage_helthy_state_fine);
		healthLabels[2] = resources.getString(R.string.tfcard_storage_helthy_state_normal);
		healthLabels[3] = resources.getString(R.string.tfcard_storage_helthy_state_bad);
		
		gradientColors[0] = resources.getColor(R.color.sdcard_arcProgressview_orange_one);
		gradientColors[1] = resources.getColor(R.color.sdcard_arcProgressview_orange_two);
		gradientColors[2] = resources.getColor(R.color.sdcard_arcProgressview_blue_one);
		gradientColors[3] = resources.getColor(R.color.sdcard_arcProgressview_blue_two);
		
		backColor = resources.getColor(R.color.sdcard_arcProgressview_gray_back);
		trackColor = resources.getColor(R.color.sdcard_arcProgressview_gray_back);
		stateTextColor = resources.getColor(R.color.sdcard_arcProgressview_healthstate_color);

		outerStrokeWidth = DimenUtils.dip2px(context, outerStrokeWidth);
		arcStrokeWidth = DimenUtils.dip2px(context, arcStrokeWidth);
		arcMargin = DimenUtils.dip2px(context, arcMargin);
		scoreTextSize = DimenUtils.dip2px(context, scoreTextSize);
		stateTextSize = DimenUtils.dip2px(context, stateTextSize);
		stateTextOffset = DimenUtils.dip2px(context, stateTextOffset);
	}
	
	private void drawBackgroundArcs(Canvas canvas) {
		
		/**draw a 280-degree background arc**/
		paint.reset();
		paint.setColor(backColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(outerStrokeWidth);
		paint.setAntiAlias(true);
		// Angles start at 3 o'clock and run clockwise, so 130° plus 280° ends at 410°, that is
		// 50°, leaving an 80° gap centred on the bottom.
		RectF backRectF = new RectF(outerStrokeWidth,outerStrokeWidth, viewWidth - outerStrokeWidth  , viewHeight - outerStrokeWidth );
		canvas.drawArc(backRectF, 130, 280, false, paint);
		
		/**draw a 300-degree gray arc**/	
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(trackColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(arcStrokeWidth);
		// The track is bounded by a square of the view's width on both axes. 120° plus 300° ends
		// at 60°, leaving a 60° gap at the bottom; the progress arc uses the same start.
		RectF trackRect = new RectF(arcMargin + arcStrokeWidth, arcMargin + arcStrokeWidth, viewWidth - arcMargin - arcStrokeWidth, viewWidth - arcMargin - arcStrokeWidth);
		canvas.drawArc(trackRect, 120, 300, false, paint);	
	}
	
	private void drawLeftDot(Canvas canvas,int color) {
		// A point at 120° and radius R sits at (cx - R/2, cy + R·cos30°), since sin120° = cos30°,
		// so this dot sits at the track's start direction, raised by half a stroke. With a 300 px
		// square view, outer 3, margin 18 and stroke 36, indicatorOffset is 111, giving x = 95 and
		// y = 246 - 18 = 228.
		int x = viewWidth/2 - indicatorOffset/2;
		int y = (int)(viewHeight/2 + indicatorOffset*Math.cos(Math.toRadians(30)))  - arcStrokeWidth/2;	
		int radius = arcStrokeWidth/2;
		
		paint.reset();
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);   
		canvas.drawCircle(x, y, radius, paint);	
	}
	private void drawRightDot(Canvas canvas, int color) {
		// Mirror of the left dot at 60°, the track's end direction.
		int x = viewWidth/2 + indicatorOffset/2;
		int y = (int)(viewHeight/2 + indicatorOffset*Math.cos(Math.toRadians(30)))  - arcStrokeWidth/2;	
		int radius = arcStrokeWidth/2;
		
		paint.reset();
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);  
		canvas.drawCircle(x, y, radius, paint);	
	}
	private void drawProgressState(Canvas canvas) {
		VLog.d(tag, "drawProgressState: progress:" + progress);
		/**draw health state text**/
		String stateText = null;
		int scoreTextColor = gradientColors[0];

		stateText = healthLabels[0];
		// These branches cover every int, so the initial label and colour are always replaced, and
		// all three use gradientColors[3].
		if(progress < 60){
			stateText = healthLabels[2];
			scoreTextColor = gradientColors[3];
		}else if(60 <= progress &&  progress < 80 ) {
			stateText = healthLabels[1];
			scoreTextColor = gradientColors[3];
		}else if(progress >= 80){
			stateText = healthLabels[0];
			scoreTextColor = gradientColors[3];
		}
		
		// A bad card overrides the score-based label and colour whatever the progress.
		if(sdcardBad){
			stateText = healthLabels[3];
			scoreTextColor = gradientColors[1];
		}
			
		paint.reset();
		paint.setColor(scoreTextColor);
		paint.setStyle(Paint.Style.FILL);

		paint.setTextSize(scoreTextSize);   
        //获取文字的宽高  
        Rect r = new Rect();  
        paint.getTextBounds(stateText, 0, stateText.length(), r);  
        int bWidth   = r.right - r.left;  
        int bHeight = r.bottom - r.top;  
  
        Paint.FontMetrics fm = paint.getFontMetrics();  
        float fontHeight = fm.bottom - fm.top;  
        float textOffsetX = -(bWidth/2);  
        // Shifts the baseline from the centre using the text bounds and font metrics so the label
        // sits around the centre line.
        float textOffsetY =  bHeight/2 - (fm.bottom - (fontHeight - bHeight)/2.0f);  
        canvas.drawText(stateText, this.viewWidth/2 + textOffsetX, this.viewHeight/2 + textOffsetY, paint);  
		
		drawLeftDot(canvas, (sdcardBad)?gradientColors[0]:gradientColors[2]);
		// The right dot stays track-coloured until progress reaches 95, so it lights only when the
		// sweep nears the track's end.
		drawRightDot(canvas, (progress < 95)?(trackColor):((sdcardBad)?gradientColors[1]:gradientColors[3]));
		
		String currText = resources.getString(R.string.tfcard_storage_helthy_state);
		
		paint.reset();
		paint.setColor(stateTextColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(stateTextSize);
		paint.setAntiAlias(true);
		
		Rect r1 = new Rect();  
        paint.getTextBounds(currText, 0, currText.length(), r1);  
        int textWidth = r1.right - r1.left;  
        int textHeight = r1.bottom - r1.top;  
  
        Paint.FontMetrics fm1 = paint.getFontMetrics();  
        float fontHeight1 = fm1.bottom - fm1.top;  
        float textOffsetX1 = -(textWidth/2);  
        float textOffsetY1 =  textHeight/2 - (fm1.bottom - (fontHeight1 - textHeight)/2.0f);  
        // Same centring as the label, moved stateTextOffset pixels down.
        canvas.drawText(currText, this.viewWidth/2 + textOffsetX1, this.viewHeight/2  + stateTextOffset + textOffsetY1, paint);  
		
		paint.reset();
		// Float division: progress 50 of 100 gives 0.5, so the sweep is (int)(0.5*300) = 150°.
		float section = (float) progress / maxProgress;
		
		
		LinearGradient gradient = null;
		
		int []sweepColors = new int[2];
		
		if(sdcardBad){
			System.arraycopy(gradientColors, 0, sweepColors, 0, 2);
		}else{
			System.arraycopy(gradientColors, 2, sweepColors, 0, 2);
		}
		
		// The gradient ends at the fraction of the width given by section, and MIRROR repeats it
		// past that point.
		gradient = new LinearGradient(3.0f,3.0f,(this.viewWidth - 3)*section,this.viewHeight - 3,sweepColors,null,Shader.TileMode.MIRROR);;	
	
        paint.setShader(gradient);		
        paint.setStyle(Paint.Style.STROKE); 
        paint.setStrokeWidth(arcStrokeWidth);  
        VLog.d(tag, "section:" + section);
		canvas.drawArc(new RectF(arcMargin + arcStrokeWidth, arcMargin + arcStrokeWidth, viewWidth - arcMargin - arcStrokeWidth, viewWidth - arcMargin - arcStrokeWidth), 120, (int)(section*300), false, paint);	
	}
	
	@Override  
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);
        viewWidth = getWidth(); 
		viewHeight = getHeight();
		// Must be computed before the draw calls, which read viewWidth, viewHeight and
		// indicatorOffset.
		indicatorOffset = viewWidth/2 - outerStrokeWidth - arcMargin - arcStrokeWidth/2;
        drawBackgroundArcs(canvas);
        drawProgressState(canvas);
    }

	public void setProgress(int progress) {
        VLog.d(tag, "progress:" + progress);
        // Only the upper bound is clamped, so values below zero are kept. postInvalidate allows
        // calls from a non-UI thread.
        this.progress = progress>maxProgress?maxProgress:progress;
        postInvalidate();
	}
	
	public void setSdcardBad(boolean sdcardBad){
		// Does not invalidate, so the change appears on the next draw, such as the one setProgress
		// triggers.
		this.sdcardBad = sdcardBad;
	}
}
