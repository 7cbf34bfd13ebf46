package com.zenrenix.taxophone.provider.requirements_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An order attribute (requirement) the server offers: its name, which crew groups it applies to,
 * where it is used (orders, feedback, acceleration, tips) and its value with the value's type,
 * limits and default.
 */
@Keep
public class Requirement {

    /** The kind of value; the ordinal is used as a list row type, so the order must stay. */
    @Keep
    public enum ValueType {
        /**
         * Under Gson's enum handling a string not listed here yields a null valueType, so every
         * is...Value check returns false.
         */
        @SerializedName("bool")
        BOOL,
        @SerializedName("num")
        NUM,
        @SerializedName("num_list")
        NUM_LIST,
        @SerializedName("str")
        STR,
        @SerializedName("enum")
        ENUM,
        @SerializedName("date")
        DATE,
        @SerializedName("date_time")
        DATE_TIME
    }

    /** Which ratings a feedback attribute is offered for: low (1-3) or high (4-5). */
    public enum Rating {
        BAD,
        GOOD;

        public static Rating fromInteger(int rating) {
            // For example, ratings 4 and 5 give GOOD, while 3, 1, 0 or a negative number give BAD.
            return rating >= 4 ? GOOD : BAD;
        }
    }

    /** One choice of an enum value. */
    @Keep
    public static class EnumValue {
        @SerializedName("name")
        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * The value of an attribute: its type and limits, the default the server gives and the value
     * the client set (the default until set).
     */
    @Keep
    public static class Value {
        @SerializedName("value_type")
        private ValueType valueType;
        /**
         * The field is an Object so that it can take whatever JSON type the server sends for the
         * default.
         */
        @SerializedName("default_value")
        private Object defaultValue;
        @SerializedName("num_min_value")
        private double typeNumMinValue;
        /**
         * Value has a no-arg constructor, so these initializers hold whenever the key is absent:
         * no upper limit, a step of 1.0, and the attribute shown.
         */
        @SerializedName("num_max_value")
        private double typeNumMaxValue = Double.MAX_VALUE;
        @SerializedName("need_to_show_attr")
        private boolean needToShowAttr = true;
        @SerializedName("num_increment")
        private double typeNumIncrement = 1.0;
        /**
         * A count above zero makes isDecimalValue true.
         */
        @SerializedName("num_frac_len")
        private int typeNumFracLen;
        @SerializedName("num_list_values")
        private List<Double> typeNumListValues;
        @SerializedName("str_list_values")
        private List<String> typeStrListValues;
        @SerializedName("enum_values")
        private List<EnumValue> typeEnumValues;
        @SerializedName("str_max_len")
        private int typeStrMaxLen;
        @SerializedName("use_seconds_for_date_time")
        private boolean useSecondsForDateTime;
        /**
         * Null here means nothing is set and reads fall back to the default, while restoreDefault
         * puts it back to null.
         */
        @SerializedName("current_value")
        private Object currentValue;

        public Value() {
        }

        /**
         * Scalars are copied, but the lists and the two Object values are the same references as
         * in the source.
         */
        public Value(Value other) {
            valueType = other.valueType;
            defaultValue = other.defaultValue;
            typeNumMinValue = other.typeNumMinValue;
            typeNumIncrement = other.typeNumIncrement;
            typeNumMaxValue = other.typeNumMaxValue;
            needToShowAttr = other.needToShowAttr;
            typeNumFracLen = other.typeNumFracLen;
            typeNumListValues = other.typeNumListValues;
            typeStrListValues = other.typeStrListValues;
            typeEnumValues = other.typeEnumValues;
            typeStrMaxLen = other.typeStrMaxLen;
            useSecondsForDateTime = other.useSecondsForDateTime;
            currentValue = other.currentValue;
        }

        public ValueType getValueType() {
            return valueType;
        }

        public void setValueType(ValueType valueType) {
            this.valueType = valueType;
        }

        /** The value set, else the default. */
        public Object getCurrentValue() {
            return currentValue != null ? currentValue : defaultValue;
        }

        /**
         * A boxed Integer or Long argument selects this overload rather than the primitive ones,
         * so it is stored as that boxed type.
         */
        public void setCurrentValue(Object value) {
            this.currentValue = value;
        }

        public void setCurrentValue(long value) {
            this.currentValue = value;
        }

        public void setCurrentValue(int value) {
            // Widening to long means that 3 set as an int and 3 set as a long are stored alike.
            this.currentValue = (long) value;
        }

        public void setCurrentValue(double value) {
            this.currentValue = value;
        }

        public void setCurrentValue(Double value) {
            this.currentValue = value;
        }

        public void setCurrentValue(boolean value) {
            this.currentValue = value;
        }

        public void setCurrentValue(String value) {
            this.currentValue = value;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        void restoreDefault() {
            // The value is cleared to null rather than set to the default, so getCurrentValue
            // falls back and isValueChanged returns false.
            currentValue = null;
        }

        /** True when a value other than the default is set. */
        public boolean isValueChanged() {
            // Suppose the default is 2.0 (a Double) and the current value is 2 (a Long). same
            // compares them as doubles and finds them equal, so this returns false, whereas
            // Objects.equals would call them different.
            return currentValue != null && !same(currentValue, defaultValue);
        }

        private static boolean same(Object a, Object b) {
            if (a instanceof Number && b instanceof Number) {
                // Double.compare treats NaN as equal to NaN, but 0.0 and -0.0 as different.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) == 0;
            }
            return Objects.equals(a, b);
        }

        /**
         * For example, "12.5" gives 12.5 and true gives 1.0. Unparseable text, null or any other
         * type gives 0.0, which cannot be told apart from a real zero.
         */
        private static double toDouble(Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            if (value instanceof String) {
                try {
                    return Double.parseDouble((String) value);
                } catch (NumberFormatException e) {
                    return 0.0;
                }
            }
            if (value instanceof Boolean) {
                return (Boolean) value ? 1.0 : 0.0;
            }
            return 0.0;
        }

        public boolean isLogicalValue() {
            return valueType == ValueType.BOOL;
        }

        public boolean isNumberValue() {
            return valueType == ValueType.NUM;
        }

        public boolean isNumberListValue() {
            return valueType == ValueType.NUM_LIST;
        }

        public boolean isStringValue() {
            return valueType == ValueType.STR;
        }

        public boolean isEnumValue() {
            return valueType == ValueType.ENUM;
        }

        public boolean isDateValue() {
            return valueType == ValueType.DATE;
        }

        public boolean isDateTimeValue() {
            return valueType == ValueType.DATE_TIME;
        }

        /** True when no value is set and there is no default either (or it is empty text). */
        public boolean isEmpty() {
            // The check goes through getCurrentValue, so a non-empty default counts as not empty.
            Object value = getCurrentValue();
            return value == null || (value instanceof String && ((String) value).isEmpty());
        }

        public boolean hasDefaultValue() {
            return defaultValue != null;
        }

        public boolean isDecimalValue() {
            return typeNumFracLen > 0;
        }

        public double getDecimalValue() {
            return toDouble(getCurrentValue());
        }

        /**
         * The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; values beyond the long
         * range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
         */
        public long getNumberValue() {
            return (long) toDouble(getCurrentValue());
        }

        public boolean getBooleanValue() {
            Object value = getCurrentValue();
            // Booleans are returned as they are, and anything else is true when its number is
            // non-zero. So "0" and null give false, while "1.5" gives true.
            return value instanceof Boolean ? (Boolean) value : toDouble(value) != 0.0;
        }

        public String getStringValue() {
            Object value = getCurrentValue();
            // A whole Double prints with a fraction, so 3.0 gives "3.0".
            return value == null ? null : String.valueOf(value);
        }

        /** A date value in seconds since 1970, as the server takes it. */
        public long getTimeStampValue() {
            return (long) toDouble(getCurrentValue());
        }

        public double getDecimalDefaultValue() {
            return toDouble(defaultValue);
        }

        public long getNumberDefaultValue() {
            return (long) toDouble(defaultValue);
        }

        public boolean getBooleanDefaultValue() {
            return defaultValue instanceof Boolean ? (Boolean) defaultValue : toDouble(defaultValue) != 0.0;
        }

        public String getStringDefaultValue() {
            return defaultValue == null ? null : String.valueOf(defaultValue);
        }

        /**
         * A number is taken as the index itself, with no range check. Text is matched to a
         * choice's name. A missing list, a null value or a name with no match gives 0, the same as
         * the first choice.
         */
        private int indexOfEnum(Object value) {
            if (typeEnumValues == null || value == null) {
                return 0;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            for (int i = 0; i < typeEnumValues.size(); i++) {
                EnumValue enumValue = typeEnumValues.get(i);
                if (enumValue != null && String.valueOf(value).equals(enumValue.getName())) {
                    return i;
                }
            }
            return 0;
        }

        /** The position of the chosen enum value among the choices (0 when none is chosen). */
        public int getValueByName() {
            return indexOfEnum(getCurrentValue());
        }

        public int getDefaultValueByName() {
            return indexOfEnum(defaultValue);
        }

        /** The value as shown: the choice's name for an enum, else the value's text. */
        public String getTranslatedCurrentValue() {
            Object value = getCurrentValue();
            // Only numeric enum values within range are turned into names, and a name stored as
            // text falls through and is returned as it is.
            if (valueType == ValueType.ENUM && typeEnumValues != null && value instanceof Number) {
                int index = ((Number) value).intValue();
                if (index >= 0 && index < typeEnumValues.size() && typeEnumValues.get(index) != null) {
                    return typeEnumValues.get(index).getName();
                }
            }
            // An empty string is returned instead of null, so callers always get text.
            return value == null ? "" : String.valueOf(value);
        }

        public double getTypeNumMinValue() {
            return typeNumMinValue;
        }

        public void setTypeNumMinValue(double typeNumMinValue) {
            this.typeNumMinValue = typeNumMinValue;
        }

        public double getTypeNumMaxValue() {
            return typeNumMaxValue;
        }

        public double getTypeNumIncrement() {
            return typeNumIncrement;
        }

        /** True when the value may go below zero. */
        public boolean negativeValuesAllowed() {
            // For example, a minimum of -5 gives true, while a minimum of 0, also the value when
            // the key is absent, gives false.
            return typeNumMinValue < 0;
        }

        public boolean isNeedToShowAttr() {
            return needToShowAttr;
        }

        public void setTypeNumIncrement(double typeNumIncrement) {
            this.typeNumIncrement = typeNumIncrement;
        }

        public int getTypeNumFracLen() {
            return typeNumFracLen;
        }

        public void setTypeNumFracLen(int typeNumFracLen) {
            this.typeNumFracLen = typeNumFracLen;
        }

        public List<Double> getTypeNumListValues() {
            return typeNumListValues;
        }

        public List<String> getTypeStrListValues() {
            return typeStrListValues;
        }

        public List<EnumValue> getTypeEnumValues() {
            return typeEnumValues;
        }

        public int getTypeStrMaxLen() {
            return typeStrMaxLen;
        }

        public boolean isUseSecondsForDateTime() {
            return useSecondsForDateTime;
        }
    }

    @SerializedName("id")
    private int requirementId;
    @SerializedName("name")
    private String name;
    @SerializedName("value")
    private Value value;
    @SerializedName("is_requirement")
    private boolean requirement;
    /**
     * This flag defaults to true when the key is absent, while every other boolean flag defaults
     * to false.
     */
    @SerializedName("can_use_in_orders")
    private boolean canUseInOrders = true;
    @SerializedName("is_acceleration")
    private boolean acceleration;
    @SerializedName("is_tips")
    private boolean tips;
    @SerializedName("can_use_for_feedback")
    private boolean canUseForFeedback;
    @SerializedName("use_for_bad_rating")
    private boolean useForBadRating;
    @SerializedName("use_for_good_rating")
    private boolean useForGoodRating;
    @SerializedName("crew_groups")
    private List<Integer> crewGroups;
    @SerializedName("crew_groups_for_feedback")
    private List<Integer> crewGroupsForFeedback;
    /**
     * This is transient selection state that is not read from JSON, but the copy constructor does
     * carry it over.
     */
    private transient boolean selectedFeedback;

    public Requirement() {
    }

    /** A copy whose value can be changed without touching the original's. */
    public Requirement(Requirement other) {
        requirementId = other.requirementId;
        name = other.name;
        // Only the Value is copied deeply, so a copy's crewGroups and crewGroupsForFeedback are
        // still the source's lists.
        value = other.value != null ? new Value(other.value) : null;
        requirement = other.requirement;
        canUseInOrders = other.canUseInOrders;
        acceleration = other.acceleration;
        tips = other.tips;
        canUseForFeedback = other.canUseForFeedback;
        useForBadRating = other.useForBadRating;
        useForGoodRating = other.useForGoodRating;
        crewGroups = other.crewGroups;
        crewGroupsForFeedback = other.crewGroupsForFeedback;
        selectedFeedback = other.selectedFeedback;
    }

    /** The picture of a feedback attribute: a mark for good or for bad ratings. */
    public static int getImageForFeedback(Requirement requirement) {
        // The good picture goes only to attributes marked for good ratings and not for bad ones.
        // Both flags set, neither set, or a null requirement all give the bad picture.
        return requirement != null && requirement.useForGoodRating && !requirement.useForBadRating
                ? R.drawable.ic_good_driver
                : R.drawable.ic_bad_driver;
    }

    public int getRequirementId() {
        return requirementId;
    }

    public void setRequirementId(int requirementId) {
        this.requirementId = requirementId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    /** Puts the value back to the server's default. */
    public void restoreDefault() {
        // The check skips attributes whose JSON had no "value".
        if (value != null) {
            value.restoreDefault();
        }
    }

    public boolean isRequirement() {
        return requirement;
    }

    public boolean isCanUseInOrders() {
        return canUseInOrders;
    }

    public boolean isAcceleration() {
        return acceleration;
    }

    public boolean isTips() {
        return tips;
    }

    public boolean isCanUseForFeedback() {
        return canUseForFeedback;
    }

    public boolean isUseAttrForRating(Rating rating) {
        // For example, with feedback allowed and useForGoodRating set, GOOD gives true. If
        // canUseForFeedback is false, the result is false whatever the rating flags say.
        return canUseForFeedback && (rating == Rating.GOOD ? useForGoodRating : useForBadRating);
    }

    public List<Integer> getCrewGroups() {
        // When the list is absent, each call returns a new empty list, so adding to it stores
        // nothing.
        return crewGroups != null ? crewGroups : new ArrayList<>();
    }

    public List<Integer> getCrewGroupsForFeedback() {
        return crewGroupsForFeedback != null ? crewGroupsForFeedback : new ArrayList<>();
    }

    public boolean isSelectedFeedback() {
        return selectedFeedback;
    }

    public void setSelectedFeedback(boolean selectedFeedback) {
        this.selectedFeedback = selectedFeedback;
    }
}
