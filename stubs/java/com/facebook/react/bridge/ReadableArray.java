// Stand-in for React Native's ReadableArray (see README).
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    double getDouble(int index);

    ReadableMap getMap(int index);

    /** Nested maps come out as HashMaps and nested arrays as ArrayLists. */
    ArrayList<Object> toArrayList();
}
