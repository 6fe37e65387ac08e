/*
 * Gives dialogs two helpers, both of which need an attached host: requireActivity and
 * requireContext throw IllegalStateException otherwise.
 */
package base;

import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.zennelio.heishopbrazil.ShopApplication;

/**
 * The app's dialogs: they take their component from the Application and show short messages.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Class.cast throws ClassCastException when the Application's component is not of the
     * requested type.
     */
    protected <C> C getComponent(Class<C> componentType) {
        return componentType.cast(((ShopApplication) requireActivity().getApplication()).getComponent());
    }

    public void toast(String text) {
        Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show();
    }
}
