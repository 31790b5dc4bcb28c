/*
 * Holds a copy of the map JS last registered and writes it, followed by the identifiers, into one
 * JSON object per vector call. A later registration replaces the copy.
 */
package io.solbedor.development;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Keeps the settings that JS registers and returns them in every vector, beside the user's
 * identifiers.
 */
public class NativeSolbedorVectorModule extends NativeSolbedorVectorModuleSpec {
  private @Nullable Map<String, Object> settings;

  public NativeSolbedorVectorModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public boolean registerSettings(@Nullable ReadableMap settings) {
    // toHashMap copies the entries, so JS changing its map afterwards leaves later vectors
    // unchanged. A null map drops settings registered before.
    this.settings = settings != null ? settings.toHashMap() : null;
    return settings != null;
  }

  @Override
  public String vector(String userID, String segments, String configurationID, @Nullable String params) {
    // Insertion order is the JSON key order, so settings come first. A setting named like an
    // identifier is overwritten but keeps its earlier place.
    Map<String, Object> vector = new LinkedHashMap<>();
    if (settings != null) {
      vector.putAll(settings);
    }
    vector.put("userID", userID);
    vector.put("segments", segments);
    vector.put("configurationID", configurationID);
    // A null params leaves the key out instead of writing null.
    if (params != null) {
      vector.put("params", params);
    }
    return new JSONObject(vector).toString();
  }
}
