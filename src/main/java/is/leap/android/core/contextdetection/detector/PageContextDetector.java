/*
 * Runs non-sequential page detection over a flow's pages, so the heaviest matching page is
 * reported at once through PageCallback, or null when none match. Target, shouldCache and the
 * WebView go along either way. detectPages records the current page id before starting, because
 * isEligible reads it. A page without prevId is always eligible, and one with prevId is eligible
 * if it is the current page or follows it. A null page list is treated as empty.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.FlowPage;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ViewNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects the current page among the given flow pages and reports it to the callback.
 */
public class PageContextDetector extends AbstractContextDetector implements JSLoader.JSListener,
        AbstractContextDetector.ContextCallback {

    private int currentPage;

    private final PageCallback callback;

    public interface PageCallback {

        void onPageReady(ViewNode target, boolean shouldCache, FlowPage page, WebView webView);
    }

    @Override
    boolean isSequential() {
        return false;
    }

    @Override
    public void onNoContext() {
        if (callback != null) callback.onPageReady(target, shouldCache, null, getWebView());
    }

    @Override
    public void onContextSelected(LeapContext context) {
        // The WebView is passed whether or not a page matched, as the stage detector does.
        if (callback != null) callback.onPageReady(target, shouldCache, (FlowPage) context, getWebView());
    }

    public void detectPages(ViewNode target, WebView webView, boolean shouldCache, boolean fromWeb, List<FlowPage> contextPages, int pageId) {
        this.currentPage = pageId;
        List<LeapContext> contexts = new ArrayList<>();
        if (contextPages != null) {
            contexts.addAll(contextPages);
        }
        startDetection(contexts, target, shouldCache, fromWeb, webView);
    }

    /**
     * Example with current page 3: a page with prevId 3 is eligible, page 3 itself is eligible,
     * and page 5 with prevId 4 is not. With -1, only pages without prevId or with id -1 pass.
     */
    boolean isOtherPage(FlowPage page, int lastPageId) {
        if (page.prevId == null) return false;
        if (lastPageId != -1 && page.prevId == lastPageId) return false;
        return lastPageId != page.id;
    }

    public PageContextDetector(PageCallback callback, AppExecutors executors) {
        super(executors, "Page");
        setStateCallback(this);
        this.callback = callback;
    }

    @Override
    boolean isEligible(LeapContext context) {
        FlowPage page = (FlowPage) context;
        return !isOtherPage(page, currentPage);
    }

}
