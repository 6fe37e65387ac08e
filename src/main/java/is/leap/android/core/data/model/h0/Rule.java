/*
 * Represents one comparison between a named user property and a fixed value, parsed from JSON and
 * evaluated by isViolated. The dataType picks which property map is read, strings for STRING and
 * longs for the other types, and which matcher runs; the operator then selects the comparison
 * inside that matcher. A rule is violated when its matcher returns false, so an absent property
 * makes it violated. Segment combines these results across its blocks.
 */
package is.leap.android.core.data.model.h0;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.util.JsonUtils;

public class Rule {
    /**
     * Every field except unit is required, and the enum strings must match constant names exactly,
     * since valueOf throws IllegalArgumentException on anything else, such as a lowercase "is".
     */
    static Rule fromJson(JSONObject jsonObject) throws JSONException {
        String id = jsonObject.getString("id");
        String name = jsonObject.getString("name");
        String propertyType = jsonObject.getString("propertyType");
        String propertyKey = jsonObject.getString("propertyKey");
        String dataType = jsonObject.getString("dataType");
        String operator = jsonObject.getString("operator");
        String value = jsonObject.getString("value");
        String unit = JsonUtils.getStringOrNull(jsonObject, "unit");

        return new Rule(id, name, PropertyType.valueOf(propertyType), propertyKey, DataType.valueOf(dataType), Operator.valueOf(operator), value, unit);
    }

    public final String ruleId;
    public final String name;
    public final PropertyType propertyType;
    public final String propertyKey;
    public final DataType dataType;
    public final Operator operator;
    /**
     * Kept as text and parsed with Long.parseLong on each numeric comparison, so a non-numeric
     * value throws NumberFormatException at evaluation time rather than at parse time.
     */
    public final String value;
    /**
     * Read only by TIME rules, to scale value.
     */
    public final String unit;

    private Rule(String ruleId, String name, PropertyType propertyType, String propertyKey, DataType dataType, Operator operator, String value, String unit) {
        this.ruleId = ruleId;
        this.name = name;
        this.propertyType = propertyType;
        this.propertyKey = propertyKey;
        this.dataType = dataType;
        this.operator = operator;
        this.value = value;
        this.unit = unit;
    }

    /**
     * Returns the negation of the matched condition. Example: an INTEGER rule with GREATER_THAN
     * and value "10" against a property of 12 matches, so isViolated returns false.
     */
    boolean isViolated(Map<String, Long> userLongProperty, Map<String, String> userStringProperty) {
        // An incomplete rule counts as violated
        if (value == null || propertyKey == null || operator == null) {
            return true;
        }

        boolean condition;

        switch (dataType) {
            case STRING:
                LeapLogger.config("Rule: propertyValue for propertyKey: "+propertyKey+" is "+userStringProperty.get(propertyKey));
                condition = matchesString(userStringProperty.get(propertyKey));
                break;
            case INTEGER:
                LeapLogger.config("Rule: propertyValue for propertyKey: "+propertyKey+" is "+userLongProperty.get(propertyKey));
                condition = matchesInteger(userLongProperty.get(propertyKey));
                break;
            case TIME:
                LeapLogger.config("Rule: propertyValue for propertyKey: "+propertyKey+" is "+userLongProperty.get(propertyKey));
                condition = matchesTime(userLongProperty.get(propertyKey));
                break;
            case APP_VERSION_CODE:
                LeapLogger.config("Rule: propertyValue for propertyKey: "+propertyKey+" is "+userLongProperty.get(propertyKey));
                condition = matchesVersionCode(userLongProperty.get(propertyKey));
                break;
            default:
                throw new IllegalArgumentException("Invalid dataType");
        }
        return !condition;
    }

    /**
     * Only IS and IS_NOT are allowed here; any other operator throws, so a STRING rule with a
     * numeric operator fails at evaluation.
     */
    private boolean matchesString(String propertyValue) {
        if (propertyValue == null) {
            return false;
        }

        switch (operator) {
            case IS:
                return propertyValue.equals(this.value);
            case IS_NOT:
                return !propertyValue.equals(this.value);
            default:
                throw new IllegalArgumentException("Invalid Operator key for String");
        }
    }

    /**
     * Supports equality, inequality and strict comparisons, with the Long unboxed so values
     * compare numerically; GREATER_THAN_OR_EQUAL_TO and LESS_THAN_OR_EQUAL_TO throw here although
     * matchesVersionCode accepts them.
     */
    private boolean matchesInteger(Long longValue) {
        if (longValue == null) {
            return false;
        }

        switch (operator) {
            case IS_EQUAL_TO:
                return longValue == Long.parseLong(this.value);
            case IS_NOT_EQUAL_TO:
                return longValue != Long.parseLong(this.value);
            case GREATER_THAN:
                return longValue > Long.parseLong(this.value);
            case LESS_THAN:
                return longValue < Long.parseLong(this.value);
            default:
                throw new IllegalArgumentException("Invalid Operator key for integer");
        }
    }

    /**
     * Compares the property against value times a unit multiplier. Example: value "5" with unit
     * "Minutes" gives a threshold of 300, so a property of 400 with TIME_ELAPSED_GREATER_THAN
     * matches.
     */
    private boolean matchesTime(Long longValue) {
        if (longValue == null) {
            return false;
        }

        long unitInSecond = 1;
        // Null, empty or unrecognised units, including differently cased names like "minutes",
        // keep a multiplier of 1.
        if (this.unit != null && !this.unit.isEmpty()) {
            switch (this.unit) {
                case "Minutes":
                    unitInSecond = 60;
                    break;
                case "Hours":
                    unitInSecond = 3600;
                    break;
                default:
                    unitInSecond = 1;
                    break;
            }
        }

        switch (operator) {
            case TIME_ELAPSED_GREATER_THAN:
                return longValue > (Long.parseLong(this.value) * unitInSecond);
            case TIME_ELAPSED_LESS_THAN:
                return longValue < (Long.parseLong(this.value) * unitInSecond);
            default:
                throw new IllegalArgumentException("Invalid Operator key for integer");
        }
    }

    /**
     * Accepts five ordering operators but not IS_NOT_EQUAL_TO, which throws here though
     * matchesInteger supports it.
     */
    private boolean matchesVersionCode(Long userVersionCode) {
        if (userVersionCode == null) {
            return false;
        }

        switch (operator) {
            case IS_EQUAL_TO:
                return userVersionCode == Long.parseLong(value);
            case GREATER_THAN:
                return userVersionCode > Long.parseLong(value);
            case LESS_THAN:
                return userVersionCode < Long.parseLong(value);
            case GREATER_THAN_OR_EQUAL_TO:
                return userVersionCode >= Long.parseLong(value);
            case LESS_THAN_OR_EQUAL_TO:
                return userVersionCode <= Long.parseLong(value);
            default:
                throw new IllegalArgumentException("Invalid Operator key for app version code");
        }
    }
    /**
     * Used in Segment's log line to show which rule failed.
     */
    @Override
    public String toString() {
        return "Rule{" +
                "id='" + ruleId + '\'' +
                ", name='" + name + '\'' +
                ", propertyType=" + propertyType +
                ", propertyKey='" + propertyKey + '\'' +
                ", dataType=" + dataType +
                ", operator=" + operator +
                ", value='" + value + '\'' +
                ", unit='" + unit + '\'' +
                '}';
    }
}
