/*
 * Routes an instruction by its assist info. A native assist has its instruction applied to the
 * target tree through the inherited matcher logic and is reported with no WebView and fromScroll
 * false. A web assist, or an instruction without assist info, is reported with the WebView and
 * fromScroll true, and a web assist also gets the WebView as its scroll view. A null instruction
 * is ignored; with a null callback, a native instruction is still applied but not reported.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ViewNode;

/**
 * Prepares an instruction for a native or a web assist and passes it on to the callback.
 */

public class InstructionDispatcher extends ContextMatcher {

    public interface InstructionCallback {

        void onInstructionReady(LeapContext context, String name, ViewNode target, Instruction instruction, WebView webView, boolean fromScroll, String phase, long delay);
    }

    private final InstructionCallback callback;

    public void dispatchInstruction(LeapContext context, String name, ViewNode target, Instruction instruction, WebView webView, String phase, long delay) {
        if (instruction == null) return;
        AssistInfo assistInfo = instruction.assistInfo;
        if (assistInfo != null) {
            if (!assistInfo.isWeb) {
                detectAndApply(target, instruction);
                if (callback != null) {
                    callback.onInstructionReady(context, name, target, instruction, null, false, phase, delay);
                }
                return;
            }
            instruction.setScrollView(webView);
        }
        if (callback != null) {
            callback.onInstructionReady(context, name, target, instruction, webView, true, phase, delay);
        }
    }

    public InstructionDispatcher(InstructionCallback callback) {
        this.callback = callback;
    }
}
