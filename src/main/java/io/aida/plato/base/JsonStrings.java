/*
 * Wraps a JSON object of string values and reads each key through JsonParser; LocalizedStrings
 * uses it as its table of override strings.
 */
package io.aida.plato.base;

import io.aida.plato.models.ModelBase;
import io.aida.plato.utils.json.JsonParser;

import org.json.JSONObject;

public final class JsonStrings extends ModelBase {
    private final JSONObject json;

    public JsonStrings(JSONObject json) {
        super(json.toString());
        this.json = json;
    }

    public final String getString(String key) {
        return JsonParser.INSTANCE.getString(json, key);
    }

}
