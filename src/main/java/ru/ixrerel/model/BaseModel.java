/*
 * Base class for API models: subclasses implement parseJson to fill themselves from a JSON node
 * and toPostParamsList to build POST parameters. The static getters read one field of a JSON
 * object and fall back to 0, false, an empty string or null when hasKey reports the field absent,
 * so parsing tolerates missing and JSON-null values. The addModelValue overloads convert values to
 * strings and funnel into the String version, which names every parameter Model[key].
 */
package ru.ixrerel.model;

import java.text.ParseException;
import java.util.Date;

import org.codehaus.jackson.JsonNode;

import ru.ixrerel.helpers.Format;
import ru.ixrerel.helpers.ReflectionHelper;

abstract public class BaseModel {

    public static final String SUBJECT_TASK = "task";
    public static final String SUBJECT_PROJECT = "project";
    public static final String SUBJECT_COMMENT = "comment";
    public static final String COLUMN_SEARCHABLE_TEXT = "searchableText";

    public static int getInt(JsonNode json, String name) {
        int result = 0;
        if (hasKey(json, name)) {
            final JsonNode value = json.get(name);
            // Text is parsed as a number; text that is not a number, such as an empty string,
            // leaves the result at 0.
            if (value.isTextual()) {
                final String textVal = value.getTextValue();
                try {
                    result = Integer.valueOf(textVal);
                } catch (NumberFormatException e) {
                    // Пустая строка
                }
            } else {
                result = value.getIntValue();
            }
        }
        return result;
    }

    public static boolean hasKey(JsonNode json, String name) {
        // False for a null node or name, an absent key, or a key holding JSON null, which
        // guarantees that the json.get calls made after it return a node.
        return json != null && name != null && json.has(name) && !json.get(name).isNull();
    }

    public static String getString(JsonNode json, String name) {
        return hasKey(json, name) ? json.get(name).getValueAsText() : "";
    }

    public static Boolean getBool(JsonNode json, String name) {
        boolean result = false;
        if (hasKey(json, name)) {
            final JsonNode resultNode = json.get(name);
            // True for a JSON true, the integer 1, or text that trims to 1.
            result = resultNode.getBooleanValue() ||
                    (resultNode.isInt() && resultNode.getIntValue() == 1) ||
                    (resultNode.isTextual() && resultNode.getTextValue().trim().equals("1"));
        }
        return result;
    }


    public static Date getDate(JsonNode json, String name) throws ParseException {
        Date result = null;
        if (hasKey(json, name)) {
            String dateString = getString(json, name);
            // Blank text yields null; otherwise the full date-time pattern is tried first and the
            // date-only pattern second, so if both fail, the ParseException comes from the second
            // attempt.
            if (dateString.trim().length() != 0) {
                try {
                    // сначала пробуем дату со временем
                    result = Format.parseDate(dateString, "yyyy-MM-dd HH:mm:ss");
                } catch (ParseException e) {
                    // иначе - только дата
                    result = Format.parseDate(dateString, "yyyy-MM-dd");
                }
            }
        }

        return result;
    }

    public static BaseIdNameModel getBaseIdNameModel(JsonNode json, String name) throws ParseException {
        BaseIdNameModel result;
        // Always returns an object: an empty one with id 0 and name "" when the key is missing,
        // unlike getModel, which returns null.
        if (hasKey(json, name)) {
            result = new BaseIdNameModel();
            result.parseJson(json.get(name));
        } else {
            result = new BaseIdNameModel();
        }
        return result;
    }

    public static <T extends BaseModel> T getModel(JsonNode json, String name, Class<T> c) throws ParseException {
        T result = null;
        if (hasKey(json, name)) {
            // The instance is created through ReflectionHelper and then fills itself from the
            // nested node.
            result = ReflectionHelper.create(c);
            result.parseJson(json.get(name));
        }
        return result;
    }

    protected static int getModelId(BaseIdModel model) {
        return model == null ? 0 : model.getId();
    }

    protected static String getModelName(BaseIdNameModel model) {
        return model == null ? "" : model.getName();
    }

    protected void addModelValue(ParamsList params, String key, BaseIdModel model) {
        // Ids and ints of 0 or less are left out of the parameters entirely, so unset references
        // are not posted.
        if (model != null && model.getId() > 0) {
            addModelValue(params, key, String.valueOf(model.getId()));
        }
    }

    protected void addModelValue(ParamsList params, String key, int value) {
        if (value > 0) {
            addModelValue(params, key, String.valueOf(value));
        }
    }

    protected void addModelValue(ParamsList params, String key, Date value) {
        addModelValue(params, key, Format.formatDateTime(value, "yyyy-MM-dd HH:mm:ss"));
    }

    protected void addModelValue(ParamsList params, String key, boolean value) {
        addModelValue(params, key, value ? "1" : "0");
    }

    protected void addModelValue(ParamsList params, String key, String value) {
        // Example: key Name with value X is added as Model[Name]=X.
        params.add(String.format("Model[%s]", key), value);
    }

    abstract public void parseJson(JsonNode json) throws ParseException;

    abstract public ParamsList toPostParamsList(boolean allFields);
}
