package com.garralin.image.synthesis;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's JNI string vector (a native GDAL library in the original): a list of
 * strings handed to ImageSynthesis.
 */
public class VectorString {

    final List<String> items = new ArrayList<>();

    public void add(String item) {
        items.add(item);
    }

    public void delete() {
        items.clear();
    }
}
