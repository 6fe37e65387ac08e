/*
 * Screen callbacks a presenter drives: a loading state, an error message, or a scan result.
 */
package is.leap.android.creator.g.i.f;

public interface ScannerView {
    void showLoading();

    void showError(String message);

    void showScanResult(String result);
}
