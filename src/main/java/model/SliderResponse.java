package model;

import java.util.List;

/**
 * The intro slider's groups for a user.
 */
public class SliderResponse {
    private List<SliderGroup> items;

    public List<SliderGroup> getItems() {
        return items;
    }
}
