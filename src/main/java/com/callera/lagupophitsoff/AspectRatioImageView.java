/*
 * An ImageView that sizes itself to follow its drawable's intrinsic aspect ratio, and can first
 * shrink the space it works in to a fraction of a chosen ancestor's size. The constructor reads
 * the adjust flags, target id and ratios from XML attributes once. onMeasure takes the content
 * space from the incoming specs, applies the ancestor cap, then replaces one or both specs with
 * EXACTLY sizes before handing them to ImageView.onMeasure.
 */
package com.callera.lagupophitsoff;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final int targetViewId;
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectAdjust is read as a bit field: 0x01 turns on width adjustment and 0x02 height
		// adjustment, so 3 sets both and the default 0 sets neither, leaving the specs untouched.
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x01) == 0x01;
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x02) == 0x02;
		// Without a target ancestor the ancestor cap is skipped.
		this.targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
		// Both ratios default to 1.0, and the ancestor cap runs only when one of them differs from
		// 1.0.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft()+getPaddingRight();
		int verticalPadding = getPaddingTop()+getPaddingBottom();
		double drawToLayoutWidthRatio = 1.0f;
		double drawToLayoutHeightRatio = 1.0f;
		// Content space is the spec size minus padding; padding is added back to every size
		// computed below.
		double width = (double)MeasureSpec.getSize(widthMeasureSpec)-horizontalPadding;
		double height = (double)MeasureSpec.getSize(heightMeasureSpec)-verticalPadding;
		
		// limit the available space to a fraction of the target ancestor's size
		if (targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parents and uses only the nearest ancestor with the target id, stopping
			// at the break.
			for (View v = (View)getParent(); v != null; v = (View)v.getParent()) {
				if (v.getId() == targetViewId) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null) {
						// A fixed positive layout size wins over the measured size from an earlier
						// pass; e.g. width 1000, ratio 0.5 and padding 20 give 480. The cap only
						// ever narrows the space and is ignored when it comes out at zero or
						// below.
						double totalWidth = (params.width > 0 ? params.width : v.getMeasuredWidth())*widthRatio - horizontalPadding;
						double totalHeight = (params.height > 0 ? params.height : v.getMeasuredHeight())*heightRatio - verticalPadding;
						
						if (totalWidth > 0 && width > totalWidth) {
							width = totalWidth;
						}
						
						if (totalHeight > 0 && height > totalHeight) {
							height = totalHeight;
						}						
					}
					break;
				}
			}			
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			// Both flags set: fit the drawable inside the space, keeping its ratio by using the
			// smaller scale. A 200x100 drawable in 300x300 gives scales 1.5 and 3, so 1.5 is used
			// and the view becomes 300x150 plus padding.
			if (adjustWidth && adjustHeight) {
				double dwidthD = d.getIntrinsicWidth();
				double dheightD = d.getIntrinsicHeight();
				if (dwidthD > 0 && dheightD > 0) {
					double widthRatio = Math.abs(width / dwidthD);
					double heightRatio = Math.abs(height / dheightD);
					double scaleFactor = Math.min(widthRatio, heightRatio);
					
					originalWidth = (int)((drawToLayoutWidthRatio*(dwidthD * scaleFactor)) + 0.5) + horizontalPadding;
					originalHeight = (int)((drawToLayoutHeightRatio*(dheightD * scaleFactor)) + 0.5) + verticalPadding;
					
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY);
				}
			}
			else if (adjustWidth) {
				double dwidthD = d.getIntrinsicWidth();
				double dheightD = d.getIntrinsicHeight();
				if (dwidthD > 0) {
					originalHeight = (int)(0.5 + (dheightD * width / dwidthD)) + verticalPadding;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY);
				}
			}
			else if (adjustHeight) {
				double dheightD = d.getIntrinsicHeight();
				double dwidthD = d.getIntrinsicWidth();
				if (dheightD > 0) {
					originalWidth = (int)(0.5 + (dwidthD * height / dheightD)) + horizontalPadding;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY);
				}
			}
		
		}
		
		// Forced EXACTLY specs make ImageView take the computed sizes; with no drawable or no
		// usable intrinsic size the original specs pass through.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
