/*
 * Ties configured identifiers to live views through the shared caches in LeapCoreCache. An
 * identifier's anchor is looked up, ViewMatcher searches the tree only when the wrapper is
 * inactive, and the hit or miss is stored in viewWrappers. List detection applies that check to
 * every context for the current activity, and mapInstructions pairs contexts with ViewReferences.
 * detectAndApply writes one instruction's pointer view, scroll container and app bar back onto it.
 * The only state of its own is collapsingToolbarFound.
 */
package is.leap.android.core.contextdetection.detector;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.contextdetection.finder.ViewMatcher;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ActivityAnchor;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ViewGraph;
import is.leap.android.core.data.model.ViewNode;
import is.leap.android.core.data.model.ViewRef;
import is.leap.android.core.data.model.ViewReference;
import is.leap.android.core.logging.LogBuffer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves the on-screen view for an instruction's identifier and finds the container the pointer
 * should scroll with.
 */
public class ContextMatcher {

  /**
   * Set by resolveContainer when the upward walk meets a CollapsingToolbarLayout; detectAndApply
   * reads it and resets it, so a stale true would attach an app bar to the next instruction.
   */
  boolean collapsingToolbarFound = false;

  /**
   * Hidden identifiers are searched again in the live tree and the result is cached; unavailable
   * ones return null without a search; any other identifier is served from the cache. An unknown
   * trail returns null.
   */
  View detectView(String trail, ViewNode rootNode, String language, ViewGraph viewGraphData) {
    // An identifier with no anchor in contextItems is not configured at all.
    ActivityAnchor activityAnchor = LeapCoreCache.contextItems.get(trail);
    if (activityAnchor == null) return null;

    // Only this branch touches the view tree; the other two read the cache alone.
    if (LeapCoreCache.isViewWrapperInactive(trail)) {
      View view = ViewMatcher.findTargetView(
          trail, rootNode, activityAnchor, language, viewGraphData);
      if (view != null) {
        // Caching a weak reference keeps the detector from holding a destroyed activity's views
        // alive.
        ViewRef viewRef = new ViewRef(true, new WeakReference<>(view));
        // This put replaces any earlier entry for the same trail.
        LeapCoreCache.viewWrappers.put(trail, viewRef);
        return view;
      } else {
        // A miss is cached too, so later lookups see the identifier as checked but without a view.
        ViewRef viewRef = new ViewRef(true);
        LeapCoreCache.viewWrappers.put(trail, viewRef);
        return null;
      }

    } else if (LeapCoreCache.isWrapperViewUnavailable(trail)) {
      return null;
    }

    return LeapCoreCache.getVisibleWrapperView(trail);
  }

  /**
   * Returns null, not an empty map, for a null or empty list, so callers must check for null.
   */
  Map<LeapContext, ViewReference> getInstructionMap(
      List<? extends LeapContext> contexts, boolean saasRendering) {
    if (contexts == null || contexts.isEmpty()) return null;

    // forContext false means only triggered contexts are mapped, so the map can be empty even for
    // a non-empty list.
    return mapInstructions(contexts, saasRendering, false);
  }

  private boolean isHorizontallyScrollable(View view) {
    boolean canScroll = false;
    try {
      if (view != null) {
        // Either direction counts, so a row already scrolled to its far end still reads as
        // scrollable.
        canScroll = view.canScrollHorizontally(1) || view.canScrollHorizontally(-1);
      }
    } catch (NullPointerException ignored) {
    }
    return canScroll;
  }

  /**
   * Only weights above zero count, so a list whose weights are all zero or negative yields null.
   * On ties the first context with that weight wins.
   */
  LeapContext getHeaviestContext(List<? extends LeapContext> vpContexts) {
    LeapContext heaviestContext = null;
    // Starting at 0 is what excludes weights of zero or below. With weights 2, 5, 5 the first 5
    // wins, and with 0 and -1 the result is null.
    int maxWeight = 0;

    for (int i = 0; i < vpContexts.size(); i++) {
      LeapContext context = vpContexts.get(i);
      if (context == null) continue;

      int weight = context.weight;
      if (weight > maxWeight) {
        maxWeight = weight;
        heaviestContext = context;
      }
    }
    return heaviestContext;
  }

  List<Integer> identifyLists(
      String leapType, Map<Integer, List<String>> listItemMap, ViewNode rootNode) {
    // The default language is read from the cache at each call, not fixed once.
    return identifyListsWithDefault(leapType, listItemMap, rootNode, LeapCoreCache.defaultLanguage);
  }

  /**
   * Returns the ids of the contexts whose identifiers all resolve in the current activity. With no
   * current activity it returns an empty list without logging.
   */
  List<Integer> identifyListsWithDefault(
      String leapType, Map<Integer, List<String>> listItemMap,
      ViewNode rootNode, String language) {
    List<Integer> identifiedItems = new ArrayList<>();
    List<Integer> unidentifiedItems = new ArrayList<>();
    // The results and both log lines follow the map's own key order.
    Set<Integer> keys = listItemMap.keySet();

    Activity currentActivity = LeapCoreInternal.getCurrentActivity();
    if (currentActivity == null) return identifiedItems;

    // The simple class name is the key identifyWithNativeIdentifiers uses in contextItemsByType.
    String activityName = currentActivity.getClass().getSimpleName();

    // Contexts with no identifiers are skipped and appear in neither the identified nor the
    // unidentified log.
    for (int ctxId : keys) {
      List<String> nativeIdentifiers = listItemMap.get(ctxId);
      if (nativeIdentifiers == null || nativeIdentifiers.isEmpty()) continue;

      // discoveryState is read for each context; while it is null, every context with identifiers
      // counts as unidentified.
      ViewGraph viewGraph = LeapCoreCache.discoveryState;
      boolean identified = false;
      if (viewGraph != null) {
        identified = identifyWithNativeIdentifiers(
            leapType, ctxId, nativeIdentifiers, rootNode, language, activityName, viewGraph);
      }

      if (identified) {
        identifiedItems.add(ctxId);
      } else {
        unidentifiedItems.add(ctxId);
      }
    }

    if (!unidentifiedItems.isEmpty()) {
      LeapLogger.leapContext(leapType + " list not identified: " + unidentifiedItems.toString());
    }

    if (!identifiedItems.isEmpty()) {
      LeapLogger.leapContext(leapType + " list identified: " + identifiedItems.toString());
    }

    return identifiedItems;
  }

  /**
   * Web identifiers are taken only when rendering for the web and the context has them; native
   * identifiers only when not rendering for the web and the context has none. In the other two
   * cases the context maps to an empty list, and order follows the input list.
   */
  Map<Integer, List<String>> collectIdentifiers(
      List<? extends LeapContext> contexts, boolean saasRendering) {
    if (contexts == null || contexts.isEmpty()) return null;

    // LinkedHashMap keeps input order. A repeated id keeps its first position but takes the later
    // context's list.
    Map<Integer, List<String>> identifiersList = new LinkedHashMap<>();

    for (LeapContext context : contexts) {
      if (context == null) continue;

      List<String> allIdentifiers = new ArrayList<>();
      if (saasRendering && context.hasWebIdentifiers) {
        if (context.webIdentifiers != null) {
          allIdentifiers.addAll(context.webIdentifiers);
        }
      }
      if (!saasRendering && !context.hasWebIdentifiers) {
        if (context.nativeIdentifiers != null) {
          allIdentifiers.addAll(context.nativeIdentifiers);
        }
      }

      // Every non-null context gets an entry, even when its list is empty.
      identifiersList.put(context.id, allIdentifiers);
    }

    return identifiersList;
  }

  /**
   * With forContext false only contexts with an active trigger are mapped. Contexts without an
   * instruction are skipped, and a null context list throws.
   */
  public static Map<LeapContext, ViewReference> mapInstructions(
      List<? extends LeapContext> contexts, boolean saasRendering, boolean forContext) {
    // A HashMap keeps no order, and keys rely on LeapContext equality, so an equal later context
    // replaces an earlier entry.
    Map<LeapContext, ViewReference> instructionMap = new HashMap<>();

    for (LeapContext context : contexts) {
      // With forContext true every context is mapped, whatever its trigger state.
      if (forContext || context.hasActiveTrigger()) {

        Instruction instruction = LeapContext.getInstruction(context);
        if (instruction == null) continue;

        // Web contexts under web rendering keep the identifier string; all others keep the pointer
        // view already resolved on the instruction.
        ViewReference viewReference = saasRendering && context.hasWebIdentifiers ?
            new ViewReference(instruction.assistInfo.identifier, forContext) :
            new ViewReference(instruction.getPointerView(), forContext);

        instructionMap.put(context, viewReference);
      }
    }

    return instructionMap;
  }

  /**
   * The pointer view is cleared when nothing is found, so an earlier match never outlives a failed
   * detection.
   */
  public void detectAndApply(ViewNode rootNode, Instruction instruction) {
    // Without assistInfo it returns before clearing, so an earlier pointer view stays on the
    // instruction.
    if (instruction.assistInfo == null) return;

    String language = LeapCoreCache.defaultLanguage;
    ViewGraph graph = LeapCoreCache.discoveryState;
    // A missing discovery state counts as not found, so the pointer view is cleared below.
    View view = graph != null ?
        detectView(instruction.assistInfo.identifier, rootNode, language, graph) : null;

    if (view == null) {
      instruction.setPointerView(null);
      return;
    }

    instruction.setPointerView(view);

    // This must run before the flag check, because the flag is set during this walk.
    View validatedScrollable = resolveContainer(view);

    if (collapsingToolbarFound) {
      // The app bar search starts from the target view, not from the toolbar, and climbs to the
      // nearest AppBarLayout.
      instruction.setAppBarLayoutView(findAppBarLayout(view));
      // The flag is reset only on this path; a walk that never meets a toolbar leaves it false.
      collapsingToolbarFound = false;
    }

    // This is null when no vertical scroller exists or a collapsing toolbar came first, and it
    // overwrites any earlier scroll view.
    instruction.setScrollView(validatedScrollable);
  }

  /**
   * True only for views that scroll sideways but not up or down; resolveContainer skips these and
   * keeps looking for a vertical scroller.
   */
  private boolean isFullyScrollable(View view) {
    return isHorizontallyScrollable(view) && !isVerticallyScrollable(view);
  }

  /**
   * Every identifier must resolve. The first missing anchor, failed hidden search or unavailable
   * view stops the loop and returns false. Identifiers whose anchor has no idParams are passed
   * over and count as present.
   */
  boolean identifyWithNativeIdentifiers(
      String leapType,
      int ctxId,
      List<String> nativeIdentifiers,
      ViewNode rootNode,
      String language,
      String activityName,
      ViewGraph viewGraph) {

    LeapLogger.leapContext("Detecting " + leapType + " ID : " + ctxId + " with " +
        "native identifiers: " + nativeIdentifiers.toString());

    // Anchors are grouped by activity simple name first, then by identifier.
    Map<String, ActivityAnchor> activityAnchors = LeapCoreCache.contextItemsByType.get(activityName);
    if (activityAnchors == null || activityAnchors.isEmpty()) {
      String msg = "No identifier configured in activity: " + activityName;
      LogBuffer.logFinderMessage(msg);
      LeapLogger.leapContext(msg);
      return false;
    }

    // Starting true means an empty identifier list returns true.
    boolean viewPresent = true;

    for (String nativeIdentifier : nativeIdentifiers) {
      ActivityAnchor activityAnchor = activityAnchors.get(nativeIdentifier);

      // Check if nativeIdentifier is supported for current activity
      if (activityAnchor == null) {
        String msg = leapType + " ID : " + ctxId + " with identifier ID : " +
            nativeIdentifier + " not found" + " in activity : " + activityName;

        LeapLogger.leapContext(msg);

        viewPresent = false;
        break;
      }

      if (activityAnchor.idParams == null) continue;

      // if nativeIdentifier is supported for current activity
      if (LeapCoreCache.isViewWrapperInactive(nativeIdentifier)) {

        // This is the same search and caching as detectView, so each method sees the other's
        // results through viewWrappers. An identifier that is neither inactive nor unavailable
        // counts as present without a search.
        View view = ViewMatcher.findTargetView(
            nativeIdentifier, rootNode, activityAnchor, language, viewGraph);

        if (view != null) {
          ViewRef viewRef = new ViewRef(true, new WeakReference<>(view));
          LeapCoreCache.viewWrappers.put(nativeIdentifier, viewRef);
        } else {
          ViewRef viewRef = new ViewRef(true);
          LeapCoreCache.viewWrappers.put(nativeIdentifier, viewRef);

          String msg = leapType + " ID : " + ctxId + " failed with Identifier:" +
              " " + nativeIdentifier;

          LeapLogger.leapContext(msg);

          viewPresent = false;
          break;
        }

      } else if (LeapCoreCache.isWrapperViewUnavailable(nativeIdentifier)) {

        // This branch fails without searching the tree again.
        String msg = leapType + " ID : " + ctxId + " failed with Identifier: " +
            nativeIdentifier + " : view doesn't Exist";

        LeapLogger.leapContext(msg);

        viewPresent = false;
        break;
      }
    }

    if (viewPresent) {
      LeapLogger.leapContext(leapType + " ID : " + ctxId + " identified successfully");
    }

    return viewPresent;
  }

  private boolean isVerticallyScrollable(View view) {
    boolean canScroll = false;
    try {
      if (view != null) {
        canScroll = view.canScrollVertically(1) || view.canScrollVertically(-1);
      }
    } catch (NullPointerException ignored) {
    }

    return canScroll;
  }

  /**
   * Walks up the parents to the nearest AppBarLayout and returns null once a parent is not a
   * ViewGroup.
   */
  private View findAppBarLayout(View view) {
    if (view == null) {
      return null;
    } else if ("com.google.android.material.appbar.AppBarLayout".equals(view.getClass().getCanonicalName()) ||
        "com.google.android.material.appbar.AppBarLayout".equals(view.getClass().getCanonicalName())) {
      return view;
    }

    // At the top of the tree the parent is not a ViewGroup, which ends the walk with null.
    ViewParent parent = view.getParent();
    if (parent instanceof ViewGroup) {
      return findAppBarLayout((View) parent);
    }

    return null;
  }

  private boolean isCollapsingToolbar(View view) {
    // Matching by name string needs no compile-time link to the Material library, and a subclass
    // has a different name, so it does not match.
    return "com.google.android.material.appbar.CollapsingToolbarLayout".equals(view.getClass().getCanonicalName()) ||
        "com.google.android.material.appbar.CollapsingToolbarLayout".equals(view.getClass().getCanonicalName());
  }

  private View findAncestorContainer(View view) {
    ViewParent parent = view.getParent();
    if (parent instanceof ViewGroup) {
      // This recurses into resolveContainer, so the walk depth is bounded by the tree depth.
      return resolveContainer((View) parent);
    }
    return null;
  }

  /**
   * Walks up from the view to the nearest vertically scrollable ViewGroup. It stops with null at a
   * CollapsingToolbarLayout, raising the flag instead, and passes over containers that scroll only
   * sideways.
   */
  View resolveContainer(View view) {
    if (view == null) return null;

    // Checked before the scroll tests on every step. Button, then LinearLayout, then
    // CollapsingToolbarLayout gives null with the flag set. Button, then RecyclerView, returns the
    // RecyclerView before any toolbar above it is reached.
    if (isCollapsingToolbar(view)) {
      collapsingToolbarFound = true;
      return null;
    }

    // The starting view itself is returned when it is a vertically scrollable ViewGroup.
    if (view instanceof ViewGroup) {

      ViewGroup viewGroup = (ViewGroup) view;

      // A row that scrolls only sideways is passed over and the search goes on from its parent.
      if (isFullyScrollable(viewGroup)) {
        return findAncestorContainer(view);
      }

      if (isVerticallyScrollable(viewGroup)) {
        return viewGroup;
      }
    }

    return findAncestorContainer(view);
  }
}
