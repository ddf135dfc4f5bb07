/*
 * Blocks ad hosts and strips ad elements from pages using rules loaded off the main thread into
 * static collections. loadAdRules fills the host set and the per-host element rules from rule
 * files or bundled assets, and also reads the marking script. isAdUrl checks a URL's host and its
 * parent domains against the set. buildDivScript turns a host's rules into a javascript: URL that
 * removes, hides or clicks elements and reports each hit through a bridge call. saveFailDivs and
 * scheduleFailDivReport record rules that got no callback and send a per-host count to stats at
 * most once every seven days. Lookups made before loading finishes see empty or partly filled
 * collections.
 */
package com.melsavio.browser_lite.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.webview.CZWebView;
import com.melsavio.rules.RuleFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AdBlockHelper {
    /**
     * Exact host names, one per input line, stored as read, so blank lines and any surrounding
     * spaces are kept as entries.
     */
    private static final Set<String> blockedHosts = new HashSet<>();
    /**
     * Maps a host to its comma-separated element rules; when a host appears on two lines, the
     * later line replaces the earlier one.
     */
    private static final Map<String, String> divRules = new HashMap<>();
    /**
     * Text of the mark_as_ad.js asset; it stays null until the background load has finished.
     */
    public static String markAdScript;

    /**
     * Both loaders and the asset read run in doInBackground, so callers must not expect any rules
     * to be present as soon as this returns.
     */
    @SuppressLint("StaticFieldLeak")
    public static void loadAdRules(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                loadHostList(context);
                loadDivRules(context);
                markAdScript = FileUtils.readAssetText(context, "mark_as_ad.js");
                return null;
            }
        }.execute();
    }

    /**
     * A rule file found by RuleFile.find takes priority over the bundled asset of the same name;
     * the caller owns the returned stream and must close it, and a missing asset throws
     * IOException to the caller.
     */
    public static InputStream openRuleStream(Context context, String fileName) throws IOException {
        InputStream is;
        RuleFile selectRule = RuleFile.find(fileName, false);
        if (selectRule != null) {
            File file = new File(selectRule.path);
            is = new FileInputStream(file);
        } else {
            is = context.getAssets().open(fileName);
        }
        return is;
    }

    public static void loadHostList(Context context) {
        try {
            // Clearing comes first, so if the stream cannot be opened the set stays empty rather
            // than keeping the old hosts.
            blockedHosts.clear();
            InputStream is = openRuleStream(context, "adblock_hosts");
            InputStreamReader isReader = new InputStreamReader(is);
            BufferedReader bufReader = new BufferedReader(isReader);
            String buf;
            while ((buf = bufReader.readLine()) != null) {
                blockedHosts.add(buf);
            }
            bufReader.close();
            isReader.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isAdUrl(String url) {
        // For example, a URL on ads.example.com is blocked if either "ads.example.com" or
        // "example.com" is in the set.
        String host = UrlUtils.getHost(url);
        return matchesHostSuffix(host);
    }

    /**
     * Checks the full host, then drops the first label and recurses: "a.b.com" tries "a.b.com",
     * then "b.com", then stops at "com" because it has no dot, so a bare top-level label is never
     * matched.
     */
    private static boolean matchesHostSuffix(String host) {
        if (!TextUtils.isEmpty(host) && host.indexOf(".") >= 0) {
            if (blockedHosts.contains(host)) {
                return true;
            }
            // The length check stops the recursion at a trailing dot, so "example." never recurses
            // on an empty string.
            if (host.indexOf(".") + 1 < host.length() && matchesHostSuffix(host.substring(host.indexOf(".") + 1))) {
                return true;
            }
        }
        return false;
    }

    public static WebResourceResponse emptyResponse() {
        // A new zero-byte stream is built on every call, because a stream can only be read once.
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    /**
     * Each line has the form host|rules and is split at the first '|': "a.com|.x,#y" gives host
     * "a.com" and rules ".x,#y"; lines without a '|' are skipped.
     */
    public static void loadDivRules(Context context) {
        InputStream is;
        InputStreamReader isReader;
        BufferedReader bufReader;
        try {
            divRules.clear();
            String buf;
            is = openRuleStream(context, "adblock_general_div");
            isReader = new InputStreamReader(is);
            bufReader = new BufferedReader(isReader);
            while ((buf = bufReader.readLine()) != null) {
                int index = buf.indexOf("|");
                if (index != -1) {
                    String host = buf.substring(0, index);
                    String rules = buf.substring(index + 1, buf.length());
                    divRules.put(host, rules);
                }
            }
            bufReader.close();
            isReader.close();
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null for an empty URL, for a host with no rules, or when any ^ or ` rule is
     * malformed, in which case the script built so far is dropped. The rule index i goes into each
     * variable name (adDiv0, adDiv1, ...) so the statements don't collide. Rules that start with
     * any other character add nothing, so the result can be just "javascript:".
     */
    public static String buildDivScript(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String host = UrlUtils.getHost(url);
        String rules = divRules.get(host);
        if (TextUtils.isEmpty(rules)) {
            return null;
        }
        String[] rulesArray = rules.split(",");
        String script = "javascript:";
        for (int i = 0; i < rulesArray.length; i++) {
            String rule = rulesArray[i];
            if (rule.startsWith(".")) {
                // The "." rule removes every element with that class. The loop runs backwards
                // because getElementsByClassName returns a live collection that shrinks as nodes
                // are removed.
                script += ("var adDiv" + i + "=document.getElementsByClassName(\"" + rule.substring(1, rule.length()) + "\");");
                script += ("for(var i=adDiv" + i + ".length-1;i>=0;i--){");
                script += ("if(adDiv" + i + "[i]!=null){");
                // The bridge callback runs before each removal and carries the key host|rule, for
                // example "a.com|.banner".
                script += buildCallbackScript(host + "|" + rule);
                script += ("adDiv" + i + "[i].parentNode.removeChild(adDiv" + i + "[i]);}}");
            } else if (rule.startsWith("#")) {
                // The "#" rule removes the single element with that id, if the page has one.
                script += ("var adDiv" + i + "=document.getElementById(\"" + rule.substring(1, rule.length()) + "\");");
                script += ("if(adDiv" + i + "!=null){");
                script += buildCallbackScript(host + "|" + rule);
                script += ("adDiv" + i + ".parentNode.removeChild(adDiv" + i + ");}");
            } else if (rule.startsWith("^")) {
                // The "^" rule has the form "^.box&2&1": the parent is the first element with
                // class "box", and the path "2,1" is made by turning the remaining '&' signs into
                // commas. A parent without a leading dot is treated as an id after its first
                // character is stripped.
                String xpath = rule.substring(1, rule.length());
                if (xpath.contains("&")) {
                    String parent = xpath.substring(0, xpath.indexOf("&"));
                    String child = xpath.substring(xpath.indexOf("&") + 1, xpath.length()).replaceAll("&", ",");
                    if (parent.startsWith(".")) {
                        script += "var parent_1 = document.getElementsByClassName(\"" + parent.substring(1, parent.length()) + "\")[0];\n";
                    } else {
                        script += "var parent_1 = document.getElementById(\"" + parent.substring(1, parent.length()) + "\");\n";
                    }
                    //find child
                    script += "function findChild(parent, index) {" +
                            "var childIndex = 0;" +
                            "var child = null;" +
                            "if(parent.childNodes.length>0&&parent.childNodes[0].nodeName!= \"#text\"){index--;}else{childIndex++}" +
                            "for(var i = 0; i < parent.childNodes.length; i++){" +
                            "if(parent.childNodes[i].nodeName != \"#text\") {" +
                            "if(childIndex==index) {" +
                            "child = parent.childNodes[i];" +
                            "break;" +
                            "}" +
                            "childIndex++;" +
                            "}" +
                            "}" +
                            "return child;" +
                            "}\n";
                    // findChild, defined just above, counts only element children and treats the
                    // index as 1-based: for children [text, div, text, p], index 1 gives div and
                    // index 2 gives p. removeChildByParent follows the path one level at a time
                    // and returns null as soon as a step finds nothing.
                    script += "function removeChildByParent(parent, strIndex) {" +
                            "var child = null;" +
                            "if (parent) {" +
                            "var mArray = strIndex.split(\",\");" +
                            "for (var i = 0; i < mArray.length; i++) {" +
                            "if (i == 0) {" +
                            "child = findChild(parent, Number(mArray[i]));" +
                            "} else {" +
                            "if (child) {" +
                            "child = findChild(child, Number(mArray[i]));" +
                            "} else {" +
                            "child = null;" +
                            "break;" +
                            "}" +
                            "}" +
                            "}" +
                            "}" +
                            "return child;" +
                            "}\n";
                    script += "var child_1 = removeChildByParent(parent_1,\"" + child + "\");" +
                            "if(child_1 != null){";
                    script += buildCallbackScript(host + "|" + rule);
                    // The target is hidden with an important display:none rather than removed from
                    // the page.
                    script += "child_1.setAttribute('style', 'display: none!important;');}";
                } else {
                    // A "^" rule without '&' has no path, so the whole script is dropped.
                    return null;
                }
            } else if (rule.startsWith("*")) {
                // The "*" rule clicks only the first element with that class, or the element with
                // that id.
                String id = rule.substring(1, rule.length());
                if (id.startsWith(".")) {
                    script += ("var adDiv" + i + "=document.getElementsByClassName(\"" + id.substring(1, id.length()) + "\");");
                    script += ("if(adDiv" + i + "[0]!=null){");
                    script += buildCallbackScript(host + "|" + rule);
                    script += ("adDiv" + i + "[0].click();}");
                } else {
                    script += ("var adDiv" + i + "=document.getElementById(\"" + id.substring(1, id.length()) + "\");");
                    script += ("if(adDiv" + i + "!=null){");
                    script += buildCallbackScript(host + "|" + rule);
                    script += ("adDiv" + i + ".click();}");
                }

            } else if (rule.startsWith("`")) {
                // The "`" rule has the form "`.ad&2": it takes the first element with class "ad",
                // then hides the element child of that element's parent at 1-based position 2. The
                // rule fails, and null is returned, when the part after '&' does not pass
                // SizeFormatter.isNumeric.
                String xpath = rule.substring(1, rule.length());
                if (xpath.contains("&")) {
                    String parent = xpath.substring(0, xpath.indexOf("&"));
                    String index = xpath.substring(xpath.indexOf("&") + 1, xpath.length());
                    int number;
                    if (SizeFormatter.isNumeric(index)) {
                        number = Integer.parseInt(index);
                    } else {
                        return null;
                    }
                    if (parent.startsWith(".")) {
                        script += "var child_2 = document.getElementsByClassName(\"" + parent.substring(1, parent.length()) + "\")[0];\n";
                    } else {
                        script += "var child_2 = document.getElementById(\"" + parent.substring(1, parent.length()) + "\");\n";
                    }
                    //find child
                    script += "function removeChildByChild(child,index){" +
                            "var childIndex = 0;" +
                            "var parent = child.parentNode;" +
                            "var finalChild = null;" +
                            "if(parent.childNodes.length>0 && parent.childNodes[0].nodeName!= \"#text\"){index--;}else{childIndex++;}" +
                            "for (var i = 0; i < parent.childNodes.length; i++) {" +
                            "if (parent.childNodes[i].nodeName != \"#text\") {" +
                            "if (childIndex == index) {" +
                            "finalChild = parent.childNodes[i];" +
                            "break;" +
                            "}" +
                            "childIndex++;" +
                            "}" +
                            "}" +
                            "return finalChild;" +
                            "}\n";
                    script += "var finalChild = removeChildByChild(child_2, " + number + ");" +
                            "if(finalChild != null){";
                    script += buildCallbackScript(host + "|" + rule);
                    script += "finalChild.setAttribute('style', 'display: none!important;');}";
                } else {
                    return null;
                }
            }

        }
        return script;
    }

    /**
     * Builds a function that calls melsavio.callCzAndroid with the given key placed between double
     * quotes, and then calls that function at once.
     */
    private static String buildCallbackScript(String div) {
        String callbackScript = "function melsavio_js(){";
        callbackScript += ("melsavio.callCzAndroid(\"" + div + "\")");
        callbackScript += "};melsavio_js();";
        return callbackScript;
    }

    /**
     * Uses the same host lookup as buildDivScript but builds no script, so callers can check
     * cheaply first.
     */
    public static boolean hasDivRule(String url) {
        String host = UrlUtils.getHost(url);
        String rules = divRules.get(host);
        return !TextUtils.isEmpty(rules);
    }

    /**
     * A stored value of -1 counts as "no time yet": the first call only stores the current time.
     * Later calls act once more than 604,800,000 ms (7 × 24 × 3600 × 1000, which fits in an int)
     * have passed and the fail file exists.
     */
    public static void scheduleFailDivReport(Context context) {
        if (context != null) {
            long time = PrefsUtil.getLong(context, "fail_div_host_time");
            if (time == -1) {
                PrefsUtil.putLong(context, "fail_div_host_time", System.currentTimeMillis());
            } else {
                if (System.currentTimeMillis() - time > 7 * 24 * 3600 * 1000) {
                    final File file = new File(context.getFilesDir() + "/melsavio_fail_div");
                    if (file.exists()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FileReader fr = null;
                                BufferedReader br = null;
                                try {
                                    // Counts repeated lines: a file holding "a.com|.x" twice gives
                                    // the report line "a.com|.x|2".
                                    HashMap<String, Integer> hosts = new HashMap<String, Integer>();
                                    fr = new FileReader(file);
                                    br = new BufferedReader(fr);
                                    String host;
                                    while ((host = br.readLine()) != null) {
                                        if (hosts.containsKey(host)) {
                                            hosts.put(host, hosts.get(host) + 1);
                                        } else {
                                            hosts.put(host, 1);
                                        }
                                    }
                                    if (hosts.size() > 0) {
                                        Set<String> keys = hosts.keySet();
                                        String info = "";
                                        Iterator<String> hostIterator = keys.iterator();
                                        while (hostIterator.hasNext()) {
                                            host = hostIterator.next();
                                            info += host + "|" + hosts.get(host) + "\n";
                                        }
                                        if (!TextUtils.isEmpty(info)) {
                                            // The file is deleted and the timestamp reset only
                                            // after the event is logged, so an empty file or a
                                            // read error leaves both as they were and the check
                                            // runs again on the next call.
                                            StatsHelper.logEventWithValue("key_fail_div", info);
                                            FileUtils.deleteFile(file);
                                            PrefsUtil.putLong(context, "fail_div_host_time", System.currentTimeMillis());
                                        }
                                    }
                                } catch (IOException e) {

                                } finally {
                                    try {
                                        if (br != null) {
                                            br.close();
                                        }
                                        if (fr != null) {
                                            fr.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                    }

                }
            }
        }
    }

    /**
     * Rule keys in JsBridge.callRecords whose recorded value is empty are treated as failures and
     * written one per line; when there are none, no file is written.
     */
    public static void saveFailDivs(final Context context) {
        if (context != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String fail = "";
                    for (String div : JsBridge.callRecords.keySet()) {
                        if (TextUtils.isEmpty(JsBridge.callRecords.get(div))) {
                            fail += (div + "\n");
                        }
                    }
                    if (!TextUtils.isEmpty(fail)) {
                        FileUtils.writeText(fail, context.getFilesDir() + "/melsavio_fail_div");
                    }
                }
            }).start();
        }
    }

    /**
     * The rule must not be empty, or substring(1) throws. "#ad" hides the element with id "ad";
     * ".ad[2]" hides the element at index 2 (counting from 0) of class "ad"; ".ad" hides the first
     * element of class "ad". Any other prefix returns the rule with its first character removed.
     */
    public static String buildHideJs(String rule) {
        String hideJs = rule.substring(1);
        if (rule.startsWith("#")) {
            hideJs = "var a =document.getElementById(\"" + hideJs + "\");a.setAttribute('style', 'display: none " + "!important;');";
        } else if (rule.startsWith(".")) {
            if (rule.contains("[") && rule.contains("]")) {
                // lastIndexOf takes the last bracket pair, so ".a[b][1]" gives the class "a[b]"
                // and the index "1".
                int index = rule.lastIndexOf("[");
                String pre = rule.substring(1, index);
                String last = rule.substring(index + 1, rule.lastIndexOf("]"));
                hideJs = "var a=document.getElementsByClassName(\"" + pre + "\")[" + last + "];" + "a.setAttribute" + "('style', 'display: none !important;');";
            } else {
                hideJs = "var a=document.getElementsByClassName(\"" + hideJs + "\")[0];" + "a.setAttribute('style', "
                        + "'display: none !important;');";
            }
        }
        return hideJs;
    }

    public static void applyHideRules(CZWebView webView, String hideRules) {
        if (!TextUtils.isEmpty(hideRules)) {
            // Each comma-separated rule is sent to the WebView separately; evaluateJavascript
            // exists only from KitKat (API 19), so older versions use loadUrl.
            String[] rules = hideRules.split(",");
            for (int i = 0; i < rules.length; i++) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(AdBlockHelper.buildHideJs(rules[i]), null);
                } else {
                    webView.loadUrl(AdBlockHelper.buildHideJs(rules[i]));
                }
            }
        }
    }
}
