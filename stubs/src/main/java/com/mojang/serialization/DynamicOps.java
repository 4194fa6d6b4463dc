// Stand-in for DataFixerUpper's DynamicOps: only what Mindworks calls.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Map<T, T> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /**
     * DataFixerUpper's version returns a stream of key-value pairs, not a map.
     */
    DataResult<Map<T, T>> getMapValues(T input);
}
