/*
 * Runs the camera into a barcode detector that decodes only QR codes, whose results come back
 * through onQrMetaData or onQrError, while a typed secret goes to the QR secret presenter and
 * comes back through showQrMetaData. Either route sets scanned, stops the camera and calls
 * openQrMetaData, which either relinks the sample app and closes, or asks the matching presenter
 * for the preview config. The presenters then drive showLoading, showError and showScanResult, and
 * the last of these starts the preview and closes the screen. The scanned flag is only read and
 * written on the main thread, which is what lets it drop repeat detections.
 */
package is.leap.android.creator.ui.preview.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.R;
import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.g.i.f.PreviewPresenter;
import is.leap.android.creator.g.i.f.QrSecretPresenterImpl;
import is.leap.android.creator.g.i.f.QrSecretView;
import is.leap.android.creator.g.i.f.ScannerPresenterImpl;
import is.leap.android.creator.h.AndroidUtils;
import is.leap.android.creator.h.AuiControl;
import is.leap.android.creator.model.QRMetaData;
import is.leap.android.creator.window.scanner.QrDetectionProcessor;
import is.leap.android.creator.window.scanner.QrResultListener;

import java.io.IOException;

/**
 * Scans a creator QR code with the camera, or takes its QR secret, and then either previews the
 * project it names (started from the preview icon) or links the sample app to the app it names
 * (started with the documentation links by "Relink sample app"). Presenter and camera callbacks
 * arrive on their own threads and are handled on the main thread.
 */
public class LeapScannerActivity extends Activity implements QrSecretView, QrResultListener {
    private BarcodeDetector detector;
    private CameraSource cameraSource;
    private ScannerPresenterImpl scannerPresenter;
    private QrSecretPresenterImpl qrSecretPresenter;
    /**
     * Set once in onCreate from whether the intent carries the sample app doc link extra; it
     * decides what openQrMetaData does with a code.
     */
    private boolean relinkSampleApp;
    // Set by the first code handled; frames that follow it are ignored.
    private boolean scanned;
    /**
     * Kept from the scanned code so that showScanResult, which gets only a result string, can pass
     * the name on.
     */
    private String projectName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfx_activity_scanner);
        relinkSampleApp = getIntent().hasExtra("connectSampleAppDocLink");
        if (relinkSampleApp) {
            ((TextView) findViewById(R.id.wfx_txt_scanner_title)).setText(R.string.wfx_scanner_title_sample_app);
        }
        showLink(R.id.wfx_txt_preview_help, "previewDeviceDocLink");
        showLink(R.id.wfx_txt_sample_app_help, "connectSampleAppDocLink");
        showLink(R.id.wfx_txt_qr_help, "generateQrHelp");
        scannerPresenter = new ScannerPresenterImpl(this);
        qrSecretPresenter = new QrSecretPresenterImpl(this);
        // The processor gets this activity as its QrResultListener, so decoded codes come back
        // through onQrMetaData and onQrError.
        detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        detector.setProcessor(new QrDetectionProcessor(this));
        cameraSource = new CameraSource.Builder(this, detector).build();
        findViewById(R.id.wfx_btn_connect).setOnClickListener(v -> {
            // A blank or whitespace-only secret is ignored; sending a secret does not set scanned,
            // so the button can be pressed again after an error.
            String secret = ((EditText) findViewById(R.id.wfx_edit_qr_secret)).getText().toString().trim();
            if (!secret.isEmpty()) qrSecretPresenter.authenticateQrSecret2(secret, CreatorSdk.getUserId());
        });
        findViewById(R.id.wfx_btn_scanner_close).setOnClickListener(v -> finish());
    }

    /**
     * A help link is shown only when its URL extra is present and non-empty; otherwise its view
     * stays as the layout left it.
     */
    private void showLink(int viewId, String extra) {
        String url = getIntent().getStringExtra(extra);
        if (url == null || url.isEmpty()) return;
        View link = findViewById(viewId);
        link.setVisibility(View.VISIBLE);
        link.setOnClickListener(v -> AndroidUtils.openUrl(this, url));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once a code is handled, returning to the screen doesn't restart the camera, for example
        // while the preview config is loading.
        if (scanned) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            // The result callback doesn't check the request code; only the first grant result, the
            // camera's, matters.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant that arrives after a code was handled, for example through a typed secret,
        // doesn't restart the camera.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && !scanned) {
            startCamera();
        }
    }

    private void startCamera() {
        try {
            // An IOException from opening the camera is shown in the error text; the screen stays
            // open so a secret can still be typed.
            cameraSource.start(((SurfaceView) findViewById(R.id.wfx_camera_view)).getHolder());
        } catch (IOException e) {
            showError(getString(R.string.wfx_camera_error));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released while the screen is hidden; onResume starts it again unless a
        // code was handled.
        cameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource.release();
        detector.release();
        scannerPresenter.stop();
        qrSecretPresenter.stop();
    }

    @Override
    public void onQrMetaData(QRMetaData metaData) {
        runOnUiThread(() -> {
            // Several frames can decode the same code, so only the first result to reach the main
            // thread is handled; later ones, errors too, are dropped.
            if (scanned) return;
            scanned = true;
            cameraSource.stop();
            openQrMetaData(metaData, scannerPresenter);
        });
    }

    @Override
    public void onQrError(String error) {
        runOnUiThread(() -> {
            // After a scan error the camera stays off for the life of this screen, because
            // onResume and the permission result both check scanned.
            if (scanned) return;
            scanned = true;
            cameraSource.stop();
            showError(error);
        });
    }

    @Override
    public void showQrMetaData(QRMetaData metaData) {
        runOnUiThread(() -> {
            // There is no scanned check here, so each accepted secret is opened; setting scanned
            // drops any camera result that arrives later.
            scanned = true;
            cameraSource.stop();
            openQrMetaData(metaData, qrSecretPresenter);
        });
    }

    /** The sample app gets the app's key and web address; a project's preview is fetched. */
    private void openQrMetaData(QRMetaData metaData, PreviewPresenter presenter) {
        // Relinking needs only the key and web address from the code, so no preview is fetched and
        // the screen closes at once.
        if (relinkSampleApp) {
            AuiControl.instance.initSampleApp(metaData.getApiKey(), metaData.getWebUrl());
            finish();
            return;
        }
        projectName = metaData.getProjectName();
        // The config is requested for this user, the code's id and the host app's version name, by
        // the presenter that read the code.
        presenter.fetchPreviewConfig2(CreatorSdk.getUserId(), metaData.getId(), CreatorSettings.appVersionName);
    }

    @Override
    public void showLoading() {
        runOnUiThread(() -> {
            // A new request hides the previous error before the spinner shows.
            findViewById(R.id.wfx_txt_scanner_error).setVisibility(View.GONE);
            findViewById(R.id.wfx_scanner_progress).setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void showError(String message) {
        runOnUiThread(() -> {
            // The spinner is hidden so that an error never shows beside it.
            findViewById(R.id.wfx_scanner_progress).setVisibility(View.GONE);
            TextView error = findViewById(R.id.wfx_txt_scanner_error);
            error.setText(message);
            error.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void showAuthError(String message) {
        // Authentication errors use the same error text as every other error.
        showError(message);
    }

    /** The UI layer plays the previewed project; the creator shows its name and the stop button. */
    @Override
    public void showScanResult(String result) {
        // Passes on the project name that openQrMetaData stored; finish ends the screen once the
        // preview has been handed off.
        runOnUiThread(() -> {
            AuiControl.instance.startPreview(result);
            CreatorSdk.getInstance().handlePreviewConfig(projectName);
            finish();
        });
    }
}
