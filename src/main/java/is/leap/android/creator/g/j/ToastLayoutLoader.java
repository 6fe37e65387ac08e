package is.leap.android.creator.g.j;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import is.leap.android.creator.R;

import na.a_2;
import oa.n_2;

final class ToastLayoutLoader extends n_2<View> implements a_2<View> {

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
