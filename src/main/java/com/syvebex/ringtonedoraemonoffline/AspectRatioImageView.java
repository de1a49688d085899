package com.syvebex.ringtonedoraemonoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An implementation of ImageView that sizes itself to keep the aspect ratio of its drawable.
 * <p>
 * Depending on the layout control flags, the height is derived from the available width, the
 * width is derived from the available height, or both are scaled so the image fits.
 * <p>
 * The available space can be limited to a fraction of the size of an ancestor view, given by a
 * width ratio and a height ratio.  By default, these ratios are each 1.0, which leaves the
 * available space unchanged.
 */
public class AspectRatioImageView extends ImageView {

  /**
   * View.NO_ID here turns off the ancestor size limit, and the ratios are then unused.
   */
  private final int parentId;
  private final boolean widthFromHeight, heightFromWidth;
  private final double widthRatio, heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a =
        context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
            defStyle, 0);
    int controlFlags = a.getInt(R.styleable.AspectRatioImageView_controlFlags, 0);
    // These are bit flags. A value of 3 sets both, so the image is scaled to fit inside both
    // dimensions.
    final int ASPECT_RATIO_FROM_WIDTH = 0x01;
    final int ASPECT_RATIO_FROM_HEIGHT = 0x02;
    heightFromWidth = ((controlFlags & ASPECT_RATIO_FROM_WIDTH) == ASPECT_RATIO_FROM_WIDTH);
    widthFromHeight = ((controlFlags & ASPECT_RATIO_FROM_HEIGHT) == ASPECT_RATIO_FROM_HEIGHT);
    parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int hspace = getPaddingLeft() + getPaddingRight();
    int vspace = getPaddingTop() + getPaddingBottom();

    double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - hspace;
    double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vspace;
    // The ancestor walk only runs when an id is set and at least one ratio differs from 1.0.
    if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // Limit the available space to the configured fraction of the matching ancestor's size
      ViewParent viewP = this.getParent();
      while (viewP instanceof View) {
        View parent = (View) viewP;
        if (parent.getId() == parentId) {
          ViewGroup.LayoutParams parentLP = parent.getLayoutParams();
          if (parentLP != null) {
            // Use the measured size when the layout size is not a fixed value
            double pw =
                parentLP.width > 0 ? parentLP.width : parent.getMeasuredWidth();
            double w = (pw * widthRatio) - hspace;
            double ph =
                parentLP.height > 0 ? parentLP.height : parent.getMeasuredHeight();
            double h = (ph * heightRatio) - vspace;
            // The limit only shrinks the space. A limit that is zero or negative after padding is
            // ignored. Example: ancestor 400 px, ratio 0.5, padding 20 gives 180, so 300 becomes
            // 180.
            if (w > 0 && availableWidth > w) {
              availableWidth = w;
            }
            if (h > 0 && availableHeight > h) {
              availableHeight = h;
            }
          }
          // The first ancestor with a matching id ends the search. If none matches, the space is
          // unchanged.
          break;
        }
        viewP = parent.getParent();
      }
    }
    Drawable d = getDrawable();
    if (d != null) {
      if (heightFromWidth && widthFromHeight) {
        double intrinsicWidth = d.getIntrinsicWidth();
        double intrinsicHeight = d.getIntrinsicHeight();
        // A drawable with no intrinsic size reports -1, so normal measurement is used.
        if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
          // Math.abs keeps the scale non-negative when padding exceeds the spec size. Example:
          // 300x200 available and intrinsic 100x50 give scale 3, so the view is 300x150 plus
          // padding.
          double rw = Math.abs(availableWidth / intrinsicWidth);
          double rh = Math.abs(availableHeight / intrinsicHeight);
          double scale = Math.min(rw, rh);
          // Adding 0.5 before the int cast rounds to nearest. Both specs are EXACTLY, so the
          // parent's modes are ignored.
          super.onMeasure(
              MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * scale) + 0.5)) + hspace,
                  MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * scale) + 0.5)) + vspace,
                  MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (heightFromWidth) {
        double intrinsicWidth = d.getIntrinsicWidth();
        if (intrinsicWidth > 0.0) {
          // Example: width 300 with intrinsic 200x100 gives height 150 plus vertical padding. The
          // width spec passes through unchanged.
          double awh = availableWidth * d.getIntrinsicHeight() / intrinsicWidth;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int)(0.5 + awh)) + vspace,
              MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (widthFromHeight) {
        double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicHeight > 0.0) {
          // Example: height 150 with intrinsic 200x100 gives width 300 plus horizontal padding.
          double aww = availableHeight * d.getIntrinsicWidth() / intrinsicHeight;
          super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(0.5 + aww)) + hspace,
              MeasureSpec.EXACTLY), heightMeasureSpec);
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
