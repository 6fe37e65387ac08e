/*
 * Turns a live Android view tree into a ScreenLayoutPayload of NodeInfo records and hands it to a
 * PreviewConfigListener. It also encodes a JPEG screenshot of an activity as Base64.
 * captureHierarchy sizes the screen, then buildViewNode walks the tree depth first, recording each
 * view's bounds, flags and text. While walking, it prunes hidden, empty, off-screen and covered
 * nodes and works out the area that can be touched. Web views are filled in later by a JavaScript
 * DOM dump posted to the main looper. The static captureInProgress and pendingWebViewCount fields
 * decide whether the payload goes out at once or from the last web view callback.
 */
package is.leap.android.creator.h;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.Logger;
import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.managers.CreatorManager;
import is.leap.android.creator.model.config.ClassNameConfig;
import is.leap.android.creator.model.config.ClassNameFilter;
import is.leap.android.creator.model.layout.Bounds;
import is.leap.android.creator.model.layout.NodeInfo;
import is.leap.android.creator.model.layout.ScreenLayoutPayload;
import is.leap.android.creator.model.layout.Size;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Utility class for capturing view hierarchy payloads and capturing screenshots
 */

public class ViewHierarchyBuilder {

    /**
     * Set to true once a root node has been built and cleared as soon as the payload is handed to
     * the listener. Both the immediate path in captureHierarchy and the web view callback require
     * it, so only one of them delivers a given capture.
     */
    public static boolean captureInProgress = false;

    /**
     * Becomes true as soon as any built node reports ViewUtils.isReactView. captureHierarchy
     * copies it onto the root node so the payload carries it.
     */
    public static boolean hasFlaggedNode = false;
    // number of web views whose layout is still being fetched
    public static int pendingWebViewCount = 0;

    /**
     * Stores the size twice, once in raw pixels and once converted to dp by toSizeDp. It also adds
     * the device type, the current activity name and the app package.
     */
    private static ScreenLayoutPayload createScreenInfo(Context context, int height, int width, String packageName) {
        return new ScreenLayoutPayload(height, width,
                AndroidUtils.getDeviceType(context), toSizeDp(context, height, width),
                ViewUtils.getCurrentActivityName(), packageName);
    }

    /**
     * Produces nothing for a null root. Otherwise the screen extent is measured first, because
     * buildViewNode clamps and filters every node against that width and height.
     */
    public static void captureHierarchy(View root, CreatorManager.PreviewConfigListener listener) {
        if(root == null)
            return;
        Activity currentActivity = CreatorSdk.getCurrentActivity();
        // The window-relative path is used only when the activity is fullscreen and root is its
        // decor view. Otherwise coordinates come from the screen, and the size from AndroidUtils'
        // visible bottom and width.
        boolean accessible = isViewAccessibleForCapture(root);
        int height = getViewBottom(root, accessible);
        int width = getViewRight(root, accessible);
        String packageName = CreatorSdk.getInstance().getPackageName();
        ScreenLayoutPayload screenInfo = createScreenInfo(currentActivity, height, width, packageName);

        // The root's own elevation is the base depth, and each descendant adds its own
        // non-negative z on top of it.
        NodeInfo rootNode = buildViewNode(packageName, root, 0, width, height, listener, screenInfo, root.getZ(), accessible);
        // A null root node means the whole tree was pruned. In that case captureInProgress is left
        // alone and the listener is not called.
        if(rootNode!=null){
            captureInProgress = true;
            rootNode.isLeapReactNativeScreen = hasFlaggedNode;
            screenInfo.setLayout(rootNode);
            // If the walk found no web views, the payload is complete now. Otherwise each web view
            // callback decrements the counter, and the one that reaches zero delivers it.
            if(captureInProgress && pendingWebViewCount == 0){//nothing in webview, send back contents immediately

                if(listener!=null){
                    listener.onPreviewConfig(screenInfo);
                }
                captureInProgress = false;
            }
        }
    }

    private static boolean isViewAccessibleForCapture(View root) {
        return AndroidUtils.isFullscreen(CreatorSdk.getCurrentActivity())
                && AndroidUtils.isDecorView(CreatorSdk.getCurrentActivity(),root);
    }

    /**
     * Bottom edge in window pixels, including scale. For example, a view at window y 0 with height
     * 2000 and scaleY 1 gives 2000.
     */
    private static int getViewBottom(View root, boolean accessible) {
        if (accessible) {
            int[] locationInWindow = new int[2];
            root.getLocationInWindow(locationInWindow);
            return locationInWindow[1] + (int) (root.getHeight() * root.getScaleY());
        }
        return AndroidUtils.getCurrentVisibleBottom();
    }

    /**
     * Right edge in window pixels. For example, x 0 with width 1080 and scaleX 0.5 gives 540.
     */
    private static int getViewRight(View root, boolean accessible) {
        if (accessible) {
            int[] locationInWindow = new int[2];
            root.getLocationInWindow(locationInWindow);
            return locationInWindow[0] + (int) (root.getWidth() * root.getScaleX());
        }
        return AndroidUtils.getCurrentWidth();
    }

    /**
     * Builds one node and, for a ViewGroup, its filtered children. It returns null when the node
     * should be dropped. A non-group is dropped when shouldIncludeView rejects it. A group with no
     * surviving children is dropped when it is not clickable, focusable or long-clickable, unless
     * its class is listed in appConfig.
     */
    private static NodeInfo buildViewNode(String packageName, View root, int viewIndex,
                                          int width, int height,
                                          CreatorManager.PreviewConfigListener listener,
                                          ScreenLayoutPayload screenInfo,
                                          float zIndex, boolean accessible) {
        if(root == null)
            return null;
        NodeInfo node = new NodeInfo();
        Logger.logCapture("getViewHierarchy: View: " + root);
        int[] locationOnScreen = new int[2];
        // Uses the same coordinate space that captureHierarchy chose, so node bounds and the width
        // and height limits stay comparable.
        if (accessible)
            root.getLocationInWindow(locationOnScreen);
        else
            root.getLocationOnScreen(locationOnScreen);
        int left = locationOnScreen[0];
        int top = locationOnScreen[1];
        // Right and bottom include scale. For example, left 100 with width 200 and scaleX 1.5
        // gives right 400.
        int right = (int)(root.getWidth() * root.getScaleX()) + left;
        int bottom = (int)(root.getHeight()*root.getScaleY()) + top;

        // A view straddling the left edge is cut at 0, for example left -20 and right 300 become
        // left 0. A view starting on screen but running past the width is cut to the width, for
        // example right 1200 becomes 1080 when the width is 1080.
        if(left<0 && right>0)
            left = 0;
        if(left>=0 && right>width)
            right = width;
        node.bounds = new Rect(left, top, right, bottom);
        node.locationXOnScreen = left;
        node.locationYOnScreen = top;
        node.id = ViewUtils.getResourceName(root);
        node.resPkgName = ViewUtils.getForeignPackage(root,packageName);
        node.uuid = createHierarchyId();
        node.tag = getTagString(root);
        node.contentDesc = getContentDescriptionText(root);
        node.text = getTextValue(root);
        node.className = ViewUtils.getViewClassName(root);
        node.packageName = ViewUtils.getViewPackageName(root);
        node.accessLabel = getLabelForId(root);
        // Only a ColorDrawable background yields a value. Any other drawable, or no background,
        // leaves backgroundColor null.
        Bounds backgroundColor = getBackgroundColorInfo(root);
        node.backgroundColor = backgroundColor != null ?  backgroundColor.toRect() : null;
        node.isSelected = root.isSelected();
        node.isScrollContainer = root.isScrollContainer();
        node.isFocused = root.isFocused();
        node.isFocusable = root.isFocusable();
        node.isEnabled = root.isEnabled();
        node.isClickable = root.isClickable();
        node.isLongClickable = root.isLongClickable();
        node.isChecked = isCompoundButtonChecked(root);
        node.isActivated = root.isActivated();
        node.tint = getBackgroundColorFilter(root);
        node.hint = getHintText(root);
        //setting viewGroup z to value of viewgrop which contains this
        float z = root.getZ();
        //a negative z counts as 0, so the child stays at least as deep as its parent
        if(z<0)
            z = 0;
        // zOrder accumulates down the tree. For example, a parent zOrder of 4 and a child z of -2
        // (raised to 0) give the child 4.
        node.zOrder = zIndex + z;
        node.isEditText = isEditText(root);
        //IS_TEXT_VIEW also covers subclasses such as EditText and Button
        node.isClipped = isTextView(root);
        // isScrollable holds whether the view is an ImageView. attachChildren and
        // filterOverlappingSiblings read this flag together with isClipped.
        node.isScrollable = isImageView(root);
        // The raw int feeds filterNoHideDescendants, while the string form is for the payload.
        node.importantForAccessibility = ViewCompat.getImportantForAccessibility(root);
        node.importantForAccessibilityStr = getImportantForAccessibility(root);
        node.isLeapReactNativeScreen = ViewUtils.isReactView(root);
        if(!hasFlaggedNode && node.isLeapReactNativeScreen)
            hasFlaggedNode = true;

        // nodeIndex is the position among all of the parent's children, counted before any sibling
        // is skipped.
        node.nodeIndex = viewIndex;
        if(root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            List<NodeInfo> children = new ArrayList<>();
            if(viewGroup.getChildCount() != 0) {
                // Each child's whole subtree is built before the skip checks. Any web view inside
                // a child that is later skipped has therefore already been counted and scheduled.
                for (int iteration = 0; iteration < viewGroup.getChildCount(); iteration++) {
                    View child = viewGroup.getChildAt(iteration);
                    NodeInfo childNode = buildViewNode(packageName, child, iteration, width, height,
                            listener, screenInfo, node.zOrder, accessible);

                    // A skipped child is left out of the list, and none of the later steps see it.
                    if (childNode == null || shouldSkipView(child, childNode.bounds, width, height))
                        continue;

                    // getChildDrawingOrder is called only on API 29 and above. Any exception
                    // leaves drawingOrder at its default.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            childNode.drawingOrder = viewGroup.getChildDrawingOrder(iteration);
                        } catch (Exception ignored) {
                        }
                    }
                    children.add(childNode);
                }

                // Each kept child gets its clickable area here, once the list is settled.
                // filterOverlappingSiblings relies on clickableBounds being set.
                for(NodeInfo child : children){
                    child.clickableBounds = computeClippedBounds(child);
                }

                // Sorting puts the highest zOrder last, so filterOverlappingSiblings checks each
                // upper child against those beneath it. With fewer than two children there is
                // nothing to compare.
                if(children.size()>1) {
                    sortNodesByZ(children);
                    filterOverlappingSiblings(children);
                }

                // Runs before the empty-children check, so removing every child here can make a
                // non-interactive group drop out.
                filterNoHideDescendants(node, children, CreatorSettings.sessionSettings);
                // A class listed in appConfig keeps its node even when no children survive.
                if (isInClassList(root, CreatorSettings.appConfig))
                {
                    Logger.logCapture("shouldNotFilter applied for: " + root);
                    attachChildren(node, children);
                }else
                {
                    // An empty, non-interactive group returns null. Its parent then skips it in
                    // the children loop.
                    if(children.isEmpty() && isNotInteractive(root))
                        return null;

                    attachChildren(node, children);
                }
            }

            // Matches real WebView instances and also any class whose name, or a superclass name,
            // contains the WebView class name. The cast below relies on that match.
            if((viewGroup instanceof WebView) || isWebViewClass(viewGroup.getClass())) {
                WebView webView = (WebView) viewGroup;
                CreatorSettings.attachWebView(webView);
                // Each web view adds one outstanding callback. captureHierarchy does not deliver
                // the payload while this count is above zero.
                pendingWebViewCount++;
                node.isWebview = true;
                scheduleWebViewHierarchy(node, webView, screenInfo, listener);
            }

            // A ScrollView gets its container id from getScrollStatus. A NestedScrollView simply
            // uses its resource name.
            if(viewGroup instanceof ScrollView) {
                node.scrollContainerId = getScrollStatus(viewGroup);
            }

            if(viewGroup instanceof NestedScrollView) {
                node.scrollContainerId = ViewUtils.getResourceName(viewGroup);
            }

            // canScrollHorizontally can also set scrollContainerId, for a HorizontalScrollView
            // whose parent is a ScrollView.
            node.isHorizontalScrollView = canScrollHorizontally(viewGroup, node.className, node);
            node.isRecyclerView = isRecyclerViewClass(viewGroup.getClass());
        }else{//View or Unknown
            // Leaf views face shouldIncludeView only. Their size and visibility are checked by the
            // parent through shouldSkipView.
            if (!shouldIncludeView(root, CreatorSettings.appConfig))
            {
                Logger.logCapture("Invalid view: removed: " + root);
                return null;
            }
        }
        return node;
    }

    /**
     * Compares the view's canonical class name against appConfig. A null config or a null class
     * list counts as not listed.
     */
    private static boolean isInClassList(View root, ClassNameConfig classNameConfig) {
        if(classNameConfig!=null && classNameConfig.classNames!=null && classNameConfig.classNames.contains(root.getClass().getCanonicalName())){
            return true;
        }
        return false;
    }

    /**
     * Returns the labelled view's id as a decimal string, or null when the view labels nothing.
     */
    private static String getLabelForId(View view){
        String label = null;
        int labelId = view.getLabelFor();
        if(labelId!=View.NO_ID){
            label = String.valueOf(labelId);
        }
        return label;
    }

    /**
     * A parent is marked important when at least one child is a TextView (isClipped) or an
     * ImageView (isScrollable). filterOverlappingSiblings will not remove an important parent in
     * favour of a sibling.
     */
    private static void attachChildren(NodeInfo node, List<NodeInfo> children) {
        boolean isImportant = false;
        for(NodeInfo child : children){
            if(child.isClipped || child.isScrollable){
                isImportant = true;
                break;
            }
        }
        node.isImportant = isImportant;
        node.children = children;
    }

    /**
     * Element Nesting check.
     * 1. If Clickable Keep Bounds.
     * 2. Otherwise take the combined bounds of the children.
     * 3. Clamp the result to the node's own bounds.
     */
    private static Rect computeClippedBounds(NodeInfo node) {
        // Clickable or long-clickable nodes keep their full bounds. Otherwise the area is the
        // union of the children's areas, clamped to the node. For example, node (0,0,100,100) with
        // children (10,10,50,50) and (40,60,120,90) gives a union of (10,10,120,90), clamped to
        // (10,10,100,90).
        if(node!=null && (node.isClickable || node.isLongClickable)){
            return node.bounds;
        }

        if(node!=null && node.children!=null) {
            boolean isFirstChild = true;
            Rect maxBounds = new Rect();
            for (NodeInfo child : node.children) {
                Rect childBounds = child.clickableBounds;
                // A child that has no area yet is computed recursively. A child that still has
                // none either falls back to its own bounds or is left out, depending on
                // isBelowVisibleArea.
                if (childBounds == null ) {
                    childBounds = computeClippedBounds(child);
                }
                if (childBounds == null) {
                    if(isBelowVisibleArea(child, CreatorSettings.screenWidth))
                        continue;
                    //if a non clickable element with no chidlren, its own bounds can be used
                    childBounds = child.bounds;
                }

                // The first contributing child seeds the rectangle, and each later child only
                // widens it. Without the flag, the zeroed Rect would pull left and top toward 0.
                maxBounds.left = isFirstChild ? childBounds.left : Math.min(maxBounds.left, childBounds.left);
                maxBounds.top = isFirstChild ? childBounds.top : Math.min(maxBounds.top, childBounds.top);
                maxBounds.right = isFirstChild ? childBounds.right : Math.max(maxBounds.right, childBounds.right);
                maxBounds.bottom = isFirstChild ? childBounds.bottom : Math.max(maxBounds.bottom, childBounds.bottom);
                isFirstChild = false;
            }

            // An empty union, for example when every child was left out, falls back to the node's
            // own bounds. The exception is when isBelowVisibleArea holds, and then null is
            // returned.
            if (maxBounds.isEmpty()) {
                if(isBelowVisibleArea(node, CreatorSettings.screenWidth)) {
                    // return a screen with no bounds and let it be removed
                    return null;
                }
                maxBounds = node.bounds;
            }

            if(isNonInteractive(node)){
                maxBounds = node.bounds;
            }
            // Clamping keeps the clickable area inside the node. A child that overflows its parent
            // never enlarges the parent's area.
            if(maxBounds.left<node.bounds.left)
                maxBounds.left = node.bounds.left;
            if(maxBounds.top<node.bounds.top)
                maxBounds.top = node.bounds.top;
            if(maxBounds.right>node.bounds.right)
                maxBounds.right = node.bounds.right;
            if(maxBounds.bottom>node.bounds.bottom)
                maxBounds.bottom = node.bounds.bottom;

            return maxBounds;
        }
        return null;
    }

    /**
     * True only for a node that is neither clickable nor long-clickable and for which
     * isExcludedNode holds. Such a node's area is reset to its full bounds.
     */
    private static boolean isNonInteractive(NodeInfo root) {
        if(!root.isClickable && !root.isLongClickable && isExcludedNode(root)){
            return true;
        }
        return false;
    }

    //fetches the web layout asynchronously on the main thread
    private static void scheduleWebViewHierarchy(NodeInfo webViewNode,
                                                 WebView webView,
                                                 ScreenLayoutPayload payload,
                                                 CreatorManager.PreviewConfigListener listener) {
        // The fetch goes through the main looper because WebView calls must run on that thread.
        // When the walk itself runs there, the fetch waits until the current task, including
        // captureInProgress being set, has finished.
        new Handler(Looper.getMainLooper()).post(() -> {
            fetchWebViewHierarchy(webView, webViewNode, listener, payload);
        });
    }

    /**
     * Reads the web view's DOM as JSON and stores it as a string in node.webChildren. It then
     * decrements the shared counter and, if it is the last outstanding web view, delivers the
     * payload.
     */
    private static void fetchWebViewHierarchy(WebView webview,
                                              NodeInfo node,
                                              CreatorManager.PreviewConfigListener previewConfigListener,
                                              ScreenLayoutPayload config) {

        // JavaScript must be enabled for evaluateJavascript to return the layout. The app's
        // previous setting is restored once the result arrives.
        final boolean jsWasEnabled = webview.getSettings().getJavaScriptEnabled();
        // The JavaScript setting is changed on this web view only until the callback restores it.
        webview.getSettings().setJavaScriptEnabled(true);
        int [] locationOnScreen = new int[2];
        // The web view's screen position becomes the offset added to every DOM rectangle, so web
        // nodes line up with native node coordinates.
        webview.getLocationOnScreen(locationOnScreen);
        int webViewLeftMargin = locationOnScreen[0];
        int webViewTopMargin = locationOnScreen[1];
        // The script walks the DOM from the html element. For each element it records the tag
        // name, every attribute, the first client rect and that rect scaled and offset as
        // normalised_bounds, along with innerText (except on html), value and children. Script,
        // style and head elements stop after the tag. The script returns the tree as a JSON
        // string.
        String javascript = "(function (webViewScale, topMargin=0, leftMargin=0) {\n"+
                "    var acmeFetchClientHierarchy = function(root){\n"+
                "        var node = {};\n"+
                "        if(root!==undefined){\n"+
                "            node.uuid = 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function(c) {\n"+
                "                var dt = new Date().getTime();\n"+
                "                var r = (dt + Math.random()*16)%16 | 0;\n"+
                "                dt = Math.floor(dt/16);\n"+
                "                return (c=='x' ? r :(r&0x3|0x8)).toString(16);\n"+
                "            });\n"+
                "            node.tag = root.tagName.toLowerCase();\n"+
                "            if(node.tag === 'script' || node.tag === 'style' || node.tag === 'head')\n"+
                "            return node;\n"+
                "            var attributeNames = root.getAttributeNames();\n"+
                "            for(var i=0; i<attributeNames.length; i++){\n"+
                "                node[attributeNames[i]] = root.getAttribute(attributeNames[i]);\n"+
                "            }\n"+
                "            node.bounds = root.getClientRects()[0];\n"+
                "            if(node.bounds!==undefined){\n"+
                "               node.normalised_bounds = {};\n"+
                "               node.normalised_bounds.top = (node.bounds.top*webViewScale) + topMargin;\n"+
                "               node.normalised_bounds.bottom = (node.bounds.bottom*webViewScale) + topMargin;\n"+
                "               node.normalised_bounds.left = (node.bounds.left*webViewScale) + leftMargin;\n"+
                "               node.normalised_bounds.right = (node.bounds.right*webViewScale) + leftMargin;\n"+
                "            }\n"+
                "            if(node.tag !== 'html')\n"+
                "            node.innerText = root.innerText;\n"+
                "            node.value = root.value;\n"+
                "            node.children = [];\n"+
                "            var childs = root.children.length;\n"+
                "            for(var child=0;child<childs;child++){\n"+
                "                 node.children.push(acmeFetchClientHierarchy(root.children[child]));\n"+
                "            }\n"+
                "        }\n"+
                "        return node\n"+
                "    }\n"+
                "    var layout = acmeFetchClientHierarchy(document.getElementsByTagName('html')[0])\n"+
                "    return JSON.stringify(layout)\n"+
                "}(${webViewScale},${topMargin},${leftMargin}));";

        // The three placeholders become the argument list of the self-invoking function. For
        // example, a scale of 2.0, a top of 150 and a left of 0 call it with (2.0,150,0).
        javascript = javascript.replace("${webViewScale}", CreatorSettings.webViewScale+"")
                                    .replace("${topMargin}", webViewTopMargin+"")
                                    .replace("${leftMargin}", webViewLeftMargin+"");
        // evaluateJavascript hands back the script's result encoded as JSON. Since the script
        // returns a string, the result is a quoted JSON string literal.
        webview.evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // Restores the app's own setting only if JavaScript was off before the fetch.
                if(!jsWasEnabled)
                    webview.getSettings().setJavaScriptEnabled(false);
                // Decremented before parsing, so a parse failure still counts this web view as
                // done.
                pendingWebViewCount--;
                JsonReader reader = new JsonReader(new StringReader(s));
                reader.setLenient(true);
                try {
                    // Reading the literal with nextString removes one level of JSON escaping. A
                    // JSON null, such as a failed script, leaves webChildren unchanged.
                    if(reader.peek() != JsonToken.NULL) {
                        if (reader.peek() == JsonToken.STRING) {
                            String msg = reader.nextString();
                            node.webChildren = msg;
                        }
                    }
                } catch (IOException e) {
                    // If the reader fails, the raw result is kept after manual unescaping instead.
                    node.webChildren = unescape(s);
                } finally{
                    try {
                        reader.close();
                    } catch (IOException e) {
                        node.webChildren = unescape(s);
                    }
                }
                //the last pending web view delivers the finished payload
                if(captureInProgress && pendingWebViewCount == 0){
                    if(previewConfigListener!=null){
                        previewConfigListener.onPreviewConfig(config);
                    }
                    captureInProgress = false;
                }
            }
            // Removes escape sequences by plain, ordered string replacement. The order matters,
            // because each replace works on the output of the previous one.
            private String unescape(String string){
                return string.replace("\\u003C", "<")
                        .replace("\\\"", "\"")
                        .replace("\\\\", "\\")
                        .replace("\\'", "\'")
                        .replace("\\\'", "\'")
                        .replace("\\", "")
                        .replace("\\b", "\b")
                        .replace("\\n", "\n")
                        .replace("\\t", "\t")
                        .replace("\\f", "\f")
                        .replace("\\r", "\r");
            }
        });
    }

    /**
     * Walks up the superclass chain until a class name contains the WebView name. It stops with
     * false at a class without a canonical name or at the top of the chain.
     */
    private static boolean isWebViewClass(Class aClass) {
        if(aClass==null)
            return false;
        String className = aClass.getCanonicalName();
        if(className==null)
            return false;
        if(className.contains("android.webkit.WebView"))
            return true;
        else
            return isWebViewClass(aClass.getSuperclass());
    }

    /**
     * A HorizontalScrollView always counts as horizontal. A GridView counts only if it can
     * currently scroll left or right.
     */
    private static boolean canScrollHorizontally(ViewGroup scrollView, String className, NodeInfo node) {
        if(scrollView instanceof HorizontalScrollView){
            if(scrollView.getParent() instanceof ScrollView){
                node.scrollContainerId = ViewUtils.getResourceName(scrollView);
            }
            return true;
        }else if (scrollView instanceof GridView) {
            GridView grid = (GridView) scrollView;
            boolean canScrollHorizontally = grid.canScrollHorizontally(-1)
                    || grid.canScrollHorizontally(1);
            return canScrollHorizontally;
        }
        String layout_manager_class = "androidx.recyclerview.widget.RecyclerView.LayoutManager";
        String _layout_manager_class = "android.support.v7.widget.RecyclerView.LayoutManager";
        if(layout_manager_class.equals(className) || _layout_manager_class.equals(className)){
            try {
                Class managerClass = Class.forName(className);
                String methodName = "canScrollHorizontally";
                Method method = managerClass.getMethod(methodName);
                method.setAccessible(true);
                return Boolean.parseBoolean(String.valueOf(method.invoke(scrollView)));
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
                node.isRecyclerView = true;
                return false;
            }
        }
        return false;
    }

    /**
     * A view with nested scrolling enabled is identified by its own resource name. Inside a
     * ScrollView, the id is its own name, unless its first child is itself a ScrollView, in which
     * case the child's name is used.
     */
    private static String getScrollStatus(ViewGroup scrollView) {
        if(scrollView.isNestedScrollingEnabled())
            return ViewUtils.getResourceName(scrollView);
        if(scrollView.getParent() instanceof ScrollView){
            if(!(scrollView.getChildAt(0) instanceof ScrollView)){
                return ViewUtils.getResourceName(scrollView);
            }else {
                return ViewUtils.getResourceName(scrollView.getChildAt(0));
            }
        }

        try {
            Class scrollViewClass = ScrollView.class;
            String methodName  = "requestDisallowInterceptTouchEvent";
            Method method = scrollViewClass.getDeclaredMethod(methodName, boolean.class);
            method.setAccessible(true);
            boolean canRequestDisallowIntercept =
                    Boolean.parseBoolean(String.valueOf(method.invoke(scrollView, false)));
            if(!canRequestDisallowIntercept)
                return ViewUtils.getResourceName(scrollView);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static boolean isBelowVisibleArea(NodeInfo root, int height) {
        Rect bounds = root.backgroundColor;
        return bounds==null || bounds.bottom<height;
    }

    private static boolean isExtendingBelow(NodeInfo root, int height) {
        Rect bounds = root.backgroundColor;
        return bounds!=null && bounds.bottom>=height;
    }

    private static boolean isExcludedNode(NodeInfo root) {
        return CreatorSettings.hasSession() && isExtendingBelow(root, CreatorSettings.getSessionId());
    }

    /**
     * Matches both the AndroidX and the support-library DrawerLayout class names exactly.
     */
    private static boolean isDrawerLayout(NodeInfo root) {
        return "androidx.drawerlayout.widget.DrawerLayout".equals(root.className) ||
                "android.support.v4.widget.DrawerLayout".equals(root.className);
    }

    /**
     * For drawer layouts and classes listed in the session filter, removes every child whose
     * importantForAccessibility is 4, the value getImportantForAccessibility maps to
     * noHideDescendants. It iterates backwards so that removals do not shift entries not yet
     * visited.
     */
    private static void filterNoHideDescendants( NodeInfo root,
                                                 List<NodeInfo> children,
                                                 ClassNameFilter sessionSettings) {
        if(isDrawerLayout(root) || isInFilterList(root, sessionSettings)) {
            for (int i = children.size() - 1; i >= 0; i--) {
                NodeInfo child = children.get(i);
                if (4 == child.importantForAccessibility) {
                    children.remove(i);
                }
                Logger.logCapture("Removing view due to filterByNoHideDescendantFeature: " +
                        child.className);
            }
        }
    }

    /**
     * check if classname of a node is part of class name filter list
     */
    private static boolean isInFilterList(NodeInfo root, ClassNameFilter sessionSettings) {
        // Expects classNames to be non-null whenever the filter itself is non-null.
        if(sessionSettings!=null && !sessionSettings.classNames.isEmpty()
                                    && sessionSettings.classNames.contains(root.className)){
            return true;
        }
        return false;
    }

    /**
     * Like isWebViewClass, this climbs the superclass chain and matches either the support-library
     * or the AndroidX RecyclerView name as a substring.
     */
    private static boolean isRecyclerViewClass(Class viewGroupClass) {
        if(viewGroupClass==null)
            return false;

        String className = viewGroupClass.getCanonicalName();

        if(className==null){
            return false;
        }

        if(className.contains("android.support.v7.widget.RecyclerView")
                || className.contains("androidx.recyclerview.widget.RecyclerView"))
            return true;
        else
            return isRecyclerViewClass(viewGroupClass.getSuperclass());
    }

    /**
     * Uses the colour filter's toString form, or null when the view has no background or its
     * background has no filter.
     */
    private static String getBackgroundColorFilter(View view) {
        return view != null && view.getBackground()!=null && view.getBackground().getColorFilter() != null ? view.getBackground().getColorFilter().toString() : null;
    }

    /**
     * True for a null view, for a background that is not a ColorDrawable, and for a Bounds whose
     * bottom is 0.
     */
    private static boolean hasNoVisibleBackground(View view) {
        if(view == null) {
            return true;
        } else {
            Bounds bounds = getBackgroundColorInfo(view);
            if(bounds == null) {
                return true;
            }
            return bounds.bottom == 0;
        }
    }

    /**
     * Copies the ColorDrawable's red, green, blue and alpha channels into a Bounds in that order.
     * Any other drawable type yields null.
     */
    private static Bounds getBackgroundColorInfo(View view) {
        Bounds bounds = null;
        Drawable background = view.getBackground();
        if (background == null) return bounds;

        if (background instanceof ColorDrawable) {
            int colorDrawableColor = ((ColorDrawable) background).getColor();
            bounds = new Bounds(Color.red(colorDrawableColor), Color.green(colorDrawableColor), Color.blue(colorDrawableColor), Color.alpha(colorDrawableColor));
        }

        return bounds;
    }

    /**
     * Only CompoundButton subclasses, such as check boxes and switches, can report checked. Every
     * other view reports false.
     */
    private static boolean isCompoundButtonChecked(View view) {
        if (view instanceof CompoundButton) {
            return ((CompoundButton) view).isChecked();
        }
        return false;
    }

    //Dynamically generate unique-id
    private static String createHierarchyId() {
        // Two random UUIDs behind a fixed prefix, so every node in every capture gets a fresh id.
        return "AcmeAuthHierarchy" + UUID.randomUUID() + "-" + UUID.randomUUID();
    }

    private static boolean isImageView(View view) {
        return view instanceof ImageView;
    }

    /**
     * Maps 1, 2 and 4 to yes, no and noHideDescendants. Any other value, including 0, stays auto.
     */
    private static String getImportantForAccessibility(View view) {
        String importantForAccessibilityStr = "auto";
        int importantForAccessibility = ViewCompat.getImportantForAccessibility(view);
        switch (importantForAccessibility) {
            case 1:
                importantForAccessibilityStr = "yes";
                break;
            case 2:
                importantForAccessibilityStr = "no";
                break;
            case 4:
                importantForAccessibilityStr = "noHideDescendants";
                break;
        }
        return importantForAccessibilityStr;
    }

    /**
     * Null for views that are not a TextView and for a TextView without a hint.
     */
    private static String getHintText(View view){
        String hint = null;
        if (view instanceof TextView){
            if(((TextView)view).getHint() == null)
                return null;
            hint = ((TextView)view).getHint().toString();
        }

        return hint;
    }

    private static boolean isEditText(View view){
        return view instanceof EditText;
    }

    private static boolean isTextView(View view){
        return view instanceof TextView;
    }

    /**
     * Used to drop empty ViewGroups that are neither clickable, focusable nor long-clickable.
     */
    private static boolean isNotInteractive(View view) {
        if(!view.isClickable() && !view.isFocusable() && !view.isLongClickable())
            return true;
        return false;
    }

    /**
     * Expects the list sorted by ascending zOrder. Each node, from the top down, is compared with
     * every node below it. A node with a clickable area removes lower siblings that the area
     * covers. A node without one that covers a sibling and is neither text, image nor important
     * removes itself.
     */
    private static void filterOverlappingSiblings(List<NodeInfo> childList) {
        //sorted elements in childList
        for(int i = childList.size()-1; i>0; i--){
            // Removals shrink the list, so the index is pulled back inside the list before it is
            // used.
            int endIndex = childList.size()-1;
            if(i > endIndex){
                i = endIndex;
            }
            if(i == 0)
                break;
            // In this loop, parent is the node being tested, not the parent in the view tree.
            NodeInfo parent = childList.get(i);
            for(int j = i-1; j>=0; j--){
                NodeInfo sibling = childList.get(j);
                // clickable element will always mach its own bounds
                // otherwise compare bounds
                if(parent.clickableBounds!=null && (parent.clickableBounds.contains(sibling.bounds) || (sibling.clickableBounds!=null && parent.clickableBounds.contains(sibling.clickableBounds)))){
                    Logger.logCapture("filterOverlapping, Removing Sibling :"+sibling.id+" - "+sibling.bounds + ": by :" + parent.id + " - " + parent.bounds);
                    childList.remove(sibling);
                }else if(parent.clickableBounds==null && parent.bounds.contains(sibling.bounds) && (!parent.isClipped && !parent.isScrollable && !parent.isImportant)){
                    // Removing itself ends this node's comparisons, since it can no longer cover
                    // anything.
                    childList.remove(parent);
                    break;
                }

            }
        }

    }

    /**
     * Only TextView and its subclasses have text. A null text becomes the string "null" through
     * String.valueOf.
     */
    private static String getTextValue(View view) {
        if(view instanceof TextView){
            return String.valueOf(((TextView)view).getText());
        }
        return null;
    }

    /**
     * Trims surrounding whitespace, so padding in a description does not reach the payload.
     */
    private static String getContentDescriptionText(View view) {
        if (view == null)
            return null;

        CharSequence description = view.getContentDescription();
        return description != null ? String.valueOf(description).trim() : null;
    }

    /**
     * Get the tag string of a view
     *
     * @param view view whose tag is needed
     * @return tag string of the view
     */
    private static String getTagString(View view) {
        // Only String tags are recorded. A tag of any other type yields null.
        Object tag = view.getTag();
        if (tag == null)
            return null;
        try {
            if (tag instanceof String)
                return tag.toString();

        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Sorts in place with compareByZ, so the node with the highest zOrder ends up last.
     */
    private static void sortNodesByZ(List<NodeInfo> childList) {
        Collections.sort(childList, (childNode1, childNode2) -> compareByZ(childNode1, childNode2));
    }

    /**
     * Orders nodes by zOrder when both are present and neither is -1. Otherwise it answers -1.
     */
    private static int compareByZ(NodeInfo num1, NodeInfo num2) {
        if(num1!=null && num2!=null && num1.zOrder != -1 && num2.zOrder != -1){
            return Float.compare(num1.zOrder, num2.zOrder);
        }
        return -1;
    }

    /**
     * For example, with a width of 1080 and a height of 2000, rects with left 1080, top 2000 or
     * bottom 0 all count as off screen.
     */
    private static synchronized boolean isOffScreen(Rect rect, int width, int height) {
        //objects whose right edge is at 5 or less are treated as off screen
        return rect.right <= 5 || rect.left >= width
                || rect.top >= height || rect.bottom <= 0;
    }

    /**
     * Used only for leaf views. Views in the aui package are always rejected, and views listed in
     * appConfig are always kept.
     */
    private static boolean shouldIncludeView(View view, ClassNameConfig whitelistElements) {
        if(isAuiView(view)){
            return false;
        }
        //if the config lists the view's class, ignore other parameter
        if (isInClassList(view, whitelistElements))
        {
            return true;
        }
        // A leaf is kept if it shows text or an image, or takes any kind of input, or has a
        // visible colour background. Only a view with none of these is dropped.
        boolean hasText = view instanceof TextView;
        boolean hasImage = (view instanceof ImageView);
        boolean isClickable = view.isClickable();
        boolean isFocusable = view.isFocusable();
        boolean isLongClick = view.isLongClickable();
        boolean isTransparent = hasNoVisibleBackground(view);
        if(!hasText && !hasImage && !isClickable && !isFocusable && !isLongClick && isTransparent){
            return false;
        }
        return true;
    }

    /**
     * Matches by the prefix of the class's canonical name. Anonymous classes have no canonical
     * name, so they never match.
     */
    private static boolean isAuiView(View view) {
        if(view==null)
            return false;

        String canonicalName = view.getClass().getCanonicalName();
        if(canonicalName!=null){
            if(canonicalName.startsWith("is.leap.android.aui")){
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in this order: fully transparent or not VISIBLE, then an empty non-interactive
     * group, then zero width or height, then off screen. Each of the first three logs its reason
     * and returns early.
     */
    private static boolean shouldSkipView(View view, Rect bounds, int width, int height) {
        boolean skip = view.getAlpha() <= 0 || view.getVisibility() != View.VISIBLE || isAuiView(view);
        if(skip){
            Logger.logCapture("Ignoring View Invisible : "+ view);
            return true;
        }
        // This catches a ViewGroup that has no child views at all. buildViewNode handles groups
        // whose children were all filtered out.
        if(view instanceof ViewGroup && isRemovableViewGroup((ViewGroup) view)){
            Logger.logCapture("Ignoring View Group : "+ view);
            return true;
        }
        // A zero width or height is usually the result of the clamping in buildViewNode, such as a
        // view lying wholly left of the screen.
        if(bounds.width()==0 || bounds.height() == 0){
            Logger.logCapture("Ignoring View No Bounds : "+ view);
            return true;
        }
        boolean offScreen = isOffScreen(bounds, width, height);
        if(offScreen && offScreen){
            Logger.logCapture("Ignoring View OffScreen : "+ view);
        }
        return offScreen;
    }

    /**
     * True only for a group with no child views that is neither clickable, focusable nor
     * long-clickable.
     */
    private static boolean isRemovableViewGroup(ViewGroup viewGroup) {
        if(viewGroup == null)
            return false;
        boolean shouldRemove =
                viewGroup.getChildCount() == 0
                        && !viewGroup.isClickable()
                        && !viewGroup.isFocusable()
                        && !viewGroup.isLongClickable();
        if(shouldRemove){
            Logger.logCapture("shouldRemoveViewGroup : "+ viewGroup);
        }
        return shouldRemove;
    }

    /**
     * The dp values are truncated toward zero, and the resulting Size takes width first.
     */
    private static Size toSizeDp(Context context, int height, int width) {
        int heightDp = (int) AndroidUtils.pxToDp(height, context);
        int widthDp = (int) AndroidUtils.pxToDp(width, context);
        return new Size(widthDp, heightDp);
    }

    /**
     * Returns a Base64 JPEG of the current activity's window, or null. Null comes back for a null
     * activity, one of the creator's own UI activities, a capture exception, a null bitmap, or a
     * failure closing the stream.
     */
    public static String captureScreenshotBase64(Activity currentActivity, int quality, boolean sizeLimit){
        if(currentActivity!=null && !AndroidUtils.isCreatorUiActivity(currentActivity)) {
            Bitmap screenBitmap = null;
            try {
                screenBitmap = RippleCircleView.captureBitmap(currentActivity);
            } catch (Exception e) {
                Logger.logCapture("fetchScreenShotForCurrentWindow(): Exception: "+e.getMessage());
                return null;
            }
            if(screenBitmap == null)
                return null;

            // When sizeLimit is set, the longer side is capped at 1024 pixels before compression.
            if(sizeLimit){
                screenBitmap = scaleDownBitmap(screenBitmap);
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // quality is passed straight to JPEG compression, whose range is 0 to 100.
            screenBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            try {
                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }finally {
                // The bitmap is recycled once compression is done, whether or not closing the
                // stream failed. The encoded bytes live on in the stream.
                screenBitmap.recycle();
            }
            // NO_WRAP keeps the Base64 text on a single line, with no inserted line breaks.
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
        }
        return null;
    }

    /**
     * Keeps the aspect ratio while capping the longer side at 1024. A bitmap already within the
     * limit is returned as it is, and any exception also returns the input.
     */
    private static Bitmap scaleDownBitmap(Bitmap screenBitmap) {
        Bitmap resizedbitmap = null;
        try {
            int deviceScreenHeight = 1024;
            int deviceScreenWidth = 1024;
            // Portrait or square images are limited by height. For example, 1080x2400 becomes
            // (1080/2400)*1024 = 460.8, truncated to 460 wide by 1024 high.
            if (screenBitmap.getHeight() >= screenBitmap.getWidth()) {
                if(screenBitmap.getHeight()<=deviceScreenHeight)
                {
                    return screenBitmap;
                }
                resizedbitmap = Bitmap.createScaledBitmap(screenBitmap,
                        (int) (((double) screenBitmap.getWidth()/(double) screenBitmap.getHeight())*(double) deviceScreenHeight),
                        deviceScreenHeight, false);

            }
            else {
                // Landscape images are limited by width. For example, 2400x1080 becomes 1024 wide
                // by 460 high.
                if(screenBitmap.getWidth()<=deviceScreenWidth)
                {
                    return screenBitmap;
                }
                resizedbitmap = Bitmap.createScaledBitmap(screenBitmap, deviceScreenWidth,
                        (int) (((double) screenBitmap.getHeight()/(double) screenBitmap.getWidth())*(double) deviceScreenWidth),
                        false);
            }
        } catch (Exception e) {
            resizedbitmap = screenBitmap;
        }
        return resizedbitmap;
    }
}
