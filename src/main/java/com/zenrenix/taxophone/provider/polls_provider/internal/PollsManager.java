/*
 * Builds JSON requirement arrays from Requirement models and calls the polls endpoints through
 * ApiClient. addRequirementsToJson turns a Requirement list into a JSON array through
 * buildRequirementsArray and attaches it to a caller's object under a chosen tag. fetchPolls and
 * submitPollAnswers send the value from AuthManager.getPhone() as the auth token and read the
 * numeric "code" field of each reply. Code 187 becomes AuthErrors.UnauthorizedException. Other
 * failures become IOException, and a missing token becomes IllegalArgumentException. The class
 * keeps no fields, so each call stands alone.
 */
package com.zenrenix.taxophone.provider.polls_provider.internal;

import app.auth.AuthManager;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.polls_provider.models.Poll;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.taxophone.utils.NumberUtils;

import api.ApiClient;

import logging.ErrorLogger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Response;

public class PollsManager {

    /**
     * Returns null for a null or empty list, and also as soon as any element has a null value or
     * value type, which drops the whole array. Null elements are skipped. The flags pick what an
     * unchanged value sends. addDefaultValuesToString wins and sends
     * CreateOrderBundleRequest.NULL_VALUE. Otherwise addDefaultValues sends the requirement's
     * default. With neither flag, the current value is always sent.
     */
    private JsonArray buildRequirementsArray(List<Requirement> requirements, boolean addDefaultValuesToString, boolean addDefaultValues) {
        if (requirements != null && !requirements.isEmpty()) {
            JsonArray requirementArray = new JsonArray();

            Iterator<Requirement> iterator = requirements.iterator();

            // The nested loops form one pass over the iterator: each pass skips nulls, builds one
            // object, appends it, and returns the array when the iterator runs out.
            while(true) {
                while(true) {
                    while(true) {
                        Requirement requirement;
                        do {
                            if (!iterator.hasNext()) {
                                return requirementArray;
                            }

                            requirement = (Requirement)iterator.next();
                        } while(requirement == null);

                        JsonObject requirementObject = new JsonObject();
                        // Every object carries "id", plus exactly one value field: "num_value",
                        // "bool_value" or "str_value", depending on the type.
                        requirementObject.addProperty("id", requirement.getRequirementId());
                        Requirement.Value requirementValue = requirement.getValue();
                        if (requirementValue == null || requirementValue.getValueType() == null) {
                            return null;
                        }

                        // Only the listed types add a value field. A requirement with any other
                        // type is still appended, carrying only "id".
                        switch(requirementValue.getValueType()) {
                            case ENUM:
                                if (addDefaultValuesToString) {
                                    if (requirementValue.isValueChanged()) {
                                        requirementObject.addProperty("num_value", requirementValue.getValueByName());
                                    } else {
                                        requirementObject.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                                    }
                                } else if (addDefaultValues) {
                                    if (requirementValue.isValueChanged()) {
                                        requirementObject.addProperty("num_value", requirementValue.getValueByName());
                                    } else {
                                        requirementObject.addProperty("num_value", requirementValue.getDefaultValueByName());
                                    }
                                } else {
                                    requirementObject.addProperty("num_value", requirementValue.getValueByName());
                                }
                                break;
                            case NUM:
                                if (addDefaultValuesToString) {
                                    if (requirementValue.isValueChanged()) {
                                        // A nonzero decimal value takes precedence over the
                                        // integer value, and 0 is sent when both are zero. For
                                        // example, decimal 0.0 with integer 5 gives 5, decimal 2.5
                                        // gives 2.5, and both zero gives 0.
                                        if (requirementValue.getDecimalValue() != 0.0D) {
                                            requirementObject.addProperty("num_value", requirementValue.getDecimalValue());
                                        } else if (requirementValue.getNumberValue() != 0L) {
                                            requirementObject.addProperty("num_value", requirementValue.getNumberValue());
                                        } else {
                                            requirementObject.addProperty("num_value", 0);
                                        }
                                    } else {
                                        requirementObject.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                                    }
                                } else if (addDefaultValues) {
                                    if (requirementValue.isValueChanged()) {
                                        if (requirementValue.getDecimalValue() != 0.0D) {
                                            requirementObject.addProperty("num_value", requirementValue.getDecimalValue());
                                        } else if (requirementValue.getNumberValue() != 0L) {
                                            requirementObject.addProperty("num_value", requirementValue.getNumberValue());
                                        } else {
                                            requirementObject.addProperty("num_value", 0);
                                        }
                                    } else if (requirementValue.getDecimalDefaultValue() != 0.0D) {
                                        requirementObject.addProperty("num_value", requirementValue.getDecimalDefaultValue());
                                    } else if (requirementValue.getNumberDefaultValue() != 0L) {
                                        requirementObject.addProperty("num_value", requirementValue.getNumberDefaultValue());
                                    } else {
                                        requirementObject.addProperty("num_value", 0);
                                    }
                                } else if (requirementValue.getDecimalValue() != 0.0D) {
                                    requirementObject.addProperty("num_value", requirementValue.getDecimalValue());
                                } else if (requirementValue.getNumberValue() != 0L) {
                                    requirementObject.addProperty("num_value", requirementValue.getNumberValue());
                                } else {
                                    requirementObject.addProperty("num_value", 0);
                                }
                                break;
                            case NUM_LIST:
                                if (addDefaultValuesToString) {
                                    if (requirementValue.isValueChanged()) {
                                        // Writes the decimal value as a double when
                                        // NumberUtils.getFractionDigitCount reports a fractional
                                        // part for its float cast, and otherwise as an int. For
                                        // example, 4.0 with a zero count is sent as 4.
                                        if (NumberUtils.getFractionDigitCount((float)requirementValue.getDecimalValue()) != 0) {
                                            requirementObject.addProperty("num_value", requirementValue.getDecimalValue());
                                        } else {
                                            requirementObject.addProperty("num_value", (int)requirementValue.getDecimalValue());
                                        }

                                        // Calling addProperty again replaces the earlier
                                        // "num_value", so a non-null current value wins. A
                                        // non-Number current value is sent as 0. If there is no
                                        // current value, the first entry of the number list is
                                        // used when present. The decimal written above survives
                                        // only when there is neither a current value nor a list
                                        // entry.
                                        if (requirementValue.getCurrentValue() != null) {
                                            requirementObject.addProperty("num_value", requirementValue.getCurrentValue() instanceof Number ? (Number)requirementValue.getCurrentValue() : 0);
                                        } else {
                                            List<Double> values = requirementValue.getTypeNumListValues();
                                            if (values != null && !values.isEmpty()) {
                                                requirementObject.addProperty("num_value", (Number)values.get(0));
                                            }
                                        }
                                    } else {
                                        requirementObject.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                                    }
                                } else if (addDefaultValues) {
                                    if (requirementValue.isValueChanged()) {
                                        if (NumberUtils.getFractionDigitCount((float)requirementValue.getDecimalValue()) != 0) {
                                            requirementObject.addProperty("num_value", requirementValue.getDecimalValue());
                                        } else {
                                            requirementObject.addProperty("num_value", (int)requirementValue.getDecimalValue());
                                        }

                                        if (requirementValue.getCurrentValue() != null) {
                                            requirementObject.addProperty("num_value", requirementValue.getCurrentValue() instanceof Number ? (Number)requirementValue.getCurrentValue() : 0);
                                        } else {
                                            List<Double> values = requirementValue.getTypeNumListValues();
                                            if (values != null && !values.isEmpty()) {
                                                requirementObject.addProperty("num_value", (Number)values.get(0));
                                            }
                                        }
                                    } else {
                                        // The default path mirrors the changed path, using
                                        // getDecimalDefaultValue and getDefaultValue. The first
                                        // list entry is again the fallback.
                                        if (NumberUtils.getFractionDigitCount((float)requirementValue.getDecimalDefaultValue()) != 0) {
                                            requirementObject.addProperty("num_value", requirementValue.getDecimalDefaultValue());
                                        } else {
                                            requirementObject.addProperty("num_value", (int)requirementValue.getDecimalDefaultValue());
                                        }

                                        if (requirementValue.getDefaultValue() != null) {
                                            requirementObject.addProperty("num_value", requirementValue.getDefaultValue() instanceof Number ? (Number)requirementValue.getDefaultValue() : 0);
                                        } else {
                                            List<Double> values = requirementValue.getTypeNumListValues();
                                            if (values != null && !values.isEmpty()) {
                                                requirementObject.addProperty("num_value", (Number)values.get(0));
                                            }
                                        }
                                    }
                                } else {
                                    if (NumberUtils.getFractionDigitCount((float)requirementValue.getDecimalValue()) != 0) {
                                        requirementObject.addProperty("num_value", requirementValue.getDecimalValue());
                                    } else {
                                        requirementObject.addProperty("num_value", (int)requirementValue.getDecimalValue());
                                    }

                                    if (requirementValue.getCurrentValue() != null) {
                                        requirementObject.addProperty("num_value", requirementValue.getCurrentValue() instanceof Number ? (Number)requirementValue.getCurrentValue() : 0);
                                    } else {
                                        List<Double> values = requirementValue.getTypeNumListValues();
                                        if (values != null && !values.isEmpty()) {
                                            requirementObject.addProperty("num_value", (Number)values.get(0));
                                        }
                                    }
                                }
                                break;
                            case DATE:
                            case DATE_TIME:
                                if (addDefaultValuesToString) {
                                    if (requirementValue.isValueChanged()) {
                                        requirementObject.addProperty("num_value", requirementValue.getTimeStampValue());
                                    } else {
                                        requirementObject.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                                    }
                                } else if (addDefaultValues) {
                                    if (requirementValue.isValueChanged()) {
                                        requirementObject.addProperty("num_value", requirementValue.getTimeStampValue());
                                    } else {
                                        // The default here comes from getDefaultValue and not from
                                        // a timestamp getter. A default that is not a Number is
                                        // sent as 0.
                                        requirementObject.addProperty("num_value", requirementValue.getDefaultValue() instanceof Number ? (Number)requirementValue.getDefaultValue() : 0);
                                    }
                                } else {
                                    requirementObject.addProperty("num_value", requirementValue.getTimeStampValue());
                                }
                                break;
                            case BOOL:
                                if (addDefaultValuesToString) {
                                    // Unlike the other types, this checks the boolean itself, not
                                    // isValueChanged. A false value is handled as unchanged, so
                                    // with a false current value and a true default, the defaults
                                    // mode sends true.
                                    if (requirementValue.getBooleanValue()) {
                                        requirementObject.addProperty("bool_value", requirementValue.getBooleanValue());
                                    } else {
                                        requirementObject.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                                    }
                                } else if (addDefaultValues) {
                                    if (requirementValue.getBooleanValue()) {
                                        requirementObject.addProperty("bool_value", requirementValue.getBooleanValue());
                                    } else {
                                        requirementObject.addProperty("bool_value", requirementValue.getBooleanDefaultValue());
                                    }
                                } else {
                                    requirementObject.addProperty("bool_value", requirementValue.getBooleanValue());
                                }
                                break;
                            case STR:
                                if (addDefaultValuesToString) {
                                    if (requirementValue.isValueChanged()) {
                                        // Changed strings are cut to the type's maximum length
                                        // before sending. Defaults and the NULL_VALUE placeholder
                                        // are not cut.
                                        requirementObject.addProperty("str_value", this.truncateString(requirementValue.getStringValue(), requirementValue.getTypeStrMaxLen()));
                                    } else {
                                        requirementObject.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                                    }
                                } else if (addDefaultValues) {
                                    if (requirementValue.isValueChanged()) {
                                        requirementObject.addProperty("str_value", this.truncateString(requirementValue.getStringValue(), requirementValue.getTypeStrMaxLen()));
                                    } else {
                                        requirementObject.addProperty("str_value", requirementValue.getStringDefaultValue());
                                    }
                                } else {
                                    requirementObject.addProperty("str_value", this.truncateString(requirementValue.getStringValue(), requirementValue.getTypeStrMaxLen()));
                                }
                        }

                        requirementArray.add(requirementObject);
                    }
                }
            }
        } else {
            // Callers treat this null as nothing to attach, so the tag is left off the request
            // object.
            return null;
        }
    }

    /**
     * Keeps the first maxLength characters only when the string is longer and maxLength is
     * positive. For example, "abcdef" with 4 gives "abcd". A null string, or a limit of 0 or less,
     * comes back unchanged.
     */
    private String truncateString(String str, int maxLength) {
        return str != null && str.length() > maxLength && maxLength > 0 ? str.substring(0, maxLength) : str;
    }

    /**
     * Returns the parsed polls when the reply code is 0. An absent "polls" element gives an empty
     * list.
     */
    public List<Poll> fetchPolls() throws IOException {
        String authToken = AuthManager.getInstance().getPhone();
        if (authToken != null && !authToken.isEmpty()) {
            Response<JsonObject> response = ApiClient.getInstance().getPolls(authToken);
            if (response != null && response.body() != null) {
                JsonObject jsonObject = response.body();

                try {
                    // A JsonParseException raised from here to the Gson mapping is logged and then
                    // falls through to the IOException below.
                    int code = jsonObject.get("code").getAsInt();
                    if (code == 0) {
                        JsonObject data = jsonObject.get("data").getAsJsonObject();
                        JsonElement pollsElement = data.get("polls");
                        JsonArray pollsArray = pollsElement != null ? pollsElement.getAsJsonArray() : null;
                        if (pollsArray == null) {
                            return new ArrayList<>();
                        }

                        // The anonymous TypeToken subclass keeps the generic type ArrayList<Poll>
                        // for Gson. The builder skips fields that have any of the given modifier
                        // flags when it maps the array.
                        Type t = new TypeToken<ArrayList<Poll>>() {}.getType();
                        return new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create().fromJson(pollsArray, t);
                    }

                    // Any code other than 0 and 187 falls through and becomes an IOException.
                    if (code == 187) {
                        throw new AuthErrors.UnauthorizedException();
                    }
                } catch (JsonParseException e) {
                    ErrorLogger.getInstance().logError(e);
                }

                // Reached after a logged parse failure, and for any unhandled code.
                throw new IOException("request error");
            } else {
                throw new IOException("request error");
            }
        } else {
            throw new IllegalArgumentException("authToken cannot be null");
        }
    }

    /**
     * jsonElement must be a JSON object, or the cast throws ClassCastException. The same object is
     * changed in place and returned, so the caller's reference sees the added tag. If the array
     * cannot be built, the object is returned without that tag.
     */
    public JsonObject addRequirementsToJson(JsonElement jsonElement, List<Requirement> requirements, String tagName, List requirementValues, boolean addDefaultValuesToString, boolean addDefaultValues) {
        if (jsonElement != null) {
            JsonObject jsonObject = (JsonObject)jsonElement;
            JsonArray requirementArray = this.buildRequirementsArray(requirements, addDefaultValuesToString, addDefaultValues);
            if (requirementArray != null) {
                jsonObject.add(tagName, requirementArray);
            }

            return jsonObject;
        } else {
            return null;
        }
    }

    /**
     * Never returns false. Any result is either true or an exception.
     */
    public boolean submitPollAnswers(JsonObject jsonObject) throws IOException {
        String authToken = AuthManager.getInstance().getPhone();
        if (authToken != null && !authToken.isEmpty()) {
            if (jsonObject == null) {
                throw new IllegalArgumentException("request param error");
            } else {
                Response<JsonObject> response = ApiClient.getInstance().sendPollAnswers(authToken, jsonObject);
                if (response != null && response.body() != null) {
                    JsonObject responseJson = response.body();
                    // The reply body must have a "code" field to be read here.
                    int code = responseJson.get("code").getAsInt();
                    if (code == 0) {
                        return true;
                    } else if (code != 206 && code != 190) {
                        if (code == 187) {
                            throw new AuthErrors.UnauthorizedException();
                        } else {
                            throw new IOException("request error");
                        }
                    } else {
                        return true;
                    }
                } else {
                    throw new IOException("request error");
                }
            }
        } else {
            throw new IllegalArgumentException("authToken cannot be null");
        }
    }
}
