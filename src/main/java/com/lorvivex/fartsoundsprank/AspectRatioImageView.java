/*
 * Sizes an image view so its content keeps the drawable's proportions, optionally within a
 * fraction of a chosen ancestor's size. The constructor reads four layout attributes once into
 * final fields. onMeasure subtracts padding from the incoming specs, shrinks that space to the
 * ancestor limit when one applies, and passes the scaled size to ImageView as exact specs. Without
 * a drawable, without an adjust flag, or without a positive intrinsic size on a needed side,
 * ImageView measures with the original specs.
 */
package com.lorvivex.fartsoundsprank;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	// Properties
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	/**
	 * Fractions of the ancestor's width and height the image may use; a parentId of -1, or both
	 * ratios at 1.0, skips the ancestor lookup entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;

public AspectRatioImageView(final Context context, final AttributeSet attrs)
{
	this(context, attrs, 0);
	
} // end AspectRatioImageView constructor

public AspectRatioImageView(final Context context, final AttributeSet attrs,
							final int defStyle)
{
	super(context, attrs, defStyle);
	
	final TypedArray a = context.obtainStyledAttributes(attrs,
							R.styleable.AspectRatioImageView, defStyle, 0);
	
	// The adjust attribute is a bit mask: 1 enables width-driven sizing, 2 height-driven, 3 both;
	// the default 0 leaves measurement to ImageView.
	this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
	this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
	this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);

	this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
	this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
	
	a.recycle();
	
} // end AspectRatioImageView constructor

@Override
protected void onMeasure(final int widthMeasureSpec,
						final int heightMeasureSpec)
{
	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // Work out the layout padding
    final int leftRightPadding = getPaddingLeft() + getPaddingRight();
    final int topBottomPadding = getPaddingTop() + getPaddingBottom();
    
    // Determine how much space the current view has to draw the image
	double imageSpaceWidth = MeasureSpec.getSize(widthMeasureSpec) -
										leftRightPadding;
	double imageSpaceHeight = MeasureSpec.getSize(heightMeasureSpec) -
										topBottomPadding;
	
	// Adjust width and height based on host parent layout rules (if any)
	if (this.parentId != -1 &&
		(this.widthRatio != 1.0d || this.heightRatio != 1.0d))
	{
		// Locate the parent, if specified, using the parentId
		View hostParent = getParent() instanceof View ? (View)getParent() : null;
		
		// Walks upward until an ancestor with the requested id is found or a parent is not a View,
		// in which case hostParent ends null and no cap applies.
		while (hostParent != null && hostParent.getId() != this.parentId)
		{
			hostParent = hostParent.getParent() instanceof View ? (View)hostParent.getParent() : null;
			
		} // end while
		
		// Get parent's height and width
		if (hostParent != null)
		{
			final ViewGroup.LayoutParams params =
							hostParent.getLayoutParams();
			
			if (params != null)
			{
				// MATCH_PARENT and WRAP_CONTENT are negative layout sizes, so the ancestor's last
				// measured size is used instead.
				final double parentWidth =
					params.width > 0 ? params.width :
									hostParent.getMeasuredWidth();

				final double parentHeight =
					params.height > 0 ? params.height :
									hostParent.getMeasuredHeight();

				// Example: an ancestor 600 wide, widthRatio 0.5 and 20 px of horizontal padding
				// give 280, which replaces a larger image space such as 400 below.
				final double parentSpaceWidth =
								(parentWidth * this.widthRatio) -
								leftRightPadding;
				
				final double parentSpaceHeight =
								(parentHeight * this.heightRatio) -
								topBottomPadding;
				
				// A limit applies only when positive and tighter than the current space, so it can
				// shrink the image but not enlarge it.
				if (parentSpaceWidth > 0.0d &&
					imageSpaceWidth > parentSpaceWidth)
				{
					imageSpaceWidth = parentSpaceWidth;
					
				} // end if
				
				if (parentSpaceHeight > 0.0d &&
					imageSpaceHeight > parentSpaceHeight)
				{
					imageSpaceHeight = parentSpaceHeight;
					
				} // end if
				
			} // end if
			
		} // end if
		
	} // end if
	
    final Drawable drawable = getDrawable();
    
    if (drawable != null)
    {
		// Drawables without an intrinsic size report -1, which the positivity checks below send to
		// the default measurement.
		final double drawableIntrinsicWidth = drawable.getIntrinsicWidth();
		final double drawableIntrinsicHeight = drawable.getIntrinsicHeight();
	    
		double drawableAspectRatio = 0.0d;
		double drawableWidth = 0.0d;
		double drawableHeight = 0.0d;
		
	    if (this.adjustWidth && this.adjustHeight)
	    {
	    	if (drawableIntrinsicWidth > 0.0d &&
		    	drawableIntrinsicHeight > 0.0d)
			{
			    final double widthAspectRatio =
			    				Math.abs(imageSpaceWidth /
			    							drawableIntrinsicWidth);
			    
			    final double heightAspectRatio =
			    				Math.abs(imageSpaceHeight /
			    							drawableIntrinsicHeight);

			    // The smaller scale keeps the whole image inside the space: space 300x200 and a
			    // 100x50 drawable give scales 3 and 4, so 3 is used and the image becomes 300x150.
			    drawableAspectRatio =
			    				Math.min(widthAspectRatio, heightAspectRatio);
			    
			    drawableWidth = drawableIntrinsicWidth * drawableAspectRatio;
			    drawableHeight = drawableIntrinsicHeight * drawableAspectRatio;
		    	
			    // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
			    // removed earlier is added back so the exact size includes it.
			    super.onMeasure(
			    			MeasureSpec.makeMeasureSpec(
			    				(int)(drawableWidth + 0.5d) + leftRightPadding,
			    				MeasureSpec.EXACTLY),
			    			MeasureSpec.makeMeasureSpec(
			    				(int)(drawableHeight + 0.5d) + topBottomPadding,
			    				MeasureSpec.EXACTLY));
			    
			} // end if
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
	    } // end if
	    else
	    {
	    	if (this.adjustWidth)
	    	{
	    		if (drawableIntrinsicWidth > 0.0f)
				{
	    			// Width drives the size: 300 px of space and a 100x50 drawable give a height
	    			// of 150, while the incoming width spec is passed through unchanged.
	    			drawableWidth = imageSpaceWidth;
	    			
	    			drawableHeight = drawableWidth *
	    							drawableIntrinsicHeight /
	    							drawableIntrinsicWidth;
	    			
					super.onMeasure(widthMeasureSpec,
								MeasureSpec.makeMeasureSpec(
									(int)(drawableHeight + 0.5d) + topBottomPadding,
									MeasureSpec.EXACTLY));
					
				} // end if
	    		else
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		
	    	} // end if
	    	else if (this.adjustHeight)
			{
		    	if (drawableIntrinsicHeight > 0.0f)
				{
	    			drawableHeight = imageSpaceHeight;
	    			
	    			drawableWidth = drawableHeight *
	    								drawableIntrinsicWidth /
	    								drawableIntrinsicHeight;
	    			
					super.onMeasure(
								MeasureSpec.makeMeasureSpec(
									(int)(drawableWidth + 0.5d) + leftRightPadding,
									MeasureSpec.EXACTLY),
								heightMeasureSpec);
					
				} // end if
		    	else
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    	
			} // end else if
	    	else
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	
	    } // end else
    } // end if
    else
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    
} // end onMeasure method

}
