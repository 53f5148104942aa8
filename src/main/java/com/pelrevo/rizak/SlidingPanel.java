/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads a fade animation
 * when it is built, and provides a listener that takes the panel out of the layout when an
 * animation finishes. A nested saved state carries one int of visibility alongside the base view
 * state through a Parcel.
 */
package com.pelrevo.rizak;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
  /**
   * Animation length in milliseconds; the constructor replaces it with the layout's duration
   * attribute.
   */
  private int duration = 300;
  private boolean visible = false;
  private Animation fadeAnimation = null;
  
  static class SavedState extends BaseSavedState {
    int visibility;
    public static final Parcelable.Creator<SavedState> CREATOR = new Creator() {
      public final SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public final SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
      
    /**
     * Reads the parent state first and then the int, the same order writeToParcel writes them;
     * changing one order without the other misreads the parcel.
     */
    private SavedState(Parcel in) {
      super(in);
        visibility = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(visibility);
    }
  }
  
  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    TypedArray a = context.obtainStyledAttributes(
        attrs, R.styleable.SlidingPanel, 0, 0);
    
    // If the layout omits the duration, the 300 ms default is used.
    duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
    // The duration has already been copied out, so the typed array can be handed back here.
    a.recycle();
    
    fadeAnimation = AnimationUtils.loadAnimation(context,  R.anim.fade);
  }
  
  // Hides the panel once the animation has finished
  Animation.AnimationListener hideListener = new Animation.AnimationListener() {
    public final void onAnimationEnd(Animation animation) {
      // GONE rather than INVISIBLE, so the panel also stops taking up space in its parent.
      setVisibility(View.GONE);
    }

    public final void onAnimationRepeat(Animation animation) {}
    public final void onAnimationStart(Animation animation) {}
  };
}
