/*
 * Draws A to Z plus a trailing '#' across the view's width and maps touches to a letter. The touch
 * listener turns the x position into a character, stores its Character.getNumericValue in
 * selectedCharCode, reports the character to the listener on move and release, and forces a
 * redraw. onDraw then enlarges the letter whose numeric value matches and colours it blue.
 * DeviceManager.currentActivity must be set before construction.
 */
package com.zenrira.MMI.ContactShare.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CharacterSelectionBar extends View {
	private OnCharacterSectionListener listener;
	int CHAR_LEFT_DADDING = 5;
	int CHAR_RIGHT_DADDING = 5;
	/**
	 * Letters A to Z give 10 to 35, columns past Z give -1 and highlight the '#', and 0 highlights
	 * nothing.
	 */
	int selectedCharCode = 0;
	
	public CharacterSelectionBar(Context context) {
		super(context);
		this.isInEditMode();
		initLayout();
	}

	public CharacterSelectionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.isInEditMode();
		initLayout();
	}

	public CharacterSelectionBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.isInEditMode();
		initLayout();
	}
	
	private void initLayout() {
		TextView view = new TextView(DeviceManager.currentActivity);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// Returning false leaves key events to the default handling.
		setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});
	
		OnTouchListener tListener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int charCode;
				int i;
				final int action = event.getAction();
				final int E = (int)event.getX();
			
				float wD = v.getWidth();
		        // With width 270, each column is 10 px; a touch at x=25 steps twice from 'A' to
		        // 'C', whose numeric value 12 matches i=2 in onDraw.
		        int eachWidth = (int)(wD / 27f);

		        // Step from 'A' once per character column left of the touch point
		        for(charCode = 'A', i = 0; i < (E / eachWidth); i++, charCode+=1);
		        
		        selectedCharCode = Character.getNumericValue((char)charCode);
				switch (action) {
				case MotionEvent.ACTION_MOVE:
					if (listener != null)
						listener.characterSelected((char)charCode);
					break;
				case MotionEvent.ACTION_UP:
					if (listener != null) {
						// Clearing to 0 removes the highlight once the finger lifts.
						selectedCharCode = 0;
						listener.characterSelected((char)charCode);
					}
					break;
				default:
					break;
				}
				v.postInvalidate();
				return true;
			}
		};
		this.setOnTouchListener(tListener);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int maxX = this.getWidth() - CHAR_RIGHT_DADDING - CHAR_LEFT_DADDING;
		int maxY = this.getHeight();
		

		Paint p;
		char c;
		int i;

		p = new Paint();

		// Calculate gap between two chars
		double gap = maxX/(26 + 0.4);
		int cgap = (int)gap;

		// Start drawing chars...
		for(c='A', i=0; i < 26; i++, c+=1) {
			p.setStyle(Paint.Style.FILL);
			p.setAntiAlias(true);
			if(selectedCharCode == i+10) {
				p.setColor(Color.BLUE);
				
				p.setTextSize(cgap + 16);
				// The enlarged letter is pulled left by 0.3 of a gap; all glyphs share a baseline
				// at two-thirds of the height.
				canvas.drawText(String.valueOf(c), CHAR_LEFT_DADDING+(float)(i*cgap - 0.3*gap), maxY / 3 * 2, p);
			} else {
				p.setColor(Color.BLACK);
				
				p.setTextSize(cgap);
				canvas.drawText(String.valueOf(c), CHAR_LEFT_DADDING+(i*cgap),  maxY / 3 * 2, p);
			}
		}

		// Draw '#' at the end
		if(selectedCharCode == -1) {
			p.setColor(Color.BLUE);
			
			p.setTextSize(cgap + 16);
			canvas.drawText(String.valueOf('#'), CHAR_LEFT_DADDING+(float)(i*cgap - 0.3*gap), maxY / 3 * 2, p);
		} else {
			p.setColor(Color.BLACK);
			
			p.setTextSize(cgap);
			canvas.drawText(String.valueOf('#'), CHAR_LEFT_DADDING+(i*cgap),  maxY / 3 * 2, p);
		}
	}

	/**
	 * Only one listener is kept; passing null stops the callbacks.
	 */
	public void setOnCharacterSectionListener(OnCharacterSectionListener l) {
		listener = l;
	}

	public interface OnCharacterSectionListener {
		void characterSelected(char character);
	}
}
