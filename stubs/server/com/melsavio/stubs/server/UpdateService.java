package com.melsavio.stubs.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's update service: GET /appupdate/latest?package=... gives the description (JSON) of the
 * latest release published for that package, 404 when none is; GET /appupdate/package/<package>-<version>.apk
 * gives that release's package bytes. Releases are published by the run (publish).
 */
public class UpdateService {
    private static final Map<String, String[]> releases = new ConcurrentHashMap<>();

    public static void register(StubServer stub) {
        releases.clear();
        stub.handle("/appupdate/latest", exchange -> {
            String[] release = releases.get(StubServer.params(exchange).get("package"));
            if (release == null) {
                StubServer.reply(exchange, 404, "text/plain", "no release");
                return;
            }
            String url = stub.url() + "/appupdate/package/" + release[0] + "-" + release[1] + ".apk";
            String json = "{\"versionName\":" + quote(release[1]) + ",\"content\":" + quote(release[2])
                    + ",\"full\":{\"url\":" + quote(url) + ",\"size\":" + release[3].length() + "}}";
            StubServer.reply(exchange, 200, "application/json", json);
        });
        stub.handle("/appupdate/package/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/appupdate/package/".length());
            for (String[] release : releases.values()) {
                if (name.equals(release[0] + "-" + release[1] + ".apk")) {
                    StubServer.reply(exchange, 200, "application/vnd.android.package-archive", release[3]);
                    return;
                }
            }
            StubServer.reply(exchange, 404, "text/plain", "no package");
        });
    }

    /** Publishes a release of a package: its version name, HTML notes and package content (ASCII). */
    public static void publish(String packageName, String versionName, String notes, String packageContent) {
        releases.put(packageName, new String[]{packageName, versionName, notes, packageContent});
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
