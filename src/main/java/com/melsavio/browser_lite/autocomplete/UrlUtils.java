package com.melsavio.browser_lite.autocomplete;

import android.text.TextUtils;
import android.util.Patterns;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of URL utility methods -fix schemes, compare, etc.
 */
public class UrlUtils {

    /**
     * Group 1 is a scheme or text with a colon before an "@", and group 2 is the rest. fixScheme
     * treats an empty group 2 as a bare scheme and rejects it.
     */
    private static final Pattern urlPattern = Pattern.compile("((?:http|https|file):\\/\\/|(?:data|about|javascript):|(?:.*:.*@))(.*)");

    public enum MatchType{
        MATCH_START, MATCH_CONTAINS, MATCH_NONE
    }

    /**
     * Attempts to fix a URL with an invalid scheme.
     *
     * @param url The url to be fixed.
     * @return If the url had no scheme, then the url with "http://" prepended.
     * If the URL has a valid scheme, then the original URL will be returned.
     * If the URL was not a valid web address, null will be returned.
     */
    public static String fixScheme(final String url){
        boolean addHttpPrefix = false;
        String fixedUrl = url;

        if(!fixedUrl.startsWith("http://")){
            if(fixedUrl.startsWith("https://")){
                // already has a valid scheme
            }else if(fixedUrl.startsWith("http:/")) {
                fixedUrl = fixedUrl.replace("http:/", "http://");
            }else if(fixedUrl.startsWith("http:")) {
                fixedUrl = fixedUrl.replace("http:", "http://");
            }else if(fixedUrl.startsWith("http//")) {
                fixedUrl = fixedUrl.replace("http//", "http://");
            }else if(fixedUrl.startsWith("https:/")) {
                fixedUrl = fixedUrl.replace("https:/", "https://");
            }else if(fixedUrl.startsWith("https:")) {
                fixedUrl = fixedUrl.replace("https:", "https://");
            }else if(fixedUrl.startsWith("https//")) {
                fixedUrl = fixedUrl.replace("https//", "https://");
            }else{
                addHttpPrefix = true;
            }
        }

        Matcher matchUrl = urlPattern.matcher(fixedUrl);
        if(matchUrl.matches()){
            // If the whole match equals the first group, only the scheme was matched
            // and there is nothing after it, so null is returned.
            if((matchUrl.groupCount() != 2) || !(matchUrl.group(0).equals(matchUrl.group(1)))){
                //in this case, the url has a valid scheme
            }else{
                return null;
            }
        }else{
            if(addHttpPrefix){
                fixedUrl = "http://" + url;
                if(Patterns.WEB_URL.matcher(fixedUrl).matches()){
                    return fixedUrl;
                }
            }
            return null;
        }
        return fixedUrl;
    }

    /**
     * Standard url normalization - lowercase, remove scheme if present, remove "www" if requested.
     * Also used to remove the scheme of the result without touching any common prefix after that.
     *
     * @param originalUrl The url to be normalized.
     * @param stripWww If false, the url with the scheme removed will be returned.
     *                If true, then the "www" will also be removed.
     * @return The normalized url.
     */
    public static String normalizeUrl(String originalUrl, boolean stripWww){
        String url;

        if(TextUtils.isEmpty(originalUrl)){
            url = "";
        }else {
            url = originalUrl.toLowerCase(Locale.ENGLISH);

            // Strip the scheme and www.
            if (stripWww && url.startsWith("http://www.")) {
                // 11, 12, 7, 8 and 4 are the lengths of the prefixes checked.
                url = url.substring(11);
            } else if (stripWww && url.startsWith("https://www.")) {
                url = url.substring(12);
            } else if (url.startsWith("http://")) {
                url = url.substring(7);
            } else if (url.startsWith("https://")) {
                url = url.substring(8);
            } else if (stripWww && url.startsWith("www.")) {
                url = url.substring(4);
            }
        }

        return url;
    }

    /**
     * Returns the portion of the url that can be inlined in autocomplete. If the url starts
     * with the user's input, the inline option will always be the full normalized url.
     * Otherwise, it will return the portion of a url without the scheme that always matches
     * the user's input. For example, it will return "en.wikipedia.org" for "en" instead of
     * "https://en.wikipedia.org".
     *
     * @param input The user's input in the urlbar.
     * @param url The url that will be inlined if it matches the input. Must start with a scheme.
     * @return The portion of the url that will always match the user's input.
     */
    public static String inlineCompletion(String input, String url){
        if (!TextUtils.isEmpty(input) && !TextUtils.isEmpty(url)) {
            input = input.toLowerCase(Locale.ENGLISH);
            url = url.toLowerCase(Locale.ENGLISH);

            // An input with a scheme must be a prefix of the full url. Otherwise the scheme is
            // dropped from the url before comparing.
            if(input.startsWith("http://") || input.startsWith("https://")) {
                if (url.startsWith(input)) {
                    //don't use the display URL version in this case because www. could appear
                    return url;
                }
            }else{
                url = normalizeUrl(url, false);

                if (input.startsWith("www.")) {
                    if (url.startsWith(input)) {
                        return url;
                    }
                } else {
                    if (url.startsWith(input)) {
                        return url;
                    } else if (url.startsWith("www.") && url.substring(4).startsWith(input)) {
                        return url.substring(4);
                    }
                }
            }
        }
        // No match, or an empty input or url, gives "".
        return "";
    }

    /**
     * Tells us if the input matches the url.
     *
     * @param input The user's input in the urlbar.
     * @param url The url that may match the input. Should start with a scheme.
     * @return The location at which the url matches the input.
     */
    public static MatchType classifyMatch(String input, String url){
        MatchType type = MatchType.MATCH_NONE;

        if(!TextUtils.isEmpty(input) && !TextUtils.isEmpty(url)) {
            // Only the url is lowercased, so an input with capital letters finds no match.
            url = url.toLowerCase(Locale.ENGLISH);
            if(url.startsWith(input)){
                type = MatchType.MATCH_START;
            }else if(url.contains(input)){
                type = MatchType.MATCH_CONTAINS;
            }
        }
        return type;
    }

    public static boolean isAscii(String value){
        boolean isAscii = false;

        if(value != null){
            // getBytes uses the default charset, so any non-ASCII character yields bytes that the
            // strict ASCII decoder rejects. null gives false and "" gives true.
            byte[] bytes = value.getBytes();

            Charset asciiCharset = Charset.forName("US-ASCII");
            CharsetDecoder decoder = asciiCharset.newDecoder();

            try{
                decoder.decode(ByteBuffer.wrap(bytes));
                isAscii = true;
            }catch(CharacterCodingException ex){
                // not ASCII
            }
        }

        return isAscii;
    }
}
