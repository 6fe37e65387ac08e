/*
 * The host screen is built in code as a vertical layout of a title, a button and a 200 px high web
 * page. The capture test looks for these texts in the uploaded layout. Page gives the web view a
 * size and place, which Robolectric alone does not.
 */
package is.leap.android.creator;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A host app screen with a text, a button and a web page, for the creator to work over. */
public class HostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Ofertas da semana");
        root.addView(title);
        Button buy = new Button(this);
        buy.setText("Comprar");
        root.addView(buy);
        root.addView(new Page(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
        setContentView(root);
    }

    /**
     * A web page that takes focus and the size and place it is given, as the WebView engine (which
     * Robolectric lacks) does.
     */
    static final class Page extends WebView {
        Page(Context context) {
            super(context);
            // The page is made focusable as a real WebView would be.
            setFocusable(true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The page takes the sizes of both specs whatever their mode, so the page is 200 px
            // high and as wide as its parent.
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // The bounds are set directly, without super.setFrame, so View's frame-change work
            // such as onSizeChanged does not run. Returning true reports the frame as changed.
            setLeft(left);
            setTop(top);
            setRight(right);
            setBottom(bottom);
            return true;
        }
    }
}
