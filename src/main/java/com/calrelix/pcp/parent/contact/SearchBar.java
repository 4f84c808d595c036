/*
 * Draws the section letters as a vertical strip and uses touches on it to jump the attached
 * ListView. onMeasure splits the height into one equal band per letter. A down or move touch maps
 * its y to a band, shows that letter in a centred popup and scrolls the list to the adapter's
 * first row for it; up or cancel hides the popup. The list scrolls only after setListView has been
 * called.
 */
package com.calrelix.pcp.parent.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calrelix.pcp.parent.R;

public class SearchBar extends View{
    
	LinearLayout mPromptLinearLayout;

	private TextView mPromptText;

	private Drawable mIndicatorDrawable;

	private PopupWindow mPopupWindow;
	
	private SectionIndexer mIndexer = null;
	
	private ListView mList;
	
	private String[] section;
	
	private int sectionLength;
	
	private Paint textPaint ;
	
	/**
	 * bar的高度
	 * */
	private int height;
	
	/**
	 * bar 的宽度
	 * */
	private int width;
	
	/**
	 * 每个字符的高度
	 * */
	private int indexHeight;
	
	/**
	 * 当前所在的字符索引
	 * */
	private int curSetion = 0 ;
	
	
	public SearchBar(Context context) {
		this(context,null);
	}
	
	public SearchBar(Context context,AttributeSet attr){
		this(context,attr,0);
	}

	public SearchBar(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, 0);
		
		// In the layout editor nothing is loaded, so section stays null there.
		if(!isInEditMode()){
			section = getResources().getStringArray(R.array.sections);
			sectionLength = section.length;
			textPaint = new Paint();
			textPaint.setColor(Color.BLACK);
			textPaint.setTextSize(24);


			mIndicatorDrawable = getResources().getDrawable(R.drawable.ic_launcher);

			mPromptLinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.popup_text, null);
			mPromptText = (TextView) mPromptLinearLayout.findViewById(R.id.popTextView);
		}

	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		for(int index = 0 ; index < section.length ; index ++){
			textPaint.setColor(Color.BLACK);
			textPaint.setTypeface(Typeface.DEFAULT);
			// Each letter's baseline sits at the bottom of its band, so with 40 px bands the third
			// letter is drawn at y 120. The x coordinate is the middle of the bar.
			canvas.drawText(section[index], width / 2, (index + 1) * indexHeight, textPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	    height = getMeasuredHeight();
	    width = getMeasuredWidth();
	    // The sizes just measured. Each letter gets an equal band, e.g. 400 px with 10 sections
	    // gives 40 px.
	    indexHeight = height / section.length;
	}
	
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchHandle(event);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			disMissPopupWindows();
			break;
		case MotionEvent.ACTION_MOVE:
			touchHandle(event);
			break;

		default:
			break;
		}
		
		invalidate();

		return true;
	}
	
	/**
	 * The list scrolls only when setListView found a SectionIndexer adapter; otherwise only the
	 * popup shows.
	 */
	private void touchHandle(MotionEvent event){
		float y = event.getY();
		curSetion = getIndexFromLetterTable(y);
		
		setPromptText(curSetion);
		showPopupWindows();
		
		if (mIndexer != null) {
			int item = mIndexer.getPositionForSection(curSetion);
			mList.setSelectionFromTop(item, 0);
		}
	}
	
	/**
	 * Returns i when y lies strictly inside band i, counting from 1. Anything else gives 0: the
	 * first band, exact band edges and points below the last band. With 40 px bands, y 95 gives 2
	 * and y 80 gives 0.
	 */
	private int getIndexFromLetterTable(float yPosition) {
		for (int i = 1; i < sectionLength; i++) {
			if (yPosition > (i * indexHeight) && yPosition < ((i + 1) * indexHeight)) {
				return i;
			}
		}
		return 0;
	}
	
	
	/**
	 * Only an adapter that implements SectionIndexer is kept, together with its list; otherwise
	 * the bar stays unattached.
	 */
	public void setListView(ListView list) {
		Adapter adapter = list.getAdapter();
		if (adapter instanceof SectionIndexer) {
			mIndexer = (SectionIndexer) adapter;
			this.mList = list;
		}
	}
	
	
	private void setPromptText(int section) {
		mPromptText.setText(this.section[section]);
	}

	
	/**
	 * Created on the first touch and reused afterwards, at a fixed 100 by 100 size with a
	 * transparent background.
	 */
	private void createPopupWindows() {
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow();
			mPopupWindow.setContentView(mPromptLinearLayout);
			mPopupWindow.setHeight(100);
			mPopupWindow.setWidth(100);
			
			ColorDrawable d = new ColorDrawable(Color.TRANSPARENT);
			mPopupWindow.setBackgroundDrawable(d);
		}
	}

	private void showPopupWindows() {
		createPopupWindows();
		// Gravity.CENTER places the popup in the middle of the window.
		mPopupWindow.showAtLocation(this, Gravity.CENTER, -1, -1);
	}

	private void disMissPopupWindows() {
		mPopupWindow.dismiss();
	}
}
