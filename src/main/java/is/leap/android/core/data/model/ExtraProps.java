/*
 * Wraps a JSON object flattened into a string map and offers typed reads over it. build returns
 * null for null JSON.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraProps {
  public final Map<String, String> props;

  public ExtraProps(Map<String, String> props) {
    this.props = props;
  }

  public static ExtraProps build(JSONObject jsonObject) throws JSONException {
    if (jsonObject == null)
      return null;
    Map<String, String> propsMap = JsonUtils.toStringMap(jsonObject);
    return new ExtraProps(propsMap);
  }

  /**
   * An absent key gives the default. A present value gives true only for "true" in any letter
   * case, and false for anything else.
   */
  public boolean getBooleanProp(String key, boolean defaultValue) {
    String valueStr = this.props.get(key);
    return valueStr == null ? defaultValue : Boolean.parseBoolean(valueStr);
  }

  public int getIntProp(String key) {
    String valueStr = this.props.get(key);
    // An absent key gives -1. A present value that is not an integer throws NumberFormatException.
    return valueStr == null ? -1 : Integer.parseInt(valueStr);
  }

  public String getStringProp(String key) {
    return this.props.get(key);
  }
}
