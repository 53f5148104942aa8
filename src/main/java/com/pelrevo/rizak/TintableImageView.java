/*
 * An ImageView that tints its drawable with a colour filter taken from a ColorStateList for the
 * view's current drawable state. The list comes from the tint XML attribute during construction or
 * from setTint. drawableStateChanged reapplies it when the list has colours that change with
 * state, such as pressed or focused.
 */
package com.pelrevo.rizak;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
  private ColorStateList tintList;
  private Mode tintMode = Mode.SRC_IN;
  
  private void applyTint() {
    // With no tint list the current colour filter is left as it is; a state with no matching
    // colour falls back to transparent.
    if (tintList != null)
      setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
  }
  
  private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
    if (context == null)
      return;
    
    try {
      final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
      final int id = a.getResourceId(R.styleable.TintableImageView_tint, 0);
      // A nonzero id refers to a colour or selector resource, loaded through AppCompatResources;
      // with id 0 the attribute is read as an inline colour value, or gives null when it is
      // absent.
      tintList = (id == 0) ? a.getColorStateList(R.styleable.TintableImageView_tint) : AppCompatResources.getColorStateList(context, id);
      a.recycle();

      applyTint();
    }
    catch (Resources.NotFoundException e) {}
  }

  public final void setTint(ColorStateList tint, Mode tintMode) {
    this.tintList = tint;
    this.tintMode = tintMode;

    if (tintList != null) {
      super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
      invalidate();
    }
    else {
      // Passing null removes any tint instead of keeping the previous colour.
      super.clearColorFilter();
    }
  }

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadTintAttributes(context, attrs, 0);
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadTintAttributes(context, attrs, defStyle);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();

    if ((tintList != null) && (tintList.isStateful()))
      applyTint();
  }
}
