/*
 * Stand-in for the PIN pad library's modes (see com.goldenpie.devs.pincodeview.PinCodeView):
 * ENTER_PIN chooses a new PIN (entered, then confirmed); UNLOCK enters an existing PIN once.
 */
package pincode;

public enum PinCodeMode {
    ENTER_PIN,
    UNLOCK
}
