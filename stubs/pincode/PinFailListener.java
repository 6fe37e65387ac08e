/*
 * Stand-in for the PIN pad library's listener types (see com.goldenpie.devs.pincodeview.PinCodeView):
 * told when the confirmation of a new PIN differs from the PIN first entered.
 */
package pincode;

public interface PinFailListener {
    void onPinFailed();
}
