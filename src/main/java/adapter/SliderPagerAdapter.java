/*
 * Turns a list of SliderItem into ViewPager pages. The pager asks getCount how many pages there
 * are, and instantiateItem builds one page for a position and attaches it. destroyItem detaches
 * that page again. isViewFromObject can compare by identity because the key object each page is
 * returned under is the page view itself.
 */
package adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;

import com.zennelio.heishopbrazil.R;

import java.util.List;

import model.SliderItem;

/**
 * The intro slider's pages: each shows its title, and a video slide loads its video. A page is
 * tagged "view" + its position, so the slider can find its video.
 */
public class SliderPagerAdapter extends PagerAdapter {
    private final List<SliderItem> slides;
    private final Context context;

    public SliderPagerAdapter(List<SliderItem> slides, Context context) {
        this.slides = slides;
        this.context = context;
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SliderItem slide = slides.get(position);
        // The page is inflated with attachToRoot false and added by hand further down, because the
        // pager expects instantiateItem to attach the page itself.
        View page = LayoutInflater.from(context).inflate(R.layout.slider_page, container, false);
        // The tag depends only on the position: the third slide, for example, is tagged view2. A
        // lookup by tag therefore finds a page only while the pager keeps it attached.
        page.setTag("view" + position);
        ((TextView) page.findViewById(R.id.text_slider)).setText(slide.getTitle());
        VideoView video = page.findViewById(R.id.video_slider);
        if (slide.isVideo()) {
            video.setVideoURI(Uri.parse(slide.getUrl()));
        } else {
            // GONE rather than INVISIBLE, so the unused VideoView takes no layout space on a
            // title-only page.
            video.setVisibility(View.GONE);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object page) {
        container.removeView((View) page);
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        return view == page;
    }
}
