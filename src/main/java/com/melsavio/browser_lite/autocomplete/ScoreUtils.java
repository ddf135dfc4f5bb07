package com.melsavio.browser_lite.autocomplete;

/**
 * A simple helper class for judging the relevance scores of matches.
 */
public class ScoreUtils {

    /**
     * Strictly above 1000; a score of exactly 1000 is not high.
     */
    public static boolean isHighRelevance(int score){
        return score > 1000;
    }
}
