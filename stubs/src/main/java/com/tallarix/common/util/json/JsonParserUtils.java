/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.common.util.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

/** Parses JSON text through Jackson. */
public class JsonParserUtils {
    private static final JsonParserUtils DEFAULT = new JsonParserUtils();

    private final ObjectMapper mapper = new ObjectMapper();

    public static JsonParserUtils getDefault() {
        return DEFAULT;
    }

    public Map<String, Object> jsonToMap(String json) throws IOException {
        return mapper.readValue(json, new TypeReference<Map<String, Object>>() { });
    }
}
