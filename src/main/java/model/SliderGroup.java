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
    private SliderItem header;
    private List<SliderItem> entries;

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getAcceptedStatus() {
        return acceptedStatus;
    }

    public SliderItem getHeader() {
        return header;
    }

    public List<SliderItem> getEntries() {
        return entries;
    }
}
