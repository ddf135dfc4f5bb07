package com.melsavio.rules;

import com.melsavio.cloudfile.CloudFileManager;

import java.io.File;

/**
 * Stand-in for the maker's rule-file library (not the maker's code): finds a rule file that CloudFileManager has
 * fetched from the cloud-file service. find gives null when no such file was fetched (the caller then reads the
 * copy bundled with the app); the flag is not used by this stand-in.
 */
public class RuleFile {
    public final String path;

    private RuleFile(String path) {
        this.path = path;
    }

    public static RuleFile find(String name, boolean flag) {
        File file = new File(CloudFileManager.getDir(), name);
        return file.isFile() ? new RuleFile(file.getAbsolutePath()) : null;
    }
}
