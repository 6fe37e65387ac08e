/*
 * Lazy initializer for StatusToastView's layout. Inflating with the toast view as root attaches
 * the inflated views to it and returns that root, so the layout value is the StatusToastView
 * itself.
 */
package is.leap.android.creator.g.j;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import is.leap.android.creator.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ToastLayoutLoader extends Lambda<View> implements Function0<View> {

    @Override
    public final View invoke() {
        return LayoutInflater.from(context).inflate(R.layout.wfx_status_toast_layout, statusToast);
    }

    final Context context;

    final StatusToastView statusToast;

    ToastLayoutLoader(Context context, StatusToastView statusToast) {
        super(0);
        this.context = context;
        this.statusToast = statusToast;
    }

}
