package is.leap.android.creator.model.data;

import oa.m_2;

public final class UserProperty {

    private String key;

    private final String name;

    private final String type;

    private String value;

    public UserProperty(String key, String type, String value, String name) {
        m_2.f(key, "key");
        m_2.f(type, "type");
        m_2.f(value, "value");
        m_2.f(name, "name");
        this.key = key;
        this.type = type;
        this.value = value;
        this.name = name;
    }

    public final String getKey() {
        return key;
    }

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }

    public final String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UserProperty)) {
            return false;
        }
        UserProperty userProperty = (UserProperty) obj;
        return m_2.a(key, userProperty.key) && m_2.a(type, userProperty.type) && m_2.a(value, userProperty.value) && m_2.a(name, userProperty.name);
    }

    @Override
    public int hashCode() {
        return (((((key.hashCode() * 31) + type.hashCode()) * 31) + value.hashCode()) * 31) + name.hashCode();
    }

    /**
     * key and value may change after construction and both feed hashCode, so an instance must not
     * be changed while it sits in a hash set or is a map key.
     */
    public final void setKey(String key) {
        m_2.f(key, "<set-?>");
        this.key = key;
    }

    public final void setValue(String value) {
        m_2.f(value, "<set-?>");
        this.value = value;
    }

    // Bit 8 of the mask: derive the display name from the key.
    public UserProperty(String key, String type, String value, String name, int defaultsMask, oa.g_2 marker) {
        // When bit 8 is set, the name passed in is ignored and the label is taken from the key, so
        // an unknown key becomes its own name.
        this(key, type, value, (defaultsMask & 8) != 0 ? UserPropertyLabels.labelFor(key) : name);
    }

    @Override
    public String toString() {
        return "UserProperty(key=" + key + ", type=" + type + ", value=" + value + ", name=" + name + ')';
    }
}
