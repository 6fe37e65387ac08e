/*
 * Stand-in for the PIN pad library's listener types (see com.goldenpie.devs.pincodeview.PinCodeView):
 * told when a new PIN was entered once and the pad cleared for its confirmation.
 */
package pincode;

public interface PinClearListener {
    void onPinCleared();
}
