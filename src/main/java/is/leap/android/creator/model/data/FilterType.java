package is.leap.android.creator.model.data;

import oa.m_2;

public final class FilterType {

    private final String text;

    private final String type;

    public FilterType(String type, String text) {
        m_2.f(type, "type");
        m_2.f(text, "text");
        this.type = type;
        this.text = text;
    }

    public final String getText() {
        return text;
    }

    public final String getType() {
        return type;
    }

    /**
     * Hashes type only, while equals also compares text; that still holds the contract, but
     * entries that share a type fall into one bucket.
     */
    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FilterType)) {
            return false;
        }
        FilterType filterType = (FilterType) obj;
        return m_2.a(type, filterType.type) && m_2.a(text, filterType.text);
    }

    @Override
    public String toString() {
        return "FilterType(type=" + type + ", text=" + text + ')';
    }
}
