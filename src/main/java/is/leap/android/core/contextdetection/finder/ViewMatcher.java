/*
 * Decides which on-screen view an anchor describes by checking identifiers and view properties
 * against the views recorded in a ViewGraph. findTargetView is the entry point. findByIdentifier
 * picks candidate node ids from one of the graph's maps by identifier type and keeps the first
 * candidate whose tag, content description, class name, hint and text all agree. matchViewProps
 * then checks state such as checked, selected, enabled, focus, text and background colour, and
 * resolvePath walks a list of "P", "S<n>" and "C<n>" steps from that node to the final target,
 * which matchViewSpec checks again. The single-field helpers return true when their check failed,
 * while matchViewProps, matchIdParams and matchViewSpec return true on success; most checks append
 * a "name=value [PASS]" or "[FAIL]" line to a StringBuilder that findTargetView hands to LogBuffer
 * once per call.
 */
package is.leap.android.core.contextdetection.finder;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.model.ActivityAnchor;
import is.leap.android.core.data.model.Color2;
import is.leap.android.core.data.model.ElementIdentifier;
import is.leap.android.core.data.model.ViewCriteria;
import is.leap.android.core.data.model.ViewGraph;
import is.leap.android.core.data.model.ViewNode;
import is.leap.android.core.data.model.ViewTarget;
import is.leap.android.core.logging.LogBuffer;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewMatcher {

    /**
     * Parses a numeric index value from a string representation.
     *
     * @param index A string representation of a numeric index value.
     * @return The numeric index value as an integer, or -1 if the index does not start with "S" or "C".
     */
    private static int parseIndex(String index) {
        // A null index gives -1, the same result as an unrecognised prefix.
        if (index == null) { // In case index is null
            return -1;
        }

        // A one-character index such as "S" or "C" means index 0; this test runs before the prefix
        // test, so any single character yields 0, not only S or C.
        if (index.length() == 1) { // In case the index is a single keyword without a numeric value
            return 0;
        } else if (!index.startsWith("S") && !index.startsWith("C")) {
            // Any longer index not starting with S or C, including the empty string, gives -1.
            // Otherwise everything after the first character is parsed, so "C12" gives 12, while a
            // non-numeric rest such as "S1a" makes Integer.parseInt throw NumberFormatException,
            // which is not caught here.
            return -1;
        }
        // Parse the numeric index value
        return Integer.parseInt(index.substring(1));
    }

    /**
     * Returns the view's tag only when it is a String; a missing tag or a tag of any other type
     * gives null. isLeapView compares this value against its marker tag.
     */
    static String getTagString(View view) {
        Object tag = view.getTag();
        if (tag instanceof String) {
            return tag.toString();
        }
        return null;
    }

    /**
     * Returns the hint of the view if it is a TextView.
     *
     * @param view any View
     * @return the hint or null
     */
    private static String getHintString(View view) {
        // Only TextView and its subclasses, such as EditText, have a hint; any other view gives
        // null, which the hint checks count as a failure.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;

            CharSequence hint = textView.getHint();
            if (hint != null) {
                return hint.toString();
            }
        }

        return null;
    }


    /**
     * Given the root view of an activity, locate and return a target view object
     * matching the className
     *
     * @param rootView  a valid view object
     * @param className class name of the target view
     * @return null if no view matches, or a target view
     */
    static View findViewByClassName(View rootView, String className) {
        // Depth-first, pre-order search: the view itself is compared first, then each child
        // subtree in child order, and the first match found is returned. className must be
        // non-null, since equals is called on it, and a view class with no canonical name never
        // matches.
        if (rootView == null)
            return null;
        if (className.equals(rootView.getClass().getCanonicalName())) {
            return rootView;
        }

        if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) rootView;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                // Only children are filtered: the starting view is compared even if hidden, but a
                // child with alpha 0 or below, a visibility other than VISIBLE, a view isLeapView
                // reports, or an empty container is skipped together with its whole subtree.
                View child = viewGroup.getChildAt(i);

                /** Disregard Invisible View hierarchies */
                if (child.getAlpha() <= 0.0F || child.getVisibility() != View.VISIBLE)
                    continue;

                if (is.leap.android.core.contextdetection.finder.ViewMatcher.isLeapView(child))
                    continue;

                // isEmptyContainer is true only for a childless group that is not clickable,
                // focusable or long-clickable, so such a group is skipped even when its own class
                // name would match.
                if (child instanceof ViewGroup && isEmptyContainer((ViewGroup) child))
                    continue;

                // The recursion applies the same child filters at every depth, so a match that
                // sits inside a hidden parent is never reached.
                View discoverdChild = findViewByClassName(child, className);
                if (discoverdChild != null)
                    return discoverdChild;
            }
        }

        return null;
    }

    /**
     * Check if contentDesc in @param targetProps matches the contentDesc string of @param targetView.
     *
     * @param targetProps To get expected contentDesc from.
     * @param targetView View for actual contentDesc
     * @return if matching failed
     */
    private static boolean matchContentDesc(String tag, ElementIdentifier targetProps, View targetView, boolean isFinalTarget, StringBuilder logBuilder) {
        // An absent expected content description counts as a pass. Otherwise the view's content
        // description is trimmed and compared exactly with the expected value as given, so an
        // expected value with outer spaces cannot match, and a view with no content description
        // fails.
        if (targetProps.contentDesc == null) {
            return false;
        } else if (!matchesTrimmedText(targetProps.contentDesc, targetView.getContentDescription())) {
            LeapLogger.leapContext(tag + " : Matching not Found: content desc for " + targetProps.contentDesc);
            logBuilder.append("contentDesc").append("=").append(targetProps.contentDesc).append(" ").append("[FAIL]").append("\n");
            return true;
        }
        // On a pass, the log line gets the "Target: " prefix when the view is the final target;
        // the failure line above is logged without it.
        logMessage(tag + " : Matching Found: content desc for " + targetProps.contentDesc, isFinalTarget);
        logBuilder.append("contentDesc").append("=").append(targetProps.contentDesc).append(" ").append("[PASS]").append("\n");
        return false;
    }

    /**
     * Check if tag in @param targetProps matches the tag string of @param targetView.
     *
     * @param targetProps To get expected tag from.
     * @param targetView View for actual tag
     * @return if matching failed
     */
    private static boolean matchTag(String tag, ElementIdentifier targetProps, View targetView, boolean isFinalTarget, StringBuilder logBuilder) {
        // With no expected tag the check passes. matchesTagValue compares according to the runtime
        // type of the view's tag, so String, Boolean and Integer tags can match and any other tag
        // type fails.
        if (targetProps.tag == null) {
            return false;
        } else if (!matchesTagValue(targetProps.tag, targetView.getTag())) {
            LeapLogger.leapContext(tag + " : Not Matching : tag for " + targetProps.tag);
            logBuilder.append("tag").append("=").append(targetProps.tag).append(" ").append("[FAIL]").append("\n");
            return true;
        }
        // The "Target: " prefix is added inline here instead of through logMessage; the resulting
        // message is the same.
        String str = tag + " : Matching Found: tag for " + targetProps.tag;
        if (isFinalTarget) {
            str = "Target: " + str;
        }
        logBuilder.append("tag").append("=").append(targetProps.tag).append(" ").append("[PASS]").append("\n");
        LeapLogger.leapContext(str);
        return false;
    }


    /**
     * Given the root node (of an activity) and the anchor for the target view, locate and return a target view object
     *
     * @param rootNode the root node of the activity for which you are trying to find a target view
     * @return Null or target view
     */
    public static View findTargetView(String tag, ViewNode rootNode, ActivityAnchor targetAnchor, String textMode, ViewGraph viewGraph) {

        // rootNode and its view are only checked for presence; the search itself runs over
        // viewGraph. targetAnchor must be non-null, since its fields are read without a check.
        if (rootNode == null)
            return null;

        View rootView = rootNode.getView();
        if (rootView == null)
            return null;

        // One builder collects every PASS/FAIL line for this search and is written to LogBuffer
        // exactly once, on whichever of the four return paths below is taken.
        StringBuilder logBuilder = new StringBuilder();

        // Step one: find the anchor node from idParams. A null result skips straight to the
        // failure log at the end.
        ViewNode discoveryTarget = findByIdentifier(tag, viewGraph, textMode, targetAnchor.idParams, logBuilder);
        if (discoveryTarget != null) {
            View discoveryView = discoveryTarget.getView();
            // Step two: the anchor's own view must satisfy viewProps. isFinalTarget is false here,
            // so these log lines carry no "Target: " prefix.
            if (matchViewProps(tag, discoveryView, targetAnchor.viewProps, textMode, false, logBuilder)) {
                if (targetAnchor.isAnchorSameAsTarget) {
                    LogBuffer.logFinderEntry(targetAnchor.source, tag, logBuilder.toString());
                    return discoveryView; /** CASE: discovery target IS the desired target */
                }
                LeapLogger.leapContext(tag + " : Finding target");
                logBuilder.append("Finding target").append("\n");

                // Step three: walk relationToTarget from the anchor. A null or empty path returns
                // the anchor itself, which is then checked as the target. Example: ["C0", "C2"]
                // moves to the anchor's child with index 0, then to that node's child with index
                // 2.
                ViewNode desiredTarget = resolvePath(discoveryTarget, targetAnchor.relationToTarget, viewGraph);
                if (desiredTarget != null) {
                    /**
                     * CASE: Expected Target is either some composite component or can be some
                     *  different component within the component subtree reachable
                     *  from the discoveryTarget using the locators array.
                     */
                    ViewTarget targetIdParams = targetAnchor.target;
                    // With no target spec, the reached node is accepted without further checks.
                    if (targetIdParams == null) {
                        LeapLogger.leapContext(tag + " : Target Found. No target IdParams to match");
                        LogBuffer.logFinderEntry(targetAnchor.source, tag, logBuilder.toString());
                        return desiredTarget.getView();
                    }
                    LeapLogger.leapContext(tag + " : Target Found. Matching target IdParams");
                    // Step four: the target must pass its own idParams, when they are present and
                    // supported, and its viewProps.
                    if (matchViewSpec(tag, desiredTarget, textMode, targetIdParams, logBuilder)) {
                        LogBuffer.logFinderEntry(targetAnchor.source, tag, logBuilder.toString());
                        return desiredTarget.getView();
                    }
                    // Not matched
                }
            }
            // Not matched
        }
        // Not matched
        LogBuffer.logFinderEntry(targetAnchor.source, tag, logBuilder.toString());
        return null;
    }

    /**
     * Check if text in @param targetProps matches the text string of @param targetView.
     *
     * @param targetProps To get expected text from.
     * @param targetView View for actual text
     * @return if matching failed
     */
    private static boolean matchText(String tag, String textMode, ElementIdentifier targetProps, View targetView, boolean isFinalTarget, StringBuilder logBuilder) {
        // No expected texts means the check passes. Otherwise the text comes from getTextOrHint,
        // and a view with neither text nor hint fails. matchesMappedText returns true on a
        // mismatch, which is why its true result leads to the failure branch.
        if (targetProps.texts == null) {
            return false;
        } else {
            String text = getTextOrHint(targetView);
            if (text == null || matchesMappedText(text, targetProps.texts, targetProps.textRegex, textMode)) {
                logMessage(tag + " : Not matching: text: Expected: " + targetProps.texts + " Actual: " + text, isFinalTarget);
                logBuilder.append("text").append("=").append(targetProps.texts).append(" ").append("[FAIL]").append("\n");
                return true;
            }
            logMessage(tag + " : Matching Found: text: " + " for " + targetProps.texts, isFinalTarget);
            logBuilder.append("text").append("=").append(targetProps.texts).append(" ").append("[PASS]").append("\n");
        }
        return false;
    }


    // Returns the child node with the given index
    // Return null, can't reach child node
    private static ViewNode findChildByIndex(ViewNode node, int index,
                                             ViewGraph viewGraph) {
        // Matches on each child's own index field, not on its position in the list, and returns
        // the first child whose index equals the requested one. Returns null when the node is
        // null, has no children, or no child carries that index.
        if (node == null) {
            return null;
        }
        if (node.hasNoChildren()) {
            return null;
        }
        List<ViewNode> childList = viewGraph.getNodes(node.getChildIds());
        for (ViewNode child : childList) {
            if (child.index == index) {
                return child;
            }
        }

        return null;
    }

    /**
     * Return child view corresponding to locators
     *
     * @param rootNode node to start from
     * @param locators path of "P", "S&lt;index&gt;" and "C&lt;index&gt;" steps
     * @return the node reached, the root node if there are no locators, or null
     */
    private static ViewNode resolvePath(ViewNode rootNode, List<String> locators, ViewGraph viewGraph) {
        // A null start gives null, and a missing or empty step list gives the start node itself.
        if (rootNode == null) {
            return null;
        }
        if (locators == null || locators.isEmpty()) {
            return rootNode;
        }

        // A null childNode means the walk is still at rootNode; after a step it holds the current
        // node, and a step that resolves to nothing ends the walk with null.
        ViewNode childNode = null;
        for (String childUUIDStr : locators) {
            // A "P" step replaces the current node with the node viewGraph returns for the current
            // node's view id.
            if (childUUIDStr.equals("P")) {
                // Move to the parent node
                if (childNode == null) {
                    childNode = viewGraph.getNode(rootNode.getViewId());
                    continue;
                }
                childNode = viewGraph.getNode(childNode.getViewId());
            } else {
                ViewNode parentNode;
                int index;
                // An "S" step first looks the current node up in viewGraph by its view id, then
                // searches that node's children by index.
                if (childUUIDStr.startsWith("S")) {
                    // Find the static child using the index
                    if (childNode == null) {
                        // childNode can only be null at the first iteration of the loop
                        parentNode = viewGraph.getNode(rootNode.getViewId());
                    } else {
                        parentNode = viewGraph.getNode(childNode.getViewId());
                    }
                    index = parseIndex(childUUIDStr);
                    if (index != -1) {
                        // Find child node using indexPathStr
                        childNode = findChildByIndex(parentNode, index, viewGraph);
                    }
                } else if (childUUIDStr.startsWith("C")) {
                    // A "C" step searches the children of the current node directly; a node with
                    // no children ends the walk at once with null.
                    parentNode = (childNode == null) ? rootNode : childNode;

                    if (parentNode.hasNoChildren()) {
                        return null;
                    }

                    List<ViewNode> children = viewGraph.getNodes(parentNode.getChildIds());
                    if (children != null && children.size() > 0) {
                        index = parseIndex(childUUIDStr);
                        if (index != -1) {
                            // Find child node using index
                            childNode = findChildByIndex(parentNode, index, viewGraph);
                        }
                    }
                }
            }

            // childNode is the childNode found, If it is null return null
            if (childNode == null) {
                // A step that is neither "P" nor starts with S or C leaves childNode as it was. As
                // the first step it therefore yields null here, and as a later step it has no
                // effect.
                return null;
            }
        }

        return childNode;
    }

    /**
     * Finds the anchor node. identifierType chooses which viewGraph map is read and which
     * identifier field is its key: R_ID uses parents with rId, AR_ID uses children with arId, TAG
     * uses siblings with tag, CONTENT_DESC uses labels with contentDesc, and className uses
     * aliases with className. Each map value is a set of node ids, and the first candidate that
     * passes all the field checks below is returned. A null identifierType returns null without
     * logging.
     */
    private static ViewNode findByIdentifier(String tag, ViewGraph viewGraph, String textMode,
                                             ElementIdentifier anchorIdentifier, StringBuilder logBuilder) {

        if (anchorIdentifier.identifierType == null) {
            return null;
        }

        // Get identifierKey, nameOrIdentifierString and nodeIds
        String identifierKey;
        String nameOrIdentifierString;
        Set<String> nodeIds;
        switch (anchorIdentifier.identifierType) {
            case "R_ID":
                identifierKey = "R_ID";
                nameOrIdentifierString = anchorIdentifier.rId;
                nodeIds = viewGraph.parents.get(anchorIdentifier.rId);
                break;
            case "AR_ID":
                identifierKey = "AR_ID";
                nameOrIdentifierString = anchorIdentifier.arId;
                nodeIds = viewGraph.children.get(anchorIdentifier.arId);
                break;
            case "TAG":
                identifierKey = "TAG";
                nameOrIdentifierString = anchorIdentifier.tag;
                nodeIds = viewGraph.siblings.get(anchorIdentifier.tag);
                break;
            case "CONTENT_DESC":
                identifierKey = "CONTENT_DESC";
                nameOrIdentifierString = anchorIdentifier.contentDesc;
                nodeIds = viewGraph.labels.get(anchorIdentifier.contentDesc);
                break;
            case "className":
                identifierKey = "className";
                nameOrIdentifierString = anchorIdentifier.className;
                nodeIds = viewGraph.aliases.get(anchorIdentifier.className);
                break;
            default:
                // An unrecognised type has no map to search, so it is logged as a failure with a
                // null name.
                identifierKey = anchorIdentifier.identifierType;
                nameOrIdentifierString = null;
                nodeIds = null;
        }

        // If can't match, log failure and return null
        if (nodeIds == null) {
            LeapLogger.leapContext(tag + " : Matching Not Found: " +
                    identifierKey + " for " + nameOrIdentifierString);
            logBuilder.append(identifierKey).append("=").append(nameOrIdentifierString).append(" ").append("[FAIL]").append("\n");
            return null;
        }
        // Log success
        LeapLogger.leapContext(tag + " : Matching Found: " +
                identifierKey + " for " + nameOrIdentifierString);
        // The PASS line only records that the key exists in the map; every candidate can still
        // fail the checks below.
        logBuilder.append(identifierKey).append("=").append(nameOrIdentifierString).append(" ").append("[PASS]").append("\n");

        // Candidates are tried in the set's iteration order, and each one appends its own
        // PASS/FAIL lines, so the log can show several attempts. The checks run in the order tag,
        // content description, class name, hint, text; each helper returns true on failure, so the
        // first true moves on to the next candidate.
        for (String nodeId : nodeIds) {
            ViewNode matchedNode = viewGraph.getNode(nodeId);
            View matchedView = matchedNode.getView();
            // Nodes without a view are skipped, because every check below reads the view.
            if (matchedView == null) {
                continue;
            }
            if (matchTag(tag, anchorIdentifier, matchedView, false, logBuilder)) {
                // Try matching next node
                continue;
            }
            if (matchContentDesc(tag, anchorIdentifier, matchedView, false, logBuilder)) {
                // Try matching next node
                continue;
            }
            if (matchClassName(tag, anchorIdentifier, matchedView, false, logBuilder)) {
                // Try matching next node
                continue;
            }
            if (matchHint(tag, textMode, anchorIdentifier, matchedView, false, logBuilder)) {
                // Try matching next node
                continue;
            }
            if (matchText(tag, textMode, anchorIdentifier, matchedView, false, logBuilder)) {
                // Try matching next node
                continue;
            }
            // All matching successful, return node
            return matchedNode;
        }
        // Not matched
        return null;
    }

    /**
     * Only a plain ColorDrawable background yields a colour. A null view, no background, or any
     * other drawable type, such as a gradient or an image, gives null. The packed ARGB int is
     * split into channels from 0 to 255; for example, 0x80FF0000 gives red 255, green 0, blue 0
     * and alpha 128.
     */
    static Color2 getBackgroundColor(View targetView) {
        if (targetView == null)
            return null;

        /** Get the background drawable [if available] */
        Drawable drawable = targetView.getBackground();
        if (drawable == null)
            return null;

        Color2 color = null;

        if (drawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) drawable;
            int androidColor = colorDrawable.getColor();

            color = new Color2(Color.red(androidColor),
                    Color.green(androidColor),
                    Color.blue(androidColor),
                    Color.alpha(androidColor));
        }

        return color;
    }


    /**
     * Adds the "Target: " prefix when the message concerns the final target rather than the
     * anchor, then logs it.
     */
    private static void logMessage(String str, boolean addTarget) {
        if (addTarget)
            str = "Target: " + str;
        LeapLogger.leapContext(str);
    }

    /**
     * Given a viewgroup object, figure out whether or not it is an empty container.
     *
     * @param viewGroup ViewGroup to be checked.
     * @return true or false
     */
    static boolean isEmptyContainer(ViewGroup viewGroup) {
        // A null group is not considered empty. A group qualifies only with zero children and none
        // of clickable, focusable or long-clickable set, so a childless but interactive group is
        // still searched.
        if (viewGroup == null)
            return false;

        return (viewGroup.getChildCount() == 0 &&
                !viewGroup.isClickable() &&
                !viewGroup.isFocusable() &&
                !viewGroup.isLongClickable());
    }

    /**
     * Returns true on success, unlike the single-field helpers. A null view fails and null
     * viewProps passes. Otherwise each non-null criterion is checked in the order below, and the
     * first mismatch returns false, so later criteria are neither evaluated nor logged.
     */
    private static boolean matchViewProps(String tag, View targetView, ViewCriteria viewProps, String textMode, boolean isFinalTarget, StringBuilder logBuilder) {
        if (targetView == null)
            return false;
        if (viewProps == null) {
            logMessage(tag + " : No viewProps to be matched", isFinalTarget);
            return true;
        }

        // checked applies only to CompoundButton subclasses such as CheckBox or Switch; any other
        // view fails when a checked value is expected. The Boolean is unboxed for the comparison.
        if (viewProps.checked != null) {
            if (!(targetView instanceof CompoundButton)) {
                logMessage(tag + " :Not matching: viewProps: isChecked", isFinalTarget);
                logBuilder.append("isChecked").append("=").append(viewProps.checked).append(" ").append("[FAIL]").append("\n");
                return false;
            }

            if (viewProps.checked != ((CompoundButton) targetView).isChecked()) {
                logMessage(tag + " :Not matching: viewProps: isChecked", isFinalTarget);
                logBuilder.append("isChecked").append("=").append(viewProps.checked).append(" ").append("[FAIL]").append("\n");
                return false;
            } else {
                logMessage(tag + " :matching: viewProps: isChecked", isFinalTarget);
                logBuilder.append("isChecked").append("=").append(viewProps.checked).append(" ").append("[PASS]").append("\n");
            }
        }

        // selected and enabled apply to any view type and compare the unboxed expected value with
        // the view's current state.
        if (viewProps.selected != null) {
            if (viewProps.selected.booleanValue() != targetView.isSelected()) {
                logMessage(tag + " :Not matching: viewProps: isSelected", isFinalTarget);
                logBuilder.append("isSelected").append("=").append(viewProps.selected).append(" ").append("[FAIL]").append("\n");
                return false;
            }
            logMessage(tag + " :matching: viewProps: isSelected", isFinalTarget);
            logBuilder.append("isSelected").append("=").append(viewProps.selected).append(" ").append("[PASS]").append("\n");
        }

        if (viewProps.enabled != null) {
            if (viewProps.enabled.booleanValue() != targetView.isEnabled()) {
                logMessage(tag + " :Not matching: viewProps: isEnabled", isFinalTarget);
                logBuilder.append("isEnabled").append("=").append(viewProps.enabled).append(" ").append("[FAIL]").append("\n");
                return false;
            }
            logMessage(tag + " :matching: viewProps: isEnabled", isFinalTarget);
            logBuilder.append("isEnabled").append("=").append(viewProps.enabled).append(" ").append("[PASS]").append("\n");
        }

        // focused is accepted only on a LinearLayout or an EditText. It is compared with hasFocus,
        // which is also true when a descendant of the view holds focus.
        if (viewProps.focused != null) {
            if (!((targetView instanceof LinearLayout) || targetView instanceof EditText)) {
                logMessage(tag + " :Not matching: viewProps: isFocused", isFinalTarget);
                logBuilder.append("isFocused").append("=").append(viewProps.focused).append(" ").append("[FAIL]").append("\n");
                return false;
            }
            if (viewProps.focused != targetView.hasFocus()) {
                logMessage(tag + " :Not matching: viewProps: isFocused", isFinalTarget);
                logBuilder.append("isFocused").append("=").append(viewProps.focused).append(" ").append("[FAIL]").append("\n");
                return false;
            } else {
                logMessage(tag + " :matching: viewProps: isFocused", isFinalTarget);
                logBuilder.append("isFocused").append("=").append(viewProps.focused).append(" ").append("[PASS]").append("\n");
            }
        }

        // className must equal the canonical name exactly, so a subclass of the expected class
        // does not match.
        if (viewProps.className != null) {
            if (!viewProps.className.equals(targetView.getClass().getCanonicalName())) {
                logMessage(tag + " :Not matching: viewProps: className : Expected: " + viewProps.className + " Actual: " + targetView.getClass().getCanonicalName(), isFinalTarget);
                logBuilder.append("className").append("=").append(viewProps.className).append(" ").append("[FAIL]").append("\n");
                return false;
            }
            logMessage(tag + " :matching: viewProps: className: " + viewProps.className, isFinalTarget);
        }

        // text and hint both pass viewProps.textRegex as the comparison mode to matchTextMode, for
        // example "textContains", and textMode picks the map entry to compare against.
        if (viewProps.text != null) {
            String text = getTextOrHint(targetView);
            if (text == null || matchesMappedText(text, viewProps.text, viewProps.textRegex, textMode)) {
                logMessage(tag + " :Not matching: viewProps: text : Expected: " + viewProps.text + " Actual: " + text, isFinalTarget);
                logBuilder.append("text").append("=").append(viewProps.text).append(" ").append("[FAIL]").append("\n");
                return false;
            }
            logMessage(tag + " :matching: viewProps: text: " + viewProps.text, isFinalTarget);
            logBuilder.append("text").append("=").append(viewProps.text).append(" ").append("[PASS]").append("\n");
        }

        // hint reads only the hint, even when the view also has text.
        if (viewProps.hint != null) {
            String hint = getHintString(targetView);
            if (hint == null || matchesMappedText(hint, viewProps.hint, viewProps.textRegex, textMode)) {
                logMessage(tag + " :Not matching: viewProps: hint : Expected: " + viewProps.hint + " Actual: " + hint, isFinalTarget);
                logBuilder.append("hint").append("=").append(viewProps.hint).append(" ").append("[FAIL]").append("\n");
                return false;
            }
            logMessage(tag + " :matching: viewProps: hint: " + viewProps.hint, isFinalTarget);
            logBuilder.append("hint").append("=").append(viewProps.hint).append(" ").append("[PASS]").append("\n");
        }

        // checkError only requires some error to be set on a TextView, and its own value is not
        // compared. Failures here and in the bgColor check return without adding a log line.
        if (viewProps.checkError != null) {
            if (!(targetView instanceof TextView))
                return false;
            if (((TextView) targetView).getError() == null)
                return false;
        }

        // bgColor fails unless getBackgroundColor finds a ColorDrawable whose colour equalsColor
        // accepts.
        if (viewProps.bgColor != null) {
            Color2 bgColor = getBackgroundColor(targetView);
            if (bgColor == null || (!viewProps.bgColor.equalsColor(bgColor))) {
                return false;
            }
        }

        return true;
    }


    /**
     * Checks a node as the final target and returns true on success. isAndroidId decides which
     * expected id is compared with getShortId: arId for nodes flagged as Android ids and rId
     * otherwise, and an absent expected id is not checked. The remaining field checks then run
     * with isFinalTarget true.
     */
    private static boolean matchIdParams(String tag, ViewNode node, String textMode, ElementIdentifier targetProps, StringBuilder logBuilder) {
        if (node.isAndroidId()) {
            if (targetProps.arId != null) {
                if (!targetProps.arId.equals(node.getShortId())) {
                    LeapLogger.leapContext("Target: " + tag + " : Not Matching : " + targetProps.identifierType + " for " + targetProps.arId);
                    logBuilder.append("arID").append("=").append(targetProps.arId).append(" ").append("[FAIL]").append("\n");
                    return false;
                }
                LeapLogger.leapContext("Target: " + tag + " : Matching : " + targetProps.identifierType + " for " + targetProps.arId);
                logBuilder.append("arID").append("=").append(targetProps.arId).append(" ").append("[PASS]").append("\n");
            }
        } else {
            if (targetProps.rId != null) {
                if (!targetProps.rId.equals(node.getShortId())) {
                    LeapLogger.leapContext("Target: " + tag + " : Not Matching : " + targetProps.identifierType + " for " + targetProps.rId);
                    logBuilder.append("rID").append("=").append(targetProps.rId).append(" ").append("[FAIL]").append("\n");
                    return false;
                }
                LeapLogger.leapContext("Target: " + tag + " : Matching : " + targetProps.identifierType + " for " + targetProps.rId);
                logBuilder.append("rID").append("=").append(targetProps.rId).append(" ").append("[PASS]").append("\n");
            }
        }

        View matchedView = node.getView();

        // Each helper has already logged its own result; this line adds a "Target: " summary
        // before giving up.
        if (matchTag(tag, targetProps, matchedView, true, logBuilder)) {
            LeapLogger.leapContext("Target: " + tag + " : Not Matching : tag for " + targetProps.tag);
            return false;
        }

        if (matchContentDesc(tag, targetProps, matchedView, true, logBuilder)) {
            LeapLogger.leapContext("Target: " + tag + " : Not Matching : content desc for " + targetProps.contentDesc);
            return false;
        }

        if (matchClassName(tag, targetProps, matchedView, true, logBuilder)) {
            LeapLogger.leapContext("Target: " + tag + " : Not Matching : class name for " + targetProps.className);
            return false;
        }

        if (matchHint(tag, textMode, targetProps, matchedView, true, logBuilder)) {
            LeapLogger.leapContext("Target: " + tag + " : Not Matching : hint for " + targetProps.hints);
            return false;
        }

        if (matchText(tag, textMode, targetProps, matchedView, true, logBuilder)) {
            LeapLogger.leapContext("Target: " + tag + " : Not Matching : text for " + targetProps.texts);
            return false;
        }

        return true;
    }

    /**
     * Returns true on success. idParams are checked only when they are present and isSupportedType
     * is true; otherwise the node goes straight to the viewProps check, which runs with
     * isFinalTarget true.
     */
    private static boolean matchViewSpec(String tag, ViewNode node, String textMode, ViewTarget targetIdParams, StringBuilder logBuilder) {
        if (targetIdParams == null)
            return true;

        ElementIdentifier targetProps = targetIdParams.idParams;
        if (targetProps != null && targetProps.isSupportedType()
                && !matchIdParams(tag, node, textMode, targetProps, logBuilder)) {
            LeapLogger.leapContext("Target: " + tag + " : IdParams Not Matched");
            return false;
        }
        LeapLogger.leapContext("Target: " + tag + " : IdParams Matched : Matching View Properties");

        return matchViewProps(tag, node.getView(), targetIdParams.viewProps, textMode, true, logBuilder);
    }

    /**
     * Check if className in @param targetProps matches the className string of @param targetView.
     *
     * @param targetProps To get expected className from.
     * @param targetView View for actual className
     * @return if matching failed
     */
    private static boolean matchClassName(String tag, ElementIdentifier targetProps, View targetView, boolean isFinalTarget, StringBuilder logBuilder) {
        // With no expected class name the check passes. Otherwise the view's canonical name must
        // equal it exactly, except that a view class with no canonical name, such as an anonymous
        // or local class, counts as a pass because of the null test.
        if (targetProps.className != null) {
            String className = targetView.getClass().getCanonicalName();
            if (className == null || className.equals(targetProps.className)) {
                logMessage(tag + " : Matching Found: className: " + " for " + targetProps.className, isFinalTarget);
                logBuilder.append("className").append("=").append(targetProps.className).append(" ").append("[PASS]").append("\n");
            } else {
                LeapLogger.leapContext(tag + " : Not matching: className: Expected: " + targetProps.className + " Actual: " + className);
                logBuilder.append("className").append("=").append(targetProps.className).append(" ").append("[FAIL]").append("\n");
                return true;
            }
        }
        return false;
    }

    /**
     * Trims only the displayed text, then makes an exact, case-sensitive comparison; a null
     * displayed text never matches.
     */
    private static boolean matchesTrimmedText(String trimmedTargetText, CharSequence displayedText) {
        if (displayedText == null) {
            return false;
        }
        return displayedText.toString().trim().equals(trimmedTargetText);
    }

    /**
     * Compares according to the runtime type of the view's tag. String tags compare exactly.
     * Boolean tags compare with Boolean.parseBoolean of the expected value, which is true only for
     * "true" in any case, so a false tag matches any other string. Integer tags compare with the
     * parsed number: tag 5 matches "5", while "five" throws NumberFormatException, which is caught
     * as a mismatch. A null or other-typed tag never matches.
     */
    private static boolean matchesTagValue(String targetTagValue, Object actualTag) {
        if (actualTag instanceof String) {
            return ((String) actualTag).equals(targetTagValue);
        } else if (actualTag instanceof Boolean) {
            return ((Boolean) actualTag).equals(Boolean.parseBoolean(targetTagValue));
        } else if (actualTag instanceof Integer) {
            try {
                return ((Integer) actualTag).equals(Integer.parseInt(targetTagValue));
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Check if hint in @param targetProps matches the hint string of @param targetView.
     *
     * @param targetProps To get expected hint from.
     * @param targetView View for actual hint
     * @return if matching failed
     */
    private static boolean matchHint(String tag, String textMode, ElementIdentifier targetProps, View targetView, boolean isFinalTarget, StringBuilder logBuilder) {
        // With no expected hints the check passes. A missing hint, or one that matchesMappedText
        // reports as different, fails. The comparison mode is textRegex, and textMode selects
        // which entry of the hints map is used.
        if (targetProps.hints != null) {
            String hintText = getHintString(targetView);
            if (hintText != null && !matchesMappedText(hintText, targetProps.hints, targetProps.textRegex, textMode)) {
                logMessage(tag + " : Matching Found: hint: " + " for " + targetProps.hints, isFinalTarget);
                logBuilder.append("hint").append("=").append(targetProps.hints).append(" ").append("[PASS]").append("\n");
            } else {
                logMessage(tag + " : Not matching: hint: Expected: " + targetProps.hints + " Actual: " + hintText, isFinalTarget);
                logBuilder.append("hint").append("=").append(targetProps.hints).append(" ").append("[FAIL]").append("\n");
                return true;
            }
        }
        return false;
    }

    /**
     * The textMode parameter receives the caller's search type, textRegex, not the map key. It
     * selects contains, startsWith, endsWith, equals or equalsIgnoreCase on targetText against
     * mappedText; an unknown mode falls back to equals, and a null mode throws
     * NullPointerException from the string switch. Example: "textStartsWith" with "Sign in now"
     * and "Sign in" gives true.
     */
    private static boolean matchTextMode(String textMode, String targetText, String mappedText) {
        if (targetText == null) {
            return false;
        }
        switch (textMode) {
            case "textContains":
                return targetText.contains(mappedText);
            case "textStartsWith":
                return targetText.startsWith(mappedText);
            case "textEndsWith":
                return targetText.endsWith(mappedText);
            case "textEquals": {
                return targetText.equals(mappedText);
            }
            case "textEqualsIgnoreCase":
                return targetText.equalsIgnoreCase(mappedText);
            default:
                return targetText.equals(mappedText);
        }
    }

    /**
     * Returns true if the text does not match; with no key, any value of the map may match.
     */
    private static boolean matchesMappedText(String actualText, Map<String, String> targetTextMap, String targetSearchType, String textMode) {
        // Inverted result: true means no match, and a null text or map counts as a mismatch. Both
        // the view text and the expected value are trimmed. Example: map {"en": "Login"}, textMode
        // "en", actual text " Login " and search type "textEquals" compare "Login" with "Login",
        // so false is returned.
        if (actualText == null || targetTextMap == null) {
            return true; // Treated as not matching
        }
        String trimmedText = actualText.trim();
        if (textMode == null) {
            // With no textMode, each map value is tried in the map's iteration order, and the
            // first one that matches ends the search with false.
            for (Map.Entry<String, String> entry : targetTextMap.entrySet()) {
                if (entry != null) {
                    if (matchTextMode(targetSearchType, trimmedText, entry.getValue().trim())) {
                        return false;
                    }
                }
            }
            return true;
        }
        // With a textMode whose key is absent from the map, the result is a mismatch.
        String targetText = targetTextMap.get(textMode);
        if (targetText == null) {
            return true; // Treated as not matching
        }
        return !matchTextMode(targetSearchType, trimmedText, targetText.trim());
    }

    /**
     * Returns the text of the view if it is a TextView, otherwise its hint.
     *
     * @param view any View
     * @return the text, the hint or null
     */
    private static String getTextOrHint(View view) {
        // Prefers the TextView's text and falls back to its hint only when the text is null; an
        // empty text is returned as is. A view that is not a TextView gives null, since
        // getHintString also requires a TextView.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence cs = textView.getText();
            if (cs != null) {
                return cs.toString();
            }
        }
        return getHintString(view);
    }

    /**
     * A view is reported when its String tag is exactly "LeapView" or its canonical class name
     * starts with "is.leap.android.aui". For a null view the result is false, and a class without
     * a canonical name can only pass through the tag test.
     */
    static boolean isLeapView(View view) {
        if (view == null) return false;
        String tagString = getTagString(view);
        if ("LeapView".equals(tagString)) {
            return true;
        }
        String canonicalName = view.getClass().getCanonicalName();

        return canonicalName != null && canonicalName.startsWith("is.leap.android.aui");
    }
}
