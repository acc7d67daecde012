package com.welvoza.iiyh.taiwan.activity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The backend stand-in's data file (-Dbackend.data), to compare a screen with what it was served. */
final class ContentData {
    private ContentData() {
    }

    /** The content with this id. */
    static JSONObject content(String id) {
        try {
            String file = System.getProperty("backend.data", "stubs/server/data.json");
            JSONArray contents = new JSONObject(new String(Files.readAllBytes(Path.of(file)), StandardCharsets.UTF_8))
                    .getJSONArray("contents");
            for (int i = 0; i < contents.length(); i++) {
                if (id.equals(contents.getJSONObject(i).getString("id"))) {
                    return contents.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no content " + id);
    }
}
