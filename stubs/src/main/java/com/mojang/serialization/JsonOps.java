// Stand-in for the host (DataFixerUpper), written from the mod's calls; not the real library.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON (Gson trees) as a data format. */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    /**
     * DataFixerUpper's constructor takes a compressed flag and it also offers a compressed
     * instance; this stub has only the plain form.
     */
    protected JsonOps() {
    }

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }

    @Override public JsonElement createString(String value) { return new JsonPrimitive(value); }

    @Override public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }

    @Override public JsonElement createByte(byte value) { return new JsonPrimitive(value); }

    @Override public JsonElement createShort(short value) { return new JsonPrimitive(value); }

    @Override public JsonElement createInt(int value) { return new JsonPrimitive(value); }

    @Override public JsonElement createLong(long value) { return new JsonPrimitive(value); }

    @Override public JsonElement createFloat(float value) { return new JsonPrimitive(value); }

    @Override public JsonElement createDouble(double value) { return new JsonPrimitive(value); }

    @Override public JsonElement createList(List<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override public JsonElement createMap(Map<String, JsonElement> values) {
        JsonObject object = new JsonObject();
        values.forEach(object::add);
        return object;
    }

    @Override public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error("Not a string: " + input);
    }

    /**
     * Narrows each number to Integer, Long or Double (3 gives Integer 3, 3000000000 gives a Long,
     * 2.5 gives a Double), where DataFixerUpper returns Gson's parsed Number unchanged.
     */
    @Override public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) {
                BigDecimal d = p.getAsBigDecimal();
                try {
                    long l = d.longValueExact();
                    if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) return DataResult.success((int) l);
                    return DataResult.success(l);
                } catch (ArithmeticException notIntegral) {
                    return DataResult.success(d.doubleValue());
                }
            }
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error("Not a number: " + input);
    }

    @Override public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
        return getNumberValue(input).map(n -> n.intValue() != 0);
    }

    /**
     * Gives a copied list here, and getMap gives a copied map; DataFixerUpper gives a consumer of
     * the elements and a MapLike instead.
     */
    @Override public DataResult<List<JsonElement>> getList(JsonElement input) {
        if (input instanceof JsonArray array) {
            List<JsonElement> out = new ArrayList<>();
            array.forEach(out::add);
            return DataResult.success(out);
        }
        return DataResult.error("Not a list: " + input);
    }

    @Override public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (input instanceof JsonObject object) {
            Map<String, JsonElement> out = new LinkedHashMap<>();
            object.entrySet().forEach(e -> out.put(e.getKey(), e.getValue()));
            return DataResult.success(out);
        }
        return DataResult.error("Not a map: " + input);
    }

    @Override public String toString() { return "JSON"; }
}
