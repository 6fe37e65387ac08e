/*
 * Grabs the current activity's view hierarchy and a screenshot on a dedicated handler thread, and
 * packs them into a Capture. It writes that Capture as JSON to a temp file in the app cache and
 * uploads the file through the given ScreenGrabUploader. captureHierarchy posts the capture task;
 * once the hierarchy arrives, the caller is told Success and a second task is posted to serialise
 * and upload. Each request takes a token from the shared generation counter, and cancelCallbacks
 * advances that counter so callbacks from older requests are dropped.
 */
package `is`.leap.android.creator.g.f

import android.util.Base64
import `is`.leap.android.creator.CreatorSdk
import `is`.leap.android.creator.Logger
import `is`.leap.android.creator.data.CreatorSettings
import `is`.leap.android.creator.f.ApiResult
import `is`.leap.android.creator.f.ScreenGrabUploader
import `is`.leap.android.creator.h.ActivityUtils
import `is`.leap.android.creator.h.AndroidUtils
import `is`.leap.android.creator.h.ViewHierarchyBuilder
import `is`.leap.android.creator.managers.CreatorManager
import `is`.leap.android.creator.model.layout.ScreenLayoutPayload
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

class CaptureController(private val captureApi: ScreenGrabUploader) {
    /**
     * Started lazily through handler, so no thread exists until work is first posted or removed.
     */
    private val handlerThread by lazy {
        AndroidUtils.startHandlerThread("captureManager")
    }

    private val handler by lazy { AndroidUtils.createHandler(handlerThread) }

    /**
     * Only the latest posted tasks are held for removal; older requests are silenced by the
     * generation check instead.
     */
    private var captureTask: java.lang.Runnable? = null
    private var saveTask: java.lang.Runnable? = null
    private val generation = AtomicInteger()

    fun captureHierarchy(callback: (CaptureState) -> Unit) {
        val activity = CreatorSdk.getCurrentActivity()
        val rootView = ActivityUtils.getRootView(activity)
        // Example: a first request gets token 1 and a second gets 2; when the first request's
        // hierarchy arrives, generation is 2, so it is ignored.
        val token = generation.incrementAndGet()
        val guarded: (CaptureState) -> Unit = { if (generation.get() == token) callback(it) }

        captureTask = java.lang.Runnable {
            ViewHierarchyBuilder.captureHierarchy(rootView,
                object : CreatorManager.PreviewConfigListener {
                    override fun onPreviewConfig(layoutPayload: ScreenLayoutPayload?) {
                        // Re-checked here so a cancelled or superseded request skips the
                        // screenshot, the temp file and the upload.
                        if (generation.get() != token) return
                        val capture = createCapture(layoutPayload)
                        guarded.invoke(CaptureState.Success.INSTANCE)
                        scheduleSave(capture, guarded)
                    }
                })
        }.also {
            handler.post(it)
        }
    }

    fun cancelCallbacks() {
        // Incrementing first covers a task that is already running, which removeCallbacks cannot
        // stop: that task will find its token stale.
        generation.incrementAndGet()
        captureTask?.let { handler.removeCallbacks(it) }
        saveTask?.let { handler.removeCallbacks(it) }
    }

    private fun scheduleSave(
        capture: Capture,
        callback: (CaptureState) -> Unit
    ) {
        saveTask = Runnable {
            sendCapture(capture, callback)
        }.also {
            handler.post(it)
        }
    }

    private fun sendCapture(
        capture: Capture,
        callback: (CaptureState) -> Unit
    ) {
        val captureString = capture.toJson().toString()
        // The file is deleted in both result branches once the uploader calls back.
        val file = writeTempFile("creator_hierarchy", captureString)

        captureApi.uploadScreenGrab(file) { result ->
            when (result) {
                is ApiResult.Success -> {
                    callback.invoke(
                        CaptureState.Cancelled.INSTANCE
                    )
                    deleteFile(file)
                }
                is ApiResult.Error -> {
                    callback.invoke(
                        CaptureState.Error(result.data)
                    )
                    deleteFile(file)
                }
            }
        }
    }

    private fun deleteFile(file: File) {
        if (file.delete()) {
            Logger.logCapture("File: $file deleted")
        }
    }

    private fun writeTempFile(prefix: String, content: String): File {
        // createTempFile adds a generated unique part between prefix and suffix, so overlapping
        // captures get separate files.
        val file = File.createTempFile(
            prefix,
            ".json",
            CreatorSdk.getInstance().application.cacheDir
        )

        try {
            FileOutputStream(file).apply {
                write(content.toByteArray())
                close()
            }
        } catch (e: IOException) {
        }

        return file
    }

    private fun createCapture(layoutPayload: ScreenLayoutPayload?): Capture {
        val captureProperties = CaptureProperties(true, true)

        val screenshot = captureScreenshot(100)
        // NO_WRAP keeps the base64 text on one line. With a null payload, Kotlin's toString on
        // null yields the text null, which is then encoded.
        val layoutString = base64Encode(layoutPayload?.toJson().toString())

        return Capture(
            CreatorSettings.appVersionName,
            CreatorSettings.INSTANCE.versionCode,
            CreatorSettings.INSTANCE.uniqueId,
            captureProperties,
            "",
            layoutString,
            screenshot
        )
    }

    private fun base64Encode(hierarchyString: String): String {
        return Base64.encodeToString(hierarchyString.toByteArray(), Base64.NO_WRAP)
    }

    private fun captureScreenshot(screenshotQuality: Int): String {
        return ViewHierarchyBuilder.captureScreenshotBase64(
            CreatorSdk.getCurrentActivity(),
            screenshotQuality,
            false
        )
    }
}
