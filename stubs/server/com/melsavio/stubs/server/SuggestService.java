package com.melsavio.stubs.server;

import java.util.Locale;

/**
 * Small working stand-in for the search engines' suggestion endpoint: GET /suggest?engine=<keyword>&q=<query>
 * (the engines' "suggest_url" in the asset prepopulated_engines) answers with the words of its own short list
 * that start with the query, case-insensitive, as JSON: {"query":"<query>","suggestions":["...", ...]}
 * (an empty array when none match). The engine keyword is not used.
 */
public class SuggestService {
    private static final String[] WORDS = {
            "weather", "weather today", "weather tomorrow", "web browser", "wikipedia", "world news",
            "news", "news today", "music", "movies", "maps", "translate", "train tickets", "recipes",
            "football", "football scores", "flights", "stock market", "sports", "shopping"
    };

    public static void register(StubServer stub) {
        stub.handle("/suggest", exchange -> {
            String query = StubServer.params(exchange).get("q");
            String q = query == null ? "" : query.trim().toLowerCase(Locale.ENGLISH);
            StringBuilder json = new StringBuilder("{\"query\":").append(quote(query == null ? "" : query))
                    .append(",\"suggestions\":[");
            int count = 0;
            for (String word : WORDS) {
                if (!q.isEmpty() && word.startsWith(q)) {
                    json.append(count++ == 0 ? "" : ",").append(quote(word));
                }
            }
            StubServer.reply(exchange, 200, "application/json", json.append("]}").toString());
        });
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
