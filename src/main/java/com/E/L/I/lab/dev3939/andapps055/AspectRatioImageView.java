/*
 * Sizes an image view to keep its drawable's intrinsic aspect ratio. The constructor reads the fit
 * mode, the optional ancestor id and the two ratios from XML attributes. onMeasure takes the
 * measure-spec sizes minus padding as bounds, may shrink them to a fraction of a chosen ancestor's
 * size, and then forces EXACTLY specs that keep the drawable's proportions. With no drawable, no
 * fit mode, or a non-positive intrinsic dimension, it falls back to plain ImageView measuring.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final double widthRatio;
	private final double heightRatio;
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// aspectFit is a bit set: 1 fixes the height from the width, 2 fixes the width from the
		// height, and both together scale to fit inside both bounds.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
		// With View.NO_ID, the default, no ancestor is looked up; otherwise the nearest ancestor
		// with this id limits the bounds.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);

		// Both ratios default to 1.0, and the ancestor lookup in onMeasure runs only when at least
		// one of them differs from 1.0.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Padding is removed from the spec size to get the content bounds, and added back after
		// scaling, so the drawable's ratio applies to the content area only.
		final int widthExtra = this.getPaddingLeft() + this.getPaddingRight();
		final int heightExtra = this.getPaddingTop() + this.getPaddingBottom();
		double boundingWidth = MeasureSpec.getSize(widthMeasureSpec)
				- widthExtra;
		double boundingHeight = MeasureSpec.getSize(heightMeasureSpec)
				- heightExtra;

		// For example, with widthRatio 0.5, an ancestor whose layout params give width 800, and 20
		// px of horizontal padding, the width bound becomes at most 800 * 0.5 - 20 = 380.
		if ((parentId != View.NO_ID)
				&& ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			ViewParent v = this.getParent();
			View parentView;
			// stop at the top of the view hierarchy if no ancestor has the id
			while ((v != null) && (v instanceof View)) {
				parentView = (View) v;
				if (parentView.getId() == parentId) {
					// parent found
					ViewGroup.LayoutParams parentParams = parentView
							.getLayoutParams();
					double parentBoundingWidth;
					double parentBoundingHeight;
					if (parentParams != null) {
						// MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
						// measured size is used instead of its params.
						if (parentParams.width > 0) {
							// parent has a specified width size in its params
							// so use it
							parentBoundingWidth = parentParams.width
									* widthRatio - widthExtra;
						} else {
							// parent resolved its own size, so use that
							parentBoundingWidth = parentView
									.getMeasuredWidth() * widthRatio
									- widthExtra;
						}
						if (parentParams.height > 0) {
							// parent has a specified height size in its params
							// so use it
							parentBoundingHeight = parentParams.height
									* heightRatio - heightExtra;
						} else {
							// parent resolved its own size, so use that
							parentBoundingHeight = parentView
									.getMeasuredHeight() * heightRatio
									- heightExtra;
						}
						// A limit of zero or less is ignored, for example when the ancestor has
						// not been measured and reports 0, and a limit only ever shrinks a bound.
						if ((parentBoundingWidth > 0)
								&& (boundingWidth > parentBoundingWidth)) {
							boundingWidth = parentBoundingWidth;
						}
						if ((parentBoundingHeight > 0)
								&& (boundingHeight > parentBoundingHeight)) {
							boundingHeight = parentBoundingHeight;
						}
					}
					// The search stops at the first ancestor with the id, even if that ancestor
					// has no layout params.
					break;
				}
				v = v.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			double aspectRatio;
			if (matchWidth && matchHeight) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					// abs keeps the scale non-negative if padding is larger than the spec size.
					// For example, bounds 300x300 with a 200x100 drawable give scales 1.5 and 3.
					// The smaller one, 1.5, fits both ways, so the result is 300x150 plus padding.
					double horizontalRatio = Math.abs(boundingWidth
							/ intrinsicWidth);
					double verticalRatio = Math.abs(boundingHeight
							/ intrinsicHeight);
					aspectRatio = Math.min(horizontalRatio, verticalRatio);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (intrinsicWidth * aspectRatio + 0.5)
											+ widthExtra,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (intrinsicHeight * aspectRatio + 0.5)
											+ heightExtra,
									MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The width spec passes through unchanged and the height follows from it,
					// rounded by adding 0.5 before truncating. For example, width 300 with a
					// 200x100 drawable gives a height of 150 plus padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) (boundingWidth
											* d.getIntrinsicHeight()
											/ intrinsicWidth + 0.5)
											+ heightExtra,
									MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// This mirrors the width case: the height spec is kept and the width is
					// derived as boundingHeight * intrinsicWidth / intrinsicHeight, plus padding.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (boundingHeight
											* d.getIntrinsicWidth()
											/ intrinsicHeight + 0.5)
											+ widthExtra, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

}
