/*
 * Groups four optional filter settings parsed from one JSON object, each read from its own key and
 * handed to that type's fromJson and toJson. A missing or non-object key yields a null member,
 * because optJSONObject returns null there and every one of the four sub-parsers returns null for
 * null input. toJson reverses this, and since putOpt skips null values, null members are left out
 * of the output rather than written as JSON null.
 */
package is.leap.android.core.data.model.g0;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterOptions {
    public static FilterOptions fromJson(JSONObject optionsJson) {
        if (optionsJson == null) {
            return null;
        }

        OpaqueViewFilter opaqueViewFilter = OpaqueViewFilter.fromJson(optionsJson.optJSONObject("filterByOpaqueViews"));

        NoHideDescendantsFilter noHideDescendantsFilter = NoHideDescendantsFilter.fromJson(optionsJson.optJSONObject("filterByNoHideDescendants"));

        DoNotFilterOptions doNotFilter = DoNotFilterOptions.fromJson(optionsJson.optJSONObject("doNotFilter"));

        IconOptions iconOptions = IconOptions.fromJson(optionsJson.optJSONObject("iconOptions"));

        return new FilterOptions(opaqueViewFilter, noHideDescendantsFilter, doNotFilter, iconOptions);
    }

    /**
     * Returns null for a null options object, and a round trip through fromJson keeps absent
     * sub-filters absent.
     */
    public static JSONObject toJson(FilterOptions options) throws JSONException {
        if (options == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt("filterByOpaqueViews", OpaqueViewFilter.toJson(options.opaqueViewFilter));
        jsonObject.putOpt("filterByNoHideDescendants", NoHideDescendantsFilter.toJson(options.noHideDescendantsFilter));
        jsonObject.putOpt("doNotFilter", DoNotFilterOptions.toJson(options.doNotFilter));
        jsonObject.putOpt("iconOptions", IconOptions.toJson(options.iconOptions));

        return jsonObject;
    }

    public final OpaqueViewFilter opaqueViewFilter;
    public final NoHideDescendantsFilter noHideDescendantsFilter;
    public final DoNotFilterOptions doNotFilter;
    public final IconOptions iconOptions;

    /**
     * Private, so instances come only from fromJson.
     */
    private FilterOptions(OpaqueViewFilter opaqueViewFilter, NoHideDescendantsFilter noHideDescendantsFilter, DoNotFilterOptions doNotFilter, IconOptions iconOptions) {
        this.opaqueViewFilter = opaqueViewFilter;
        this.noHideDescendantsFilter = noHideDescendantsFilter;
        this.doNotFilter = doNotFilter;
        this.iconOptions = iconOptions;
    }
}
