/*
 * Gives screens the same two helpers as the dialog base. They rely on requireActivity and
 * requireContext, which throw IllegalStateException while the fragment is detached.
 */
package base;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zennelio.heishopbrazil.ShopApplication;

/**
 * The app's screens: they take their component from the Application and show short messages.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The Application is cast to ShopApplication, and the component is checked against the
     * requested type, with ClassCastException on a mismatch.
     */
    protected <C> C getComponent(Class<C> componentType) {
        return componentType.cast(((ShopApplication) requireActivity().getApplication()).getComponent());
    }

    protected void showMessage(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }
}
