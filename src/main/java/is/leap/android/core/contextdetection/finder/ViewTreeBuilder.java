/*
 * Builds a filtered snapshot of an Android view hierarchy as ViewNode objects held in a ViewGraph.
 * buildViewTree publishes a fresh graph in LeapCoreCache.discoveryState, then buildNode recurses
 * depth-first: each child is built first and kept only if visible, sized and horizontally on
 * screen, and only kept children are put in the graph. Kept siblings then get clipped union bounds
 * from computeBounds, are sorted by Z, and lose members covered by a higher sibling; leaf views
 * survive only if they look interactive. registerNode finally walks the kept tree from the root
 * and indexes every node by short id, text, content description and tag, with filters read from
 * LeapCoreCache.
 */
package is.leap.android.core.contextdetection.finder;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Color2;
import is.leap.android.core.data.model.ViewGraph;
import is.leap.android.core.data.model.ViewNode;
import is.leap.android.core.data.model.g0.DoNotFilterOptions;
import is.leap.android.core.data.model.g0.NoHideDescendantsFilter;
import is.leap.android.core.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewTreeBuilder {

  /**
   * Orders nodes by ascending elevation; a node without a view compares equal, so the stable sort
   * keeps its place, and afterwards a higher index means drawn on top.
   */
  private static int compareByZ(ViewNode o1, ViewNode o2) {
    View view1 = o1.getView();
    View view2 = o2.getView();
    if (view1 == null || view2 == null) return 0;

    float z1 = view1.getZ();
    float z2 = view2.getZ();
    return Float.compare(z1, z2);
  }

  private static void sortByZ(List<ViewNode> siblings) {
    Collections.sort(siblings, (o1, o2) -> compareByZ(o1, o2));
  }

  /**
   * A clickable node returns its own visible rect; otherwise the result is the union of the
   * children's bounds, clipped to this node's visible rect. Example: children (10,10,50,50) and
   * (40,20,100,60) give union (10,10,100,60), and a parent rect (0,0,80,80) clips it to
   * (10,10,80,60).
   */
  private static Rect computeBounds(
      ViewNode currentNode, ViewGraph viewGraph) {

    boolean isClickable = isClickableNode(currentNode);
    if (isClickable) {
      return currentNode.visibleRect;
    }

    if (currentNode == null || currentNode.hasNoChildren()) return null;

    Rect groupRect = new Rect();
    boolean firstChild = true;
    List<ViewNode> children = viewGraph.getNodes(currentNode.getChildIds());

    for (ViewNode viewNode : children) {
      // Bounds are usually already set by the deeper buildNode call, so recursion only runs for
      // children not yet measured.
      Rect bounds = viewNode.bounds != null ? viewNode.bounds :
          computeBounds(viewNode, viewGraph);

      if (bounds == null) {
        // A child with no bounds still counts by its own rect unless its background alpha is under
        // the ignore limit.
        boolean belowAlpha = isBelowAlpha(viewNode, LeapCoreCache.viewAlphaIgnoreLimit);
        if (!belowAlpha) {
          bounds = viewNode.visibleRect;
        } else {
          continue;
        }
      }

      groupRect.left = firstChild ? bounds.left : Math.min(groupRect.left, bounds.left);
      groupRect.top = firstChild ? bounds.top : Math.min(groupRect.top, bounds.top);
      groupRect.right = firstChild ? bounds.right : Math.max(groupRect.right, bounds.right);
      groupRect.bottom = firstChild ? bounds.bottom : Math.max(groupRect.bottom, bounds.bottom);
      firstChild = false;
    }

    // this use case occurs when only ignore views present
    if (groupRect.isEmpty()) {

      if (isBelowAlpha(currentNode, LeapCoreCache.viewAlphaIgnoreLimit)) {
        return null;
      }

      // group does not have bounds, then take its own bounds
      groupRect = currentNode.visibleRect;
    } else if (!isClickableNode(currentNode) && isOnScreen(currentNode)) {
      // instead of groupRect, use its own bounds
      groupRect = currentNode.visibleRect;
    }

    // Each side is clamped separately so the result never reaches outside the node's visible rect.
    if (groupRect.left < currentNode.visibleRect.left) {
      groupRect.left = currentNode.visibleRect.left;
    }

    if (groupRect.top < currentNode.visibleRect.top) {
      groupRect.top = currentNode.visibleRect.top;
    }

    if (groupRect.right > currentNode.visibleRect.right) {
      groupRect.right = currentNode.visibleRect.right;
    }

    if (groupRect.bottom > currentNode.visibleRect.bottom) {
      groupRect.bottom = currentNode.visibleRect.bottom;
    }

    return groupRect;
  }

  /**
   * Only solid ColorDrawable backgrounds report an alpha; any other drawable counts as fully
   * transparent (0).
   */
  private static int getBackgroundAlpha(View view) {
    if (view == null) return 0;

    Drawable bg = view.getBackground();
    if (bg == null) return 0;

    if (bg instanceof ColorDrawable) {
      return Color.alpha(((ColorDrawable) bg).getColor());
    }

    return 0;
  }

  /**
   * A null view, an unknown background colour or a zero-alpha colour all count as plain, which
   * makes a leaf non-interactive in isInteractive unless another test passes.
   */
  private static boolean isPlainView(View view) {
    if (view == null) return true;

    Color2 backgroundColor = ViewMatcher.getBackgroundColor(view);
    if (backgroundColor == null) return true;

    return backgroundColor.alpha == 0;
  }

  public static ViewNode buildViewTree(Activity activity, View rootView, int maxWidth) {
    // The wrapper node exists only to give the graph a root id; the real root is built separately
    // below.
    ViewNode droppedNode = new ViewNode(rootView, null, 0);  // dummy root wrapper

    ViewGraph tempGraph = new ViewGraph(droppedNode.uuid, droppedNode);
    // The graph is published before building, and registerNode later indexes into whatever
    // discoveryState holds.
    LeapCoreCache.discoveryState = tempGraph;

    ViewNode finalRootNode = buildNode(activity, rootView, null, 0, maxWidth, tempGraph);

    // A filtered-out root returns null and leaves the graph without index entries.
    if (finalRootNode != null) {
      registerNode(LeapCoreCache.discoveryState, finalRootNode);
    }

    return finalRootNode;
  }

  private static List<String> collectNames(List<ViewNode> siblings) {
    List<String> ids = new ArrayList<>();
    for (ViewNode node : siblings) {
      ids.add(node.uuid);
    }
    return ids;
  }

  private static ViewNode buildNode(
      Activity activity, View rView, ViewNode parentNode, int index,
      int maxWidth, ViewGraph viewGraph) {

    if (rView == null) return null;

    String parentId = parentNode == null ? null : parentNode.uuid;

    ViewNode viewNode = new ViewNode(rView, parentId, index);

    // These flags mark text and image content; attachChildren and removeOverlapping read them as
    // signs of interactive content.
    if (isTextView(rView)) {
      viewNode.setEnabled(true);
    } else if (isImageView(rView)) {
      viewNode.setChecked(true);
    }

    String resId = getResourceName(rView);
    viewNode.setResourceId(resId);
    viewNode.setTag(rView.getClass().getCanonicalName());

    String tagString = ViewMatcher.getTagString(rView);
    if (tagString != null) {
      viewNode.setText(tagString);
    }

    CharSequence contentDesc = rView.getContentDescription();
    if (contentDesc != null) {
      viewNode.setContentDesc(contentDesc.toString().trim());
    }

    if (rView instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) rView;
      List<ViewNode> children = new ArrayList<>();

      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        View childView = viewGroup.getChildAt(i);

        if (childView == null) continue;

        // The rect is measured here but assigned after recursion, because the child's node is only
        // created inside the recursive call.
        Rect visibleRect = AppUtils.getViewBounds(childView, activity);
        ViewNode childNode = buildNode(
            activity, childView, viewNode, i, maxWidth, viewGraph);

        if (childNode == null) continue;

        childNode.visibleRect = visibleRect;
        // An ignored child is built but never added to the graph or to this node's children.
        boolean ignore = shouldIgnore(childView, maxWidth, visibleRect);

        if (!ignore) {
          viewGraph.putNode(childNode.uuid, childNode);
          children.add(childNode);
        }
      }

      // Bounds must be set before sorting and overlap removal, since removeOverlapping compares
      // them.
      for (ViewNode child : children) {
        Rect bounds = computeBounds(child, viewGraph);
        child.bounds = bounds;
      }

      if (children.size() > 1) {
        sortByZ(children);
        removeOverlapping(children);
      }

      removeExcludedChildren(rView, children, LeapCoreCache.noHideDescendantsFilter);

      // Views of a listed class are always kept, even with no children.
      if (matchesClassFilter(rView, LeapCoreCache.doNotFilterOptions)) {
        return attachChildren(children, viewNode);
      }

      // An empty group survives only if it is clickable, focusable or long-clickable.
      if (!children.isEmpty()) {
        return attachChildren(children, viewNode);
      } else if (isNonInteractive(rView)) {
        return null;
      }

      return attachChildren(children, viewNode);
    } else {
      boolean interactive = isInteractive(rView, LeapCoreCache.doNotFilterOptions);
      if (!interactive) {
        LeapLogger.viewFinder("Invalid view: removed: " + rView);
        return null;
      }

      return viewNode;
    }
  }

  private static boolean matchesClassFilter(View rView, DoNotFilterOptions doNotFilterOptions) {
    boolean doNotFilter = doNotFilterOptions != null && doNotFilterOptions.classNames != null;
    return doNotFilter && doNotFilterOptions.classNames.contains(
        rView.getClass().getCanonicalName());
  }

  /**
   * Marks the parent focused when any kept child carries the text or image flag, and stores child
   * ids in their sorted, filtered order.
   */
  private static ViewNode attachChildren(List<ViewNode> children, ViewNode viewNode) {
    boolean containsInteractive = false;
    for (ViewNode node : children) {
      if (node.isEnabled() || node.isChecked()) {
        containsInteractive = true;
        break;
      }
    }

    viewNode.setFocused(containsInteractive);

    List<String> childIds = collectNames(children);
    viewNode.setChildIds(childIds);

    return viewNode;
  }

  /**
   * Despite the name this checks the background alpha against the opaque-view filter value and is
   * false until the core is configured.
   */
  private static boolean isOnScreen(ViewNode node) {
    boolean configured = LeapCoreCache.isConfigAvailable();
    return configured &&
        hasBackgroundAlpha(node.getView(), LeapCoreCache.getOpaqueViewFilterValue());
  }

  /**
   * View.NO_ID is -1 and has no resource name; lookup failures for other ids are swallowed,
   * leaving the default value.
   */
  private static String getResourceName(View view) {
    String resId = "";
    if (view != null) {
      Resources resources = view.getContext().getResources();

      try {
        if (-1 != view.getId()) {
          resId = resources.getResourceName(view.getId());
        }
      } catch (Exception ignored) {
      }
    } else {
      return resId;
    }

    return String.valueOf(resId);
  }

  /**
   * Only DrawerLayouts and classes named in the filter lose children that hide their descendants
   * from accessibility.
   */
  private static void removeExcludedChildren(
      View rView, List<ViewNode> children, NoHideDescendantsFilter doNotFilterOptions) {
    if (rView == null || children == null || children.isEmpty()) return;
    boolean removeChildren = isDrawerLayout(rView) || isExcludedClass(rView, doNotFilterOptions);
    if (!removeChildren) return;

    // drop children that hide themselves and their descendants from accessibility
    for (int i = children.size() - 1; i >= 0; i--) {
      if (View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS ==
          children.get(i).getView().getImportantForAccessibility()) {
        children.remove(i);
      }
    }
  }

  /**
   * Pre-order walk over child ids; ids missing from the graph are skipped along with their
   * subtrees.
   */
  private static void registerNode(ViewGraph viewGraph, ViewNode viewNode) {
    if (viewGraph == null) return;

    registerNodeKeys(
        viewGraph, viewNode, viewNode.getText(), viewNode.getContentDesc(), viewNode.getTag());

    if (viewNode.getChildIds() == null) return;

    for (String childId : viewNode.getChildIds()) {
      ViewNode childNode = viewGraph.getNode(childId);
      if (childNode == null) continue;

      registerNode(viewGraph, childNode);
    }
  }

  private static void registerNodeKeys(
      ViewGraph viewGraph, ViewNode windowNode, String text,
      CharSequence contentDesc, String tagString) {
    // Nodes with an Android id are keyed through addChild, others through addParent, both by the
    // short id.
    String shortId = windowNode.getShortId();
    if (shortId != null && !shortId.isEmpty()) {
      if (windowNode.isAndroidId()) {
        viewGraph.addChild(shortId, windowNode.uuid);
      } else {
        viewGraph.addParent(shortId, windowNode.uuid);
      }
    }

    if (text != null) {
      viewGraph.addSibling(text, windowNode.uuid);
    }

    if (contentDesc != null) {
      viewGraph.addLabel(contentDesc.toString().trim(), windowNode.uuid);
    }

    if (tagString != null) {
      viewGraph.addAlias(tagString, windowNode.uuid);
    }
  }

  /**
   * Relies on ascending Z order from sortByZ. Example: A, B, C with C's bounds covering both: j=1
   * removes B, j=0 removes A, the list becomes [C], and the clamp turns the next i into 0, ending
   * the loop.
   */
  private static void removeOverlapping(List<ViewNode> siblings) {
    // sibling[i] can only hide siblings[:i-1]
    // sibling[i+1] can only hide siblings[:i]
    // so nullify index in bottom up manner
    for (int i = siblings.size() - 1; i > 0; i--) {
      if (i > (siblings.size() - 1)) { // Edge case: if siblings already clipped out
        i = siblings.size() - 1;
      }

      if (i == 0) break;

      ViewNode viewNodeI = siblings.get(i);
      for (int j = i - 1; j >= 0; j--) {
        ViewNode viewNodeJ = siblings.get(j);

        // A node without computed bounds can only remove itself, and only when it has no text,
        // image or focused flag.
        if (viewNodeI.bounds == null) {
          // if the node's own rect covers a lower sibling and it has no
          // interactive content, drop the node itself
          if (viewNodeI.visibleRect.contains(viewNodeJ.visibleRect)) {
            if (!viewNodeI.isEnabled() && !viewNodeI.isChecked() && !viewNodeI.isFocused()) {
              siblings.remove(viewNodeI);
              break;
            }

          }

        } else {
          // Rect.contains is false when the containing rect is empty, so zero-area bounds remove
          // nothing.
          boolean contains = viewNodeI.bounds.contains(viewNodeJ.visibleRect);
          if (!contains && viewNodeJ.bounds != null) {
            // also check against the sibling's computed bounds
            contains = viewNodeI.bounds.contains(viewNodeJ.bounds);
          }

          if (contains) {
            LeapLogger.viewFinder("TAG filterOverlapping Removing Sibling :"
                + viewNodeJ.getView().toString() + " : by : " + viewNodeI.getView().toString());
            siblings.remove(viewNodeJ);
          }
        }
      }
    }
  }

  /**
   * Only the horizontal axis is tested: a rect ending at x ≤ 5 or starting at or past maxWidth is
   * off screen, so with maxWidth 1080 a left edge of 1080 is ignored.
   */
  private synchronized static boolean isOffScreen(Rect rect, int maxWidth) {
    return rect.right <= 5 || rect.left >= maxWidth;
  }

  private static boolean hasBackgroundAlpha(View view, int targetAlpha) {
    return view != null && getBackgroundAlpha(view) >= targetAlpha;
  }

  /**
   * Checks run in order: SDK views, invisibility, empty containers, zero-area rects, then
   * horizontal position.
   */
  private static boolean shouldIgnore(View rView, int maxWidth, Rect visibleRect) {
    if (ViewMatcher.isLeapView(rView)) {
      return true;
    }

    boolean invisible = rView == null || rView.getAlpha() <= 0 ||
        rView.getVisibility() != View.VISIBLE;
    if (invisible) {
      LeapLogger.viewFinder("Ignoring View Invisible : " + rView);
      return true;
    }

    // if the view is empty container, ignore it
    if (rView instanceof ViewGroup) {
      ViewGroup vgView = (ViewGroup) rView;
      if (ViewMatcher.isEmptyContainer(vgView)) {
        LeapLogger.viewFinder("Ignoring View Group : " + rView);
        return true;
      }
    }

    if (visibleRect == null || visibleRect.width() == 0 || visibleRect.height() == 0) {
      LeapLogger.viewFinder("Ignoring View No Bounds : " + rView);
      return true;
    }

    boolean offScreen = isOffScreen(visibleRect, maxWidth);
    if (offScreen) {
      LeapLogger.viewFinder("Ignoring View OffScreen : " + rView);
    }

    return offScreen;
  }

  /**
   * Used only for leaf views; a view from the SDK itself is never interactive, while a class named
   * in the filter always is.
   */
  private static boolean isInteractive(
      View rView, DoNotFilterOptions doNotFilterOptions) {
    if (ViewMatcher.isLeapView(rView)) {
      return false;
    }

    if (matchesClassFilter(rView, doNotFilterOptions)) {
      return true;
    }

    return isTextOrImage(rView) || rView.isClickable() || rView.isFocusable() ||
        rView.isLongClickable() || !isPlainView(rView);
  }

  /**
   * A null filter or an empty class list never excludes anything.
   */
  private static boolean isExcludedClass(View rView, NoHideDescendantsFilter doNotHideChildren) {
    boolean doNotHide = doNotHideChildren != null && !doNotHideChildren.classNames.isEmpty();
    if (!doNotHide) return false;

    String className = rView.getClass().getCanonicalName();
    return doNotHideChildren.classNames.contains(className);
  }

  /**
   * Long-clickable views count as clickable, which makes computeBounds use their own rect instead
   * of a child union.
   */
  private static boolean isClickableNode(ViewNode currentNode) {
    if (currentNode == null) return false;
    View view = currentNode.getView();
    return view != null && (view.isClickable() || view.isLongClickable());
  }

  /**
   * A missing node or view counts as below the limit, so it is treated as transparent and skipped.
   */
  private static boolean isBelowAlpha(ViewNode node, int alpha) {
    if (node == null) return true;
    View view = node.getView();
    return view == null || getBackgroundAlpha(view) < alpha;
  }

  /**
   * Matching is by exact canonical name, so subclasses do not match.
   */
  private static boolean isDrawerLayout(View rView) {
    String clazzName = rView.getClass().getCanonicalName();
    return "androidx.drawerlayout.widget.DrawerLayout".equals(clazzName) ||
        "androidx.drawerlayout.widget.DrawerLayout".equals(clazzName);
  }

  private static boolean isImageView(View rView) {
    return rView instanceof ImageView;
  }

  private static boolean isNonInteractive(View rView) {
    return !rView.isClickable() && !rView.isFocusable() && !rView.isLongClickable();
  }

  private static boolean isTextView(View rView) {
    return rView instanceof TextView;
  }

  private static boolean isTextOrImage(View rView) {
    return isTextView(rView) || isImageView(rView);
  }
}
