/*
 * Draws the round background behind a refresh spinner. The constructor reads the colour from the
 * WfxSwipeRefreshLayout styled attributes, scales shadow sizes by screen density and installs a
 * ShapeDrawable: a plain oval lifted by elevation, or an OvalShadow ring with padding and an
 * enlarged measured size. useOvalShape picks the style in both the constructor and onMeasure, so
 * the two agree. Animation start and end are relayed to an optional listener.
 */
package is.leap.android.creator.ui.debug.logging.refresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import is.leap.android.creator.R;

/**
 * Circular background view for the refresh progress spinner, drawn either as an
 * elevated oval or as an oval with a painted shadow.
 */
class ProgressCircleView extends ImageView {

  private Animation.AnimationListener mListener;
  /**
   * Shadow thickness in pixels, 3.5dp truncated, so density 2 gives 7.
   */
  private int shadowRadius;

  /**
   * Last colour given to the background paint.
   */
  private int backgroundColor;

  ProgressCircleView(Context context) {
    super(context);

    final float density = getContext().getResources().getDisplayMetrics().density;

    // Offsets are truncated to whole pixels: at density 2 the vertical offset is 3, from 3.5.
    final int shadowYOffset = (int) (1.75f * density);
    final int shadowXOffset = (int) (0.0f * density);

    shadowRadius = (int) (3.5f * density);

    final TypedArray a = getContext().obtainStyledAttributes(R.styleable.WfxSwipeRefreshLayout);
    // Falls back to opaque 0xFFFAFAFA when the theme sets no spinner colour; recycle must follow
    // the last read.
    backgroundColor = a.getColor(R.styleable.WfxSwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor, 0xFFFAFAFA);
    a.recycle();

    ShapeDrawable circle;
    if (useOvalShape()) {
      final OvalShape oval = new OvalShape();
      circle = new ShapeDrawable(oval);
      ViewCompat.setElevation(this, 4f * density);
    } else {
      final OvalShadow oval = new OvalShadow(this, shadowRadius);
      circle = new ShapeDrawable(oval);
      // Software rendering lets the paint's shadow layer show on this shape.
      setLayerType(LAYER_TYPE_SOFTWARE, circle.getPaint());
      circle.getPaint().setShadowLayer(shadowRadius, shadowXOffset, shadowYOffset, 0x1E000000);
      final int padding = shadowRadius;
      // set padding so the inner image sits correctly within the shadow.
      setPadding(padding, padding, padding, padding);
    }

    circle.getPaint().setColor(backgroundColor);
    ViewCompat.setBackground(this, circle);
  }

  /**
   * Indicates that the plain oval shape is used in the constructor instead of the
   * painted shadow. Always true.
   *
   * @return {@code true}
   */
  private boolean useOvalShape() {
    return true;
  }

  /**
   * Forwards the view's current animation to the listener after ImageView's own handling.
   */
  @Override
  public void onAnimationEnd() {
    super.onAnimationEnd();
    if (mListener != null) {
      mListener.onAnimationEnd(getAnimation());
    }
  }

  @Override
  public void onAnimationStart() {
    super.onAnimationStart();
    if (mListener != null) {
      mListener.onAnimationStart(getAnimation());
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Grows the size by the shadow on each side: 40 by 40 with shadowRadius 7 becomes 54 by 54.
    if (!useOvalShape()) {
      setMeasuredDimension(getMeasuredWidth() + shadowRadius * 2, getMeasuredHeight()
          + shadowRadius * 2);
    }
  }

  @Override
  public void setBackgroundColor(int color) {
    // Recolours the oval's paint rather than letting ImageView swap in a plain colour background;
    // with any other background the call does nothing.
    if (getBackground() instanceof ShapeDrawable) {
      final Paint paint =
              ((ShapeDrawable) getBackground()).getPaint();
      paint.setColor(color);
      this.backgroundColor = color;
    }
  }

  /**
   * Sets the listener notified when this view's animation starts and ends.
   */
  public void setAnimationListener(Animation.AnimationListener listener) {
    mListener = listener;
  }

  /**
   * Inner class that defines the oval shadow shape drawable.
   */
  private static class OvalShadow extends OvalShape {
    private Paint shadowPaint;
    private int shadowRadius;
    private ProgressCircleView view;

    OvalShadow(ProgressCircleView view, int shadowRadius) {
      super();
      this.view = view;
      shadowPaint = new Paint();
      this.shadowRadius = shadowRadius;
      updateShader((int) rect().width());
    }

    /**
     * Width is divided as an integer, so 41 gives centre 20; the gradient fades from translucent
     * black to transparent over shadowRadius pixels.
     */
    private void updateShader(int width) {
      // Calculate the gradient to be used on the circle.
      // The gradient shader is rebuilt whenever the shape is resized.
      final float cx = width / 2;
      final float cy = cx;
      final float radius = shadowRadius;
      final int[] colors = new int[] {
        0x3D000000,
        Color.TRANSPARENT
      };
      final RadialGradient radialGradient = new RadialGradient(cx, cy,
              radius, colors, null, Shader.TileMode.CLAMP);
      shadowPaint.setShader(radialGradient);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
      // For a 48-pixel view the shadow circle has radius 24 and the fill circle 24 minus
      // shadowRadius, 17 at density 2.
      final int viewWidth = view.getWidth() / 2;
      final int viewHeight = view.getHeight() / 2;
      // Draws the shadow
      canvas.drawCircle(viewWidth, viewHeight, viewWidth, shadowPaint);
      canvas.drawCircle(viewWidth, viewHeight, viewWidth - shadowRadius, paint);
    }

    @Override
    protected void onResize(float width, float height) {
      super.onResize(width, height);
      updateShader((int) width);
    }
  }
}
