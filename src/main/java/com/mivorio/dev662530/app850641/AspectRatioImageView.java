/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio, using XML
 * attributes read once in the constructor. onMeasure takes the offered width and height minus
 * padding and may cap them at a scaled size of the nearest ancestor whose id matches the reference
 * attribute. It then picks one of three sizing modes and passes exact measure specs to ImageView.
 * With no drawable, a non-positive intrinsic size or no mode bit set, it falls back to plain
 * ImageView measurement.
 */
package com.mivorio.dev662530.app850641;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final double widthRatio;
	private final double heightRatio;
	private final int referenceViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// The styled attributes are read with defStyle as the default style attribute, and the
		// array must be recycled once the values are copied into the final fields.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectRatioMode is a bit mask: bit 1 enables width-driven sizing and bit 2 height-driven
		// sizing, so a value of 3 enables both.
		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
		// View.NO_ID means no reference view, and the capping step below is skipped.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		// Both ratios default to 1, and the capping step in onMeasure only runs when at least one
		// of them differs from 1.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		final int wSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int paddedWidth = getPaddingLeft() + getPaddingRight();
		final int paddedHeight = getPaddingTop() + getPaddingBottom();

		double widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddedWidth;
		double heightSize = MeasureSpec.getSize(heightMeasureSpec) - paddedHeight;
		
		// Limit widthSize and heightSize to the scaled size of the reference view
		if(referenceViewId != View.NO_ID && (widthRatio != 1.0d || heightRatio != 1.0d))
		{
			// The search walks up the parent chain and stops at the first ancestor whose id
			// matches; if none matches, no capping happens.
			View vParent = this.getParent() instanceof View ? (View)this.getParent() : null;
			while(vParent != null)
			{
				if(vParent.getId() == referenceViewId)
				{
					ViewGroup.LayoutParams layoutParams = vParent.getLayoutParams();
					if(layoutParams != null)
					{
						// A positive layout width is used as is, otherwise the ancestor's measured
						// width, which may come from an earlier pass. For example, 400 × 0.5 − 20
						// padding gives 180.
						final double referenceWidth = (layoutParams.width > 0 ? layoutParams.width : vParent.getMeasuredWidth()) * widthRatio - paddedWidth;
						final double referenceHeight = (layoutParams.height > 0 ? layoutParams.height : vParent.getMeasuredHeight()) * heightRatio - paddedHeight;
						
						// A non-positive reference size is ignored, so a cap can only shrink the
						// available space, never grow it.
						if(referenceWidth > 0 && widthSize > referenceWidth) widthSize = referenceWidth;
						if(referenceHeight > 0 && heightSize > referenceHeight) heightSize = referenceHeight;
					}
					break;
				}
				else
				{
					vParent = vParent.getParent() instanceof View ? (View)vParent.getParent() : null;
				}
			}
		}
		
		Drawable drawable = getDrawable();
		if(drawable != null)
		{
			final double intrinsicWidth;
			final double intrinsicHeight;
			final double ratio;
			if(useWidthRatio && useHeightRatio)
			{
				intrinsicWidth = drawable.getIntrinsicWidth();
				intrinsicHeight = drawable.getIntrinsicHeight();
				if(intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// Get the scale ratio
					ratio = Math.min(Math.abs(widthSize / intrinsicWidth), Math.abs(heightSize/ intrinsicHeight));
					
					// Adding 0.5 before the int cast rounds to nearest. For example, intrinsic
					// 200×100 in 300×300 gives ratios 1.5 and 3, min 1.5, so 300×150.
					int w = (int)(intrinsicWidth * ratio + 0.5);
					int h = (int)(intrinsicHeight * ratio + 0.5);
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(w + paddedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h + paddedHeight, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if(useWidthRatio)
			{
				intrinsicWidth = drawable.getIntrinsicWidth();
				if(intrinsicWidth > 0)
				{
					// The width spec is passed through unchanged while the height is derived from
					// widthSize, which may have been capped: widthSize 300 on a 200×100 drawable
					// gives h = 150.
					final int h = (int)(0.5 + widthSize * drawable.getIntrinsicHeight() / intrinsicWidth);
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h + paddedHeight, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if(useHeightRatio)
			{
				intrinsicHeight = drawable.getIntrinsicHeight();
				if(intrinsicHeight > 0)
				{
					final int w = (int)(0.5 + heightSize * drawable.getIntrinsicWidth() / intrinsicHeight);
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(w + paddedWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
		}
		
		// This is reached when no drawable is set, when its intrinsic size is unknown, or when
		// neither mode bit is set.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
