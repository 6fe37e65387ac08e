package ui;

import android.content.Context;

/**
 * The intro slider, as SliderUploader drives it.
 */
public interface SliderView {
    Context getContext();

    void showLoading(boolean loading);

    void showError(int errorCode);

    void onSlidersSaved();
}
