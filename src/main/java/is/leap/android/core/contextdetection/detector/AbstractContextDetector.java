/*
 * Runs one detection pass over a set of contexts. startDetection stores the contexts, the target
 * view tree and the WebView. It then either matches identifiers natively or first runs a script in
 * the WebView, whose reply arrives in onValueReceived. Both routes end in handleContexts, which
 * either picks the heaviest match at once or, for sequential detectors, picks among contexts whose
 * trigger is satisfied and otherwise keeps the rest pending and tracks clicks on their views.
 * Clicks come back through onViewClicked, which informs the click listener and resets the tracked
 * views. Subclasses supply isEligible and isSequential, and must set the state callback before
 * detection starts.
 */
package is.leap.android.core.contextdetection.detector;

import android.app.Activity;
import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.Stage;
import is.leap.android.core.data.model.ViewGraph;
import is.leap.android.core.data.model.ViewNode;
import is.leap.android.core.data.model.ViewReference;
import is.leap.android.core.logging.LogBuffer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Base for context detectors: matches contexts against the view tree, optionally queries a
 * WebView via JavaScript for web identifiers, and reports the result to callbacks.
 */
abstract class AbstractContextDetector implements JSLoader.JSListener, ViewClickListener {

    /**
     * Receives every identifier lookup, context weighting and instruction application made by this
     * class.
     */
    private final ContextMatcher contextMatcher;

    /**
     * Holds the click tracking attached to pending contexts' views; refreshViews and onViewClicked
     * reset it.
     */
    private final ViewStateUpdater viewUpdater;

    /**
     * Built with this detector as its listener, so script replies land in onValueReceived.
     */
    private final JSLoader jsLoader;

    /**
     * View tree of the current pass, kept so the later web reply and click handling match against
     * the same tree; reset clears it.
     */
    ViewNode target;

    /**
     * Weak, so the detector does not keep a WebView reachable on its own; getWebView returns null
     * once it is cleared or reset.
     */
    WeakReference<WebView> webViewRef;

    private final String detectorName;

    /**
     * Stored by startDetection so subclasses can report it back with the result.
     */
    protected boolean shouldCache;

    /**
     * Must be set before startDetection, because it is called without a null check.
     */
    private ContextCallback stateCallback;

    /**
     * Optional; onViewClicked checks it for null before use.
     */
    private ClickCallback clickListener;

    /**
     * Full list from the latest startDetection, read again by onValueReceived when the web reply
     * arrives.
     */
    private List<LeapContext> contexts;

    /**
     * Sequential contexts waiting for their trigger; a negative click resets views only when it
     * concerns one of these.
     */
    private List<LeapContext> pendingContexts;

    /** Keeps the web-identifier contexts whose native identifiers, if they have any, are found. */
    List<LeapContext> filterMatchedContexts(ViewNode target, List<LeapContext> contexts) {
        List<LeapContext> matched = new ArrayList<>();
        for (LeapContext next : contexts) {
            // Contexts without web identifiers are dropped here; a web context with no native
            // identifiers passes on web evidence alone, otherwise its native identifiers must also
            // match in the default language.
            if (next.hasWebIdentifiers && (!next.hasNativeIdentifiers() || isContextActive(
                    next.id, next.nativeIdentifiers, target, LeapCoreCache.defaultLanguage))) {
                matched.add(next);
            }
        }
        return matched;
    }

    /** Returns the attached {@link WebView}, or {@code null} if unset. */
    WebView getWebView() {
        return webViewRef == null ? null : webViewRef.get();
    }

    /** Selects the best matching context. */
    LeapContext selectContext(List<? extends LeapContext> list) {
        return contextMatcher.getHeaviestContext(list);
    }

    /** Returns {@code true} if the context passes subclass-specific eligibility rules. */
    abstract boolean isEligible(LeapContext context);

    /** Filters contexts to those that pass {@link #isEligible(LeapContext)}. */
    private List<LeapContext> filterByRules(List<LeapContext> contexts) {
        List<LeapContext> selected = new ArrayList<>();
        for (LeapContext next : contexts) {
            if (!isEligible(next)) continue;
            selected.add(next);
        }
        return selected;
    }

    /**
     * Contexts without web identifiers pass unchanged; the others need every web identifier
     * present in ids, so web identifiers [a, b] against ids [a] stop at b and drop the context.
     * When ids is empty, every context that needs web identifiers is dropped.
     */
    private List<LeapContext> filterByIdentifiers(List<LeapContext> contexts, List<String> ids) {
        List<LeapContext> filtered = new ArrayList<>();
        if (contexts != null && !contexts.isEmpty()) {
            for (LeapContext next : contexts) {
                List<String> webIds = next.webIdentifiers;
                if (webIds == null || webIds.isEmpty()) {
                    filtered.add(next);
                } else {
                    if (ids.isEmpty()) {
                        LeapLogger.leapContext(next + ": No Web Identifier is identified");
                        continue;
                    }
                    boolean allMatched = true;
                    for (String webId : webIds) {
                        if (!ids.contains(webId)) {
                            LeapLogger.leapContext(next + ": Web Identifier: " + webId + " not identified");
                            LogBuffer.logFinderResult(next.name, false);
                            LeapLogger.leapContext(next + " is not identified");
                            LogBuffer.logFinderResult(next.name, false);
                            allMatched = false;
                            break;
                        }
                        LeapLogger.leapContext(next + ": Web Identifier: " + webId + " identified");
                    }
                    if (allMatched) {
                        filtered.add(next);
                        LeapLogger.leapContext(next + " is identified successfully");
                    }
                }
            }
        }
        return filtered;
    }

    /**
     * Native-only route: matches the non-web identifiers against target and hands the surviving
     * contexts to handleContexts with fromWeb false.
     */
    private void detectContexts() {
        List<Integer> ids = matchContextIds(buildIdentifierMap(this.contexts, false), target);
        List<LeapContext> filtered = filterByIds(this.contexts, ids);
        handleContexts(target, filtered, false);
    }

    /** Filters contexts whose IDs appear in the provided list. */
    List<LeapContext> filterByIds(List<LeapContext> contexts, List<Integer> ids) {
        List<LeapContext> filtered = new ArrayList<>();
        if (contexts != null && !contexts.isEmpty()) {
            // Output follows the order of ids, not of contexts; an id listed twice adds its
            // context twice, and an empty ids list yields an empty result.
            for (Integer id : ids) {
                for (LeapContext next : contexts) {
                    if (next.id != id) continue;
                    filtered.add(next);
                }
            }
        }
        return filtered;
    }

    /** Maps each qualifying context to its resolved {@link ViewReference}. */
    Map<LeapContext, ViewReference> getContextModels(List<? extends LeapContext> contexts, boolean allowCached) {
        return contextMatcher.getInstructionMap(contexts, allowCached);
    }

    /** Collects unique web identifiers from the given contexts. */
    private Set<String> collectWebIdentifiers(List<LeapContext> contexts) {
        // Keeps first-seen order and drops identifiers shared by several contexts.
        Set<String> webIds = new LinkedHashSet<>();
        // A null or empty input gives null, which requestMatchedIds treats as nothing to ask the
        // WebView; contexts that merely lack web identifiers give an empty set instead.
        if (contexts == null || contexts.isEmpty()) return null;
        for (LeapContext context : contexts) {
            List<String> ids = context.webIdentifiers;
            if (ids == null || ids.isEmpty()) continue;
            webIds.addAll(ids);
        }
        return webIds;
    }

    /** Returns the IDs of the contexts matched against the given view tree. */
    List<Integer> matchContextIds(Map<Integer, List<String>> map, ViewNode target) {
        return contextMatcher.identifyLists(detectorName, map, target);
    }

    private boolean isPendingContext(LeapContext context) {
        if (pendingContexts != null && !pendingContexts.isEmpty()) {
            for (LeapContext c : pendingContexts) {
                // Compares ids rather than object identity, so any context with a pending id
                // counts as pending.
                if (c.id == context.id) return true;
            }
        }
        return false;
    }

    /** Builds a map of context IDs to their identifier lists. */
    Map<Integer, List<String>> buildIdentifierMap(List<? extends LeapContext> contexts, boolean includeWeb) {
        return contextMatcher.collectIdentifiers(contexts, includeWeb);
    }

    /** Asks the WebView which web identifiers are present, or detects natively if there are none to ask for. */
    private void requestMatchedIds(WebView webView) {
        Set<String> ids = collectWebIdentifiers(contexts);
        if (ids == null) {
            detectContexts();
            return;
        }
        String js = JSMaker.buildMatchedIdsScript(ids);
        // If no script can be built, detection falls back to the native route so the callback
        // still gets an answer.
        if (js == null || js.isEmpty()) {
            detectContexts();
        } else {
            // The reply comes back to onValueReceived, which reads this.contexts and target as
            // startDetection left them.
            jsLoader.loadScript(webView, js, "javascript:getMatchedIds", true);
        }
    }

    void setStateCallback(ContextCallback callback) {
        this.stateCallback = callback;
    }

    public void setClickListener(ClickCallback clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Takes the instruction from an Assist, LeapFlowDiscovery or Stage; if a context is more than
     * one of these, the last matching check wins. Other types, or a missing instruction, change
     * nothing.
     */
    private void applyInstruction(ViewNode target, LeapContext context) {
        Instruction instruction = null;
        if (context instanceof Assist) {
            instruction = ((Assist) context).instruction;
        }
        if (context instanceof LeapFlowDiscovery) {
            instruction = ((LeapFlowDiscovery) context).instruction;
        }
        if (context instanceof Stage) {
            instruction = ((Stage) context).instruction;
        }
        if (instruction == null) return;
        contextMatcher.detectAndApply(target, instruction);
    }

    /** Selects the best context from a group and notifies the callback. */
    private void selectAndNotify(ViewNode target, List<LeapContext> contexts, ContextCallback callback) {
        // The chosen context's instruction is applied to the tree before the callback hears of it.
        LeapContext selected = selectContext(contexts);
        applyInstruction(target, selected);
        callback.onContextSelected(selected);
    }

    /** Selects a ready context, or keeps the pending ones and tracks clicks on their views. */
    void handleContexts(ViewNode target, List<LeapContext> contexts, boolean fromWeb) {
        if (contexts != null && !contexts.isEmpty()) {
            // Non-sequential detectors pick the heaviest of all matches at once.
            if (!isSequential()) {
                selectAndNotify(target, contexts, stateCallback);
            } else {
                List<LeapContext> ready = new ArrayList<>();
                List<LeapContext> pending = new ArrayList<>();
                // Sequential detectors split the matches by whether each trigger is already
                // satisfied.
                for (LeapContext context : contexts) {
                    if (context.isTriggerSatisfied()) {
                        ready.add(context);
                    } else {
                        pending.add(context);
                    }
                }
                // Any ready context wins over pending ones, and pendingContexts then keeps its
                // earlier value.
                if (!ready.isEmpty()) {
                    selectAndNotify(target, ready, stateCallback);
                    return;
                }
                // Pending contexts are not reported to the state callback; their instructions are
                // applied and their views get click tracking, so a later click decides the outcome
                // through onViewClicked.
                pendingContexts = pending;
                for (LeapContext next : pending) {
                    applyInstruction(target, next);
                }
                // fromWeb serves as both allowCached and shouldCache, so on the web route
                // references without a native view are registered through the WebView.
                updateViews(getContextModels(pending, fromWeb), fromWeb);
            }
        } else stateCallback.onNoContext();
    }

    /** Filters, optionally queries web, then selects and applies the best context. */
    void startDetection(List<LeapContext> contexts, ViewNode target, boolean shouldCache,
                        boolean fromWeb, WebView webView) {
        // State is stored before any branch, because the web reply and click callbacks read it
        // later.
        this.contexts = contexts;
        this.target = target;
        this.shouldCache = shouldCache;
        this.webViewRef = new WeakReference<>(webView);
        // contexts must be non-null here; an empty list ends the pass with onNoContext.
        if (contexts.isEmpty()) {
            stateCallback.onNoContext();
        } else {
            // Eligibility only decides whether the pass continues; the matching below runs over
            // this.contexts.
            List<LeapContext> selected = filterByRules(contexts);
            if (selected.isEmpty()) {
                stateCallback.onNoContext();
            } else if (fromWeb) {
                requestMatchedIds(webView);
            } else {
                detectContexts();
            }
        }
    }

    /** Attaches click tracking to the resolved views. */
    void updateViews(Map<LeapContext, ViewReference> models, boolean shouldCache) {
        viewUpdater.updateContextViews(models, shouldCache, getWebView());
    }

    /** Checks if the context are applicable based on the identifiers. */
    boolean isContextActive(int contextId, List<String> identifiers, ViewNode target, String language) {
        // Returns false when there is no current activity or no cached view graph; otherwise the
        // matcher also gets the activity's simple class name.
        Activity activity = LeapCoreInternal.getCurrentActivity();
        if (activity == null) return false;
        String activityName = activity.getClass().getSimpleName();
        ViewGraph graph = LeapCoreCache.discoveryState;
        if (graph == null) return false;
        return contextMatcher.identifyWithNativeIdentifiers(
                detectorName, contextId, identifiers, target, language, activityName, graph);
    }

    public AbstractContextDetector(AppExecutors executors, String name) {
        // Passes itself to ViewStateUpdater and JSLoader, so clicks and script replies come back
        // to onViewClicked and onValueReceived.
        this.contextMatcher = new ContextMatcher();
        this.viewUpdater = new ViewStateUpdater(this, executors);
        this.jsLoader = new JSLoader(this, executors);
        this.detectorName = name;
    }

    abstract boolean isSequential();

    /** Releases references and clears the pending contexts. */
    public void reset() {
        // getWebView returns null afterwards; pendingContexts is emptied in place rather than
        // replaced.
        target = null;
        webViewRef = null;
        if (pendingContexts == null) return;
        pendingContexts.clear();
    }

    /** Resets the views tracked by this detector. */
    public void refreshViews() {
        viewUpdater.resetViews(getWebView());
    }

    @Override
    public void onValueReceived(JSONObject values) {
        LeapLogger.leapContext("Web response: " + values);
        // A null reply ends the pass with no context.
        if (values == null) {
            stateCallback.onNoContext();
            return;
        }
        List<String> ids = JSMaker.parseStringList(values, "ids");
        // The final candidates are the natively matched contexts plus web contexts whose web
        // identifiers were all found and whose native identifiers, if any, also match; they go on
        // with fromWeb true.
        List<LeapContext> filtered = filterByIdentifiers(this.contexts, ids);
        List<LeapContext> byToggles = filterMatchedContexts(target, filtered);
        // Native matching is redone on the tree stored by startDetection.
        List<Integer> storedIds = matchContextIds(buildIdentifierMap(this.contexts, false), target);
        List<LeapContext> storedFiltered = filterByIds(this.contexts, storedIds);
        storedFiltered.addAll(byToggles);
        handleContexts(target, storedFiltered, true);
    }

    /**
     * Reports the result of a pass; a sequential pass that leaves only pending contexts calls
     * neither method.
     */
    interface ContextCallback {
        void onContextSelected(LeapContext context);

        void onNoContext();
    }

    interface ClickCallback {
        void onContextClicked(LeapContext context, boolean res);
    }

    /**
     * Handles user clicks: notifies the click listener and, unless the click concerns a
     * context that is not pending, resets the tracked views.
     */
    @Override
    public void onViewClicked(LeapContext context, boolean res) {
        // A positive click always resets tracked views, while a negative one resets them only for
        // a pending context. With no click listener, a positive click follows the negative path
        // without any notification.
        if (clickListener != null && res) {
            clickListener.onContextClicked(context, true);
        } else {
            if (clickListener != null) {
                clickListener.onContextClicked(context, false);
            }
            if (!isPendingContext(context)) return;
        }
        viewUpdater.resetViews(getWebView());
    }

}
