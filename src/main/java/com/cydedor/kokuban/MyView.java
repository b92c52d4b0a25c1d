/*
 * Acts as a chalkboard-style drawing surface: finger strokes are drawn as smoothed quadratic paths
 * into an offscreen bitmap, which onDraw copies to the screen. onSizeChanged creates that bitmap
 * and canvas and records the size, so it must run before touches or setmBitmap. Each touch-down
 * saves a copy of the bitmap into an undo list that setBackDraw pops. Each move also animates the
 * next view from a ring of sparkle image views, so setPowder must fill that ring before the first
 * move event.
 */
package com.cydedor.kokuban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Random;

public class MyView extends View {
	private Path mPath;  
    private Paint   mPaint;  
    
    private int color = Color.WHITE;
    private int strokeWidth = 10;
    private int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
    private int cnt = 0;
    private ArrayList<Bitmap> mBitmapList = new ArrayList<Bitmap>();
    /**
     * Fill colour for both the view background and the offscreen bitmap; clear and setmBitmap
     * repaint with it.
     */
    private final int backColor = Color.parseColor("#ff015000");
    private int imgCnt = 0;
    /**
     * Size of the sparkle pool; imgCnt cycles 0 to maxCnt-1, so the 31st move reuses view 0.
     */
    private int maxCnt = 30;
    /**
     * With 0, the undo list holds at most one copy: size 1 > 0 drops the old copy before the new
     * one is added.
     */
    private int maxBitmap = 0;
    
    private ImageView imageView[];
    
    private Context mContext;
    private MaskFilter  mBlur;  
    private Bitmap      mBitmap;  
    private Canvas      mCanvas;  
    private float       mX, mY;  
    private int disp_h;
    private int disp_w;
    
    private static final float TOUCH_TOLERANCE = 4;  

    public MyView(Context context) {
    	super(context);
        setBackgroundColor(backColor);
    	setFocusable(true);
    	this.mContext = context;
    	initPaint();
    	
    }
    
    public MyView(Context context, AttributeSet attrs){
    	super(context, attrs);
        setBackgroundColor(backColor);
    	setFocusable(true);
    	this.mContext = context;
    	initPaint();
    	
    }
    
    private void initPaint(){
    	mPath = new Path();  
        mPaint = new Paint();  
        mPaint.setAntiAlias(true);  
        mPaint.setDither(true);  
        mPaint.setStyle(Paint.Style.STROKE);  
        mPaint.setStrokeJoin(Paint.Join.ROUND);  
        mPaint.setStrokeCap(Paint.Cap.ROUND);  
        mPaint.setColor(color);
        mPaint.setStrokeWidth(strokeWidth);
    }
    

    /**
     * Creates maxCnt invisible image views and adds them to the given layout; showPowder indexes
     * this array, so it must be filled first.
     */
    protected void setPowder(LinearLayout layout)
    {
    	imageView = new ImageView[maxCnt];
   		for (int i=0; i < maxCnt; i++) {

    		imageView[i] = new ImageView(mContext);
    		imageView[i].setImageResource(R.drawable.powder);
			imageView[i].setScaleType(ImageView.ScaleType.CENTER);
    		imageView[i].setVisibility(View.INVISIBLE);
	    	layout.addView(imageView[i]);
    	}
    }
    
    @Override  
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {  
        // A new bitmap filled with the background replaces the old one on every size change, so
        // the drawing is lost, while saved undo copies keep the old size.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);  
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(backColor);
        setDisp_w(w);
        setDisp_h(h);
    }  
    
    @Override  
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);
        canvas.drawBitmap(mBitmap, 0, 0, null);  
    }
    
    /**
     * タッチした時の処理です
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	float x = event.getX();  
        float y = event.getY();  
        switch (event.getAction()) {  
        case MotionEvent.ACTION_DOWN:  
        	// 待避画像が上限を超えたら古いものを破棄
        	if( mBitmapList.size() > maxBitmap ){
        		Bitmap bitmap= mBitmapList.get(0);
        		mBitmapList.remove(0);
        		bitmap = null;
        	}
    		// The copy is taken before the stroke starts, so setBackDraw restores the image as it
    		// was before this stroke.
    		Bitmap bitmap= mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        	mBitmapList.add(bitmap);
        	bitmap = null;
        	
        	mPath = null;
        	// A fresh path per stroke is also needed because setBackDraw sets mPath to null.
        	mPath = new Path();
            mX = x;  
            mY = y;  
            mPath.moveTo(x, y);  
            break;  
        case MotionEvent.ACTION_MOVE:   
        	float dx = Math.abs(x - mX);  
            float dy = Math.abs(y - mY);  
            showPowder(x, y);
            // Uses the previous point as control and the midpoint as end, e.g. last (10,10) and
            // new (20,30) give control (10,10), end (15,20), which rounds corners between samples.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);  
            // The whole path so far is drawn into the bitmap on each move, not only the new
            // segment.
            mCanvas.drawPath(mPath, mPaint);
            mX = x;  
            mY = y;  
            break;  
        case MotionEvent.ACTION_UP:   
            mPath.lineTo(event.getX(), event.getY());  
            mCanvas.drawPath(mPath, mPaint);  
            // kill this so we don't double draw  
            mPath.reset();  
            break;  
        }  
          
        // Every action ends here, so onDraw copies the updated bitmap to the screen.
        invalidate();  
        return true;
    }
    
    
    /**
     * Paints over the bitmap with the background and drops every undo copy, so undo cannot bring
     * the drawing back.
     */
    public void clear(){

    	mCanvas.drawColor(backColor);
    	mBitmapList.clear();
    	invalidate();
    }
    
    
    public void setColor(int color){
    	this.color = color;
    	// Alpha is forced opaque before the new colour is set; the color field also tints the
    	// sparkles.
    	mPaint.setAlpha(0xff);
    	mPaint.setColor(color);
    }
    
    public int getColor(){
    	return this.color;
    }
    
    public int getStrokeWidth(){
    	return this.strokeWidth;
    }
    
    
    public void setStrokeWidth(int width){
    	this.strokeWidth = width;
    	mPaint.setStrokeWidth(width);
    }
    
    public Bitmap getmBitmap() {
		return mBitmap;
	}

	/**
	 * Replaces the drawing with a fresh background-filled bitmap of the recorded view size and
	 * centres the given image on it. For example, a 200x100 image on a 480x800 view is drawn at
	 * (140,350). A larger image gets negative offsets and is cropped on both sides. The size must
	 * be nonzero, so onSizeChanged must have run.
	 */
	public void setmBitmap(Bitmap _bitmap) {
		// 現状のBitmapを破棄
		if( mBitmap != null ) mBitmap.recycle();

		mBitmap = Bitmap.createBitmap(getDisp_w(), getDisp_h(), Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(backColor);

		mCanvas.drawBitmap(_bitmap, (getDisp_w() - _bitmap.getWidth())/2, (getDisp_h() - _bitmap.getHeight())/2, null);
		
		// New Paint keeps the color and width through their fields.
		initPaint();
		invalidate();
	}

	public void setDisp_h(int disp_h) {
		this.disp_h = disp_h;
	}

	public int getDisp_h() {
		return disp_h;
	}

	public void setDisp_w(int disp_w) {
		this.disp_w = disp_w;
	}

	public int getDisp_w() {
		return disp_w;
	}
    
	
	
	/**
	 * 先端が光っている処理
	 */
    public void showPowder(float x, float y)
    {
    	// Takes the next pooled view and tints it with the pen colour. LightingColorFilter
    	// multiplies by the colour and adds nothing, so a white image takes on that colour. The
    	// view then fades and shrinks over 2 s while dropping a random 0 to 399 px over 1 s.
    	int _currentX = (int)x;
    	int _currentY = (int)y;
        Random rnd = new Random();
        int _diffY = rnd.nextInt( 400 );

        // アニメーションを定義します。
        AlphaAnimation alpha = new AlphaAnimation( 1, 0 );
        alpha.setDuration( 2000 );
        
        RotateAnimation rotate = new RotateAnimation( 0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,RotateAnimation.RELATIVE_TO_SELF, 0.5f );
        rotate.setDuration( 1000 );

        TranslateAnimation translate = new TranslateAnimation( 0, 0 , 0, _diffY );
        translate.setDuration( 1000 );
        
        ScaleAnimation scale   = new ScaleAnimation( 1, 0, 1, 0 );
        scale.setInterpolator( new LinearInterpolator() );
        scale.setDuration( 2000 );
        scale.setRepeatCount( 0 );
        
        // アルファ、スケール、トランスレートを1つに登録して動かす
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(alpha);
        set.addAnimation(scale);
        set.addAnimation(translate);

        // Keeps the end state, faded and scaled to zero, so the view stays hidden until it is
        // reused.
        set.setFillAfter(true);
        
        
        // 色の変化
        LightingColorFilter _cf = new LightingColorFilter(this.color, 0x000000);
        imageView[imgCnt].setColorFilter(_cf);
        // 位置とサイズを変更
        imageView[imgCnt].layout(_currentX - (11),  _currentY - (11), _currentX + (11), _currentY + (11) );
        imageView[imgCnt].setVisibility( View.VISIBLE );
        imageView[imgCnt].startAnimation(set);

        imgCnt++;
        if( imgCnt >= maxCnt ) imgCnt = 0;
        
    }
    
    
    
    /**
     * Makes the newest undo copy the live bitmap and points the canvas at it. It is removed from
     * the list so the next undo reaches the copy before it. When the list is empty, nothing
     * happens.
     */
    public void setBackDraw(){
    	if( mBitmapList.size() > 0 ){
    		mBitmap = null;
   			mBitmap = mBitmapList.get(mBitmapList.size()-1);
   			mCanvas = null;
   			mCanvas = new Canvas(mBitmap);
   			mPath = null;

    		Bitmap bitmap = mBitmapList.get(mBitmapList.size()-1);
    		mBitmapList.remove(mBitmapList.size()-1);
    		bitmap = null;
    		
    		invalidate();
    	}
    }
    

    /**
     * Straight-line distance, e.g. (0,0) to (3,4) gives 5.
     */
    public double distanceBetween(Point a, Point b) {
        return Math.sqrt(Math.pow(b.x - a.x, 2) + Math.pow(b.y - a.y, 2));
    }
    
    public double angleBetween(Point centerPt, Point targetPt){
        // The x difference is passed first, so the angle is measured from the +y axis: a target
        // directly to the right gives π/2, one directly below in screen coordinates gives 0.
        double theta = Math.atan2(targetPt.x - centerPt.x, targetPt.y - centerPt.y);
        return theta;
    }
    
}
