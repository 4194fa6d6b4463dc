// Stand-in for DataFixerUpper's JsonOps: only what Mindworks calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> map) {
        JsonObject object = new JsonObject();
        map.forEach((k, v) -> object.add(k.getAsString(), v));
        return object;
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isNumber()) {
            return DataResult.success(p.getAsNumber());
        }
        if (input instanceof JsonPrimitive p && p.isBoolean()) {
            return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Expected a number, got " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isBoolean()) {
            return DataResult.success(p.getAsBoolean());
        }
        if (input instanceof JsonPrimitive p && p.isNumber()) {
            // Uses intValue, so 256 reads as true here, while DataFixerUpper's JsonOps tests
            // byteValue, which turns 256 into 0 and so false.
            return DataResult.success(p.getAsNumber().intValue() != 0);
        }
        return DataResult.error(() -> "Expected a boolean, got " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        // Accepts numbers as strings too, while DataFixerUpper's JsonOps does so only in its
        // compressed form and rejects them in INSTANCE.
        if (input instanceof JsonPrimitive p && (p.isString() || p.isNumber())) {
            return DataResult.success(p.getAsString());
        }
        return DataResult.error(() -> "Expected a string, got " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray array) {
            return DataResult.success(array.asList().stream());
        }
        return DataResult.error(() -> "Expected a list, got " + input);
    }

    @Override
    public DataResult<Map<JsonElement, JsonElement>> getMapValues(JsonElement input) {
        if (input instanceof JsonObject object) {
            Map<JsonElement, JsonElement> map = new LinkedHashMap<>();
            object.entrySet().forEach(e -> map.put(new JsonPrimitive(e.getKey()), e.getValue()));
            return DataResult.success(map);
        }
        return DataResult.error(() -> "Expected an object, got " + input);
    }
}
