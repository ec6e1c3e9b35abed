/*
 * One shared preferences file holds each organisation's config text under its organisation id.
 * fetch downloads that text, stores it and hands back the parsed Feature. Every getter only reads
 * and parses the stored text.
 */
package io.aida.plato.data;

import android.content.Context;
import android.content.SharedPreferences;

import io.aida.plato.Level;
import io.aida.plato.models.Feature;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Loads the organisation's config from the server and keeps it on the device.
 */
public class FeatureProvider {
    private final Context context;
    private final Level level;
    private final SharedPreferences prefs;

    public FeatureProvider(Context context, Level level) {
        this.context = context;
        this.level = level;
        this.prefs = context.getSharedPreferences("organisations", Context.MODE_PRIVATE);
    }

    /**
     * True when config text for this organisation is stored.
     */
    public boolean isAvailable() {
        return prefs.contains(level.getOrganisationId());
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not a JSON object.
     */
    public Feature getFeature() {
        String json = prefs.getString(level.getOrganisationId(), null);
        try {
            return json == null ? null : new Feature(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * This getter and the next four are aliases of getFeature.
     */
    public Feature provideFeature() {
        return getFeature();
    }

    public Feature getAppConfig() {
        return getFeature();
    }

    public Feature organisation() {
        return getFeature();
    }

    public Feature currentFeature() {
        return getFeature();
    }

    public Feature feature() {
        return getFeature();
    }

    public void fetch(DataCallback<Feature> callback) {
        // An empty path addresses the organisation itself.
        new ApiClient(context, level).get("", new DataCallback<String>() {
            @Override
            public void onSuccess(String data) {
                // commit writes before returning, and the next line reads the stored text back
                // through getFeature.
                prefs.edit().putString(level.getOrganisationId(), data).commit();
                callback.onSuccess(getFeature());
            }

            @Override
            public void onError(List<String> errors) {
                callback.onError(errors);
            }
        });
    }
}
