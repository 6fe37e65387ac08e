package model;

import java.util.List;

/**
 * One slider group: its name (the uid sent back when saved), content, header slide and entry
 * slides. acceptedStatus stays null until the user has saved the group.
 */
public class SliderGroup {
    private String name;
    private String content;
    private String acceptedStatus;
    private Entry header;
    private List<Entry> entries;

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getAcceptedStatus() {
        return acceptedStatus;
    }

    public Entry getHeader() {
        return header;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /** One slide: a title and the image or video URL. */
    public static class Entry {
        private String title;
        private String url;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
