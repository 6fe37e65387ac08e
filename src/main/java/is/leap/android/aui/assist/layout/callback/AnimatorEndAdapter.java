package is.leap.android.aui.assist.layout.callback;

import android.animation.Animator;

/**
 * An abstract class that defines methods to override for adapters of
 * {@link android.animation.Animator.AnimatorListener} subclasses. It is used
 * when we're interested in only the end of animation case.
 */
public abstract class AnimatorEndAdapter
  implements Animator.AnimatorListener {

  @Override
  public void onAnimationStart(Animator animation) {
    // no op
  }

  /**
   * Subclasses must implement this; it is the only callback that does anything, the other three
   * are empty.
   */
  @Override
  public abstract void onAnimationEnd(Animator animation);

  @Override
  public void onAnimationCancel(Animator animation) {
    // no op
  }

  @Override
  public void onAnimationRepeat(Animator animation) {
    // no op
  }
}
