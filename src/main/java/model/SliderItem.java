package model;

/**
 * One page of the intro slider: a title and the URL of its image or video.
 */
public class SliderItem {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** A slide whose URL is a video file plays in the page's video view. */
    public boolean isVideo() {
        return url != null && url.toLowerCase().endsWith(".mp4");
    }
}
