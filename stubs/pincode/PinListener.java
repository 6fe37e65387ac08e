/*
 * Stand-in for the PIN pad library's listener types (see com.goldenpie.devs.pincodeview.PinCodeView):
 * told the PIN once it is complete (and confirmed, when a new PIN is chosen).
 */
package pincode;

public interface PinListener {
    void submitPin(String pin);
}
