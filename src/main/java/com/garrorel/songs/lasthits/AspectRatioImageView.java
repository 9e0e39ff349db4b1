package com.garrorel.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio within the space it is offered,
 * optionally capped at a ratio of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean widthDominant;
	private final boolean heightDominant;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// dominantMeasurement holds the flags: 1 = width, 2 = height
		widthDominant = (attributes.getInt(R.styleable.AspectRatioImageView_dominantMeasurement, 0) & 1) == 1;
		heightDominant = (attributes.getInt(R.styleable.AspectRatioImageView_dominantMeasurement, 0) & 2) == 2;
		targetViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		final int measuredPaddingWidth = getPaddingLeft() + getPaddingRight();
		final int measuredPaddingHeight = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - measuredPaddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - measuredPaddingHeight;

		// The ancestor cap applies only when a target id is set and at least one ratio is not 1.0.
		if (targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Only the nearest ancestor with the matching id is used; the loop stops at the first
			// match.
			// The walk ends at the root, whose parent is not a View.
			for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
				final View targetView = (View) parent;
				if (targetView.getId() == targetViewId) {

					final ViewGroup.LayoutParams targetParams = targetView.getLayoutParams();
					if (targetParams != null) {
						// A fixed layout size wins over the measured size. Example: widthRatio
						// 0.5, target 600 px wide, padding 20 gives a cap of 280.
						final double targetWidth = widthRatio
								* (targetParams.width > 0 ? targetParams.width : targetView.getMeasuredWidth())
								- measuredPaddingWidth;
						final double targetHeight = heightRatio
								* (targetParams.height > 0 ? targetParams.height : targetView.getMeasuredHeight())
								- measuredPaddingHeight;
						// The cap can only shrink the available space, and non-positive caps are
						// ignored.
						if (targetWidth > 0.0 && maxWidth > targetWidth)
							maxWidth = targetWidth;
						if (targetHeight > 0.0 && maxHeight > targetHeight)
							maxHeight = targetHeight;
					}
					break;
				}
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (widthDominant && heightDominant) {
				// determine which constraint is most restictive!
				final double origDrawableWidth = drawable.getIntrinsicWidth();
				final double origDrawableHeight = drawable.getIntrinsicHeight();

				if (origDrawableWidth > 0.0 && origDrawableHeight > 0.0) {
					// The smaller scale keeps both sides inside the space. Example: 400x300 space,
					// 200x100 drawable gives scales 2.0 and 3.0, so 2.0 and a 400x200 result.
					final double maxPossibleScale = Math.min(Math.abs(maxWidth / origDrawableWidth),
							Math.abs(maxHeight / origDrawableHeight));
					// Adding 0.5 before truncating rounds non-negative sizes to the nearest pixel.
					final int newWidth = (int) (0.5 + origDrawableWidth * maxPossibleScale);
					final int newHeight = (int) (0.5 + origDrawableHeight * maxPossibleScale);
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + measuredPaddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(newHeight + measuredPaddingHeight, MeasureSpec.EXACTLY));
				} else {
					// drawable has no intrinsic size ... do nothing?
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthDominant) {
				final double origDrawableWidth = drawable.getIntrinsicWidth();
				if (origDrawableWidth > 0.0) {
					// Width keeps the incoming mode at the capped size and only height is forced
					// EXACTLY. Example: 300 wide, 100x50 drawable gives height 150 plus padding.
					final double newWidth = maxWidth;
					final int newHeight = (int) (0.5 + newWidth * drawable.getIntrinsicHeight() / origDrawableWidth);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) newWidth + measuredPaddingWidth,
							MeasureSpec.getMode(widthMeasureSpec)),
							MeasureSpec.makeMeasureSpec(newHeight + measuredPaddingHeight, MeasureSpec.EXACTLY));
				} else {
					// drawable has no intrinsic size ... do nothing?
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightDominant) {
				final double origDrawableHeight = drawable.getIntrinsicHeight();
				if (origDrawableHeight > 0.0) {
					// Mirror of the width case: height keeps the incoming mode at the capped size
					// and width is derived from the drawable's ratio.
					final double newHeight = maxHeight;
					final int newWidth = (int) (0.5 + newHeight * drawable.getIntrinsicWidth() / origDrawableHeight);
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + measuredPaddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) newHeight + measuredPaddingHeight,
									MeasureSpec.getMode(heightMeasureSpec)));
				} else {
					// drawable has no intrinsic size ... do nothing?
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// fall back to default scaling
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// don't care about measuring if there's nothing to draw ...
			// may not be the best, but it's something
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
