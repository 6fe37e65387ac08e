/*
 * Visibility helpers written as static extension functions on View, using raw visibility values: 0
 * for VISIBLE and 8 for GONE. The setters call setVisibility only when the value changes and
 * return the same view for chaining. isNotVisible is true for both INVISIBLE and GONE.
 */
package is.leap.android.creator.h;

import android.view.View;

import oa.m_2;

public final class ViewVisibilityKt {
    public static final View setGone(View $this$setGone) {
        m_2.f($this$setGone, "<this>");
        if ($this$setGone.getVisibility() != 8) {
            $this$setGone.setVisibility(8);
        }

        return $this$setGone;
    }

    public static final boolean isNotVisible(View $this$isNotVisible) {
        m_2.f($this$isNotVisible, "<this>");
        return $this$isNotVisible.getVisibility() != 0;
    }

    public static final boolean isVisible(View $this$isVisible) {
        m_2.f($this$isVisible, "<this>");
        return $this$isVisible.getVisibility() == 0;
    }

    public static final View setVisible(View $this$setVisible) {
        m_2.f($this$setVisible, "<this>");
        if ($this$setVisible.getVisibility() != 0) {
            $this$setVisible.setVisibility(0);
        }

        return $this$setVisible;
    }

}
