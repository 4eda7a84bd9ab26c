/*
 * Re-indents a JSON string with Gson's pretty printer; the input must parse to a JSON object, or
 * getAsJsonObject throws.
 */
package com.zalviren.cover.commons.json;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

public final class JSONPretty {

    public static String print(String unformattedJsonString) {
        return new GsonBuilder()
                        .setPrettyPrinting()
                        .create()
                        .toJson(
                                        JsonParser.parseString(unformattedJsonString)
                                                        .getAsJsonObject());
    }
}
