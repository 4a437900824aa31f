/*
 * Builds an overlay that shows a large, white, indeterminate spinner centred on a tinted
 * background. The two-argument constructor is the one Android uses when inflating from layout XML,
 * and it delegates to the three-argument one with half-transparent black. The three-argument
 * constructor accepts any colour string that Color.parseColor understands.
 */
package com.alrero.s3eactivity_extention;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class LLOverlayLoadingView extends FrameLayout{
	ProgressBar loadingSpinner;
	
	public LLOverlayLoadingView(Context context, AttributeSet attrs) {
		this(context, "#80000000", attrs);
	}
	public LLOverlayLoadingView(Context context, String bgColor, AttributeSet attrs) {
		super(context,attrs);

	    // Color.parseColor throws IllegalArgumentException for an unrecognised string, so a bad
	    // bgColor fails construction.
	    this.setBackgroundColor(Color.parseColor(bgColor));
	    // A clickable view consumes the touches it receives, so the views underneath the overlay
	    // do not get them.
	    this.setClickable(true);
	    
	    LayoutTransition transition = new LayoutTransition();
	    // Children removed from the overlay vanish at once, while added children still animate.
	    transition.disableTransitionType(LayoutTransition.DISAPPEARING);
	    this.setLayoutTransition(transition);
	    
	    loadingSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);

	    // Centre gravity inside this FrameLayout places the wrap-content spinner in the middle.
	    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
	    loadingSpinner.setLayoutParams(lp);
	    // SRC_IN tints the spinner drawable white.
	    loadingSpinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN); 
	    this.addView(loadingSpinner);
	}
}
