/*
 * Runs autocomplete for the urlbar: one eagerly created controller owns a background HandlerThread
 * and seven providers, and merges their matches into one ranked list. startQuery stops the
 * previous round, starts each provider with the new input and publishes whatever is already done;
 * providers that finish later call onProvidersUpdated, which rebuilds the list from every done
 * provider. Each rebuild sorts, deduplicates and reorders the matches, posts the list on RxBus and
 * hands it to the ResultsListener if one is set. initProviders must run first, because it sets the
 * context that the providers read in their constructors.
 */
package com.melsavio.browser_lite.autocomplete;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.RxBus;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutocompleteController implements AutocompleteProviderClient{

    /**
     * Created when the class is loaded, so the HandlerThread starts the first time the class is
     * used.
     */
    private static AutocompleteController instance = new AutocompleteController();
    private ResultsListener resultsListener;

    public interface ResultsListener{
        void onResultsUpdated(List<AutocompleteMatch> data);
    }

    /**
     * @return The singleton instance of the autocomplete controller.
     */
    public static AutocompleteController getInstance(){
        return instance;
    }

    private Context appContext;
    private ArrayList<AutocompleteProvider> providers = new ArrayList<>();
    private SearchKeywordSuggestions keywordProvider;
    private TypedUrlSuggestions typedUrlProvider;
    private SearchHistorySuggestions searchHistoryProvider;
    private ArrayList<AutocompleteMatch> results = new ArrayList<>();
    /**
     * Started in the constructor; providers bind their background handlers to its looper through
     * getThread.
     */
    private HandlerThread thread = new HandlerThread("Autocomplete");
    private AutocompleteInput input;

    //private constructor to prevent outside instantiation
    private AutocompleteController(){
        thread.start();
    }

    /**
     * Initializes all providers used for autocomplete.
     * @param activity The activity in which the autocomplete model will be used.
     */
    public void initProviders(Activity activity){
        // Stored before the providers are built, because each provider's constructor reads the
        // context through getContext.
        appContext = activity.getApplicationContext();
        // Providers are created only on the first call; later calls update the context but keep
        // the same provider instances and their state.
        if(providers.isEmpty()){
            keywordProvider = new SearchKeywordSuggestions(SuggestionType.SEARCH_KEYWORD, this);
            typedUrlProvider = new TypedUrlSuggestions(SuggestionType.TYPED_URL, this);
            searchHistoryProvider = new SearchHistorySuggestions(SuggestionType.SEARCH_HISTORY, this);
            providers.add(keywordProvider);
            providers.add(typedUrlProvider);
            providers.add(searchHistoryProvider);
            providers.add(new BookmarkSuggestions(SuggestionType.BOOKMARK, this));
            providers.add(new SearchSuggestions(SuggestionType.SEARCH_SUGGEST, this));
            providers.add(new PrepopulatedSuggestions(SuggestionType.PREPOPULATED_URL, this));
            providers.add(new VisitedUrlSuggestions(SuggestionType.HISTORY, this));
        }
    }

    public void onHistoryRemoved() {
    }

    /**
     * Starts searching for autocomplete results for the given input.
     * @param input The current text in the urlbar.
     * @param textWillBeFilled True if inline completion should be prevented.
     */
    public void startQuery(String input, boolean textWillBeFilled){
        //stop the previous autocomplete query
        stopProviders();
        results.clear();


        //start each provider
        this.input = new AutocompleteInput(input, textWillBeFilled);

        // Every provider gets the same input object; those that finish at once are already done
        // when the next loop checks them, and the rest report later through onProvidersUpdated.
        for(AutocompleteProvider provider : providers){
                provider.start(this.input);
        }
        //collect the matches of the providers that are already done
        for(AutocompleteProvider provider : providers){
            if(provider.isDone()){
                results.addAll(provider.getMatches());
            }
        }

        // The listener gets this first list even when no provider is done yet, in which case it is
        // empty.
        updateResults();
        if(resultsListener != null){
            resultsListener.onResultsUpdated(results);
        }
    }

    /**
     * Only search-type matches are recorded, into the search history provider, which exists only
     * after initProviders has run.
     */
    public void recordSelection(AutocompleteMatch match){
        if(match != null) {
            if (match.isSearchType()) {
                searchHistoryProvider.recordVisit(match);
            }
        }
    }

    public void stopProviders(){
        for(AutocompleteProvider provider : providers){
            provider.stop();
        }
    }

    @Override
    public void onProvidersUpdated() {
        // Called by providers as they finish; the list is rebuilt from every done provider instead
        // of appended to, so no provider's matches are counted twice.
        results.clear();
        for(AutocompleteProvider provider : providers){
            if(provider.isDone()){
                results.addAll(provider.getMatches());
            }
        }
        updateResults();
        if(resultsListener != null){
            resultsListener.onResultsUpdated(results);
        }
    }

    @Override
    public Context getContext() {
        return appContext;
    }

    @Override
    public HandlerThread getThread() {
        return thread;
    }

    private void updateResults(){
        /**
         * Sort the list by relevance of the items
         */
        Collections.sort(results, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareMatches((AutocompleteMatch)o1, (AutocompleteMatch)o2);
            }

            // Descending relevance, e.g. a match scored 1200 sorts before one scored 800, so later
            // passes that keep the first occurrence keep the most relevant copy.
            public int compareMatches(AutocompleteMatch first, AutocompleteMatch second){
                return second.relevance - first.relevance;
            }
        });

        /**
         * Remove same items
         */
        HashSet<String> dup = new HashSet();
        // Search matches with the same display text collapse to the first, most relevant one, and
        // their texts stay in dup for the next pass; the index steps back after each removal so
        // the element shifted into that slot isn't skipped.
        for(int i = 0; i < results.size(); i++){
            AutocompleteMatch match = results.get(i);
            if (match.isSearchType()) {
                if (!dup.contains(match.getDisplayText())) {
                    dup.add(match.getDisplayText());
                }else{
                    results.remove(i);
                    i -= 1;
                }
            }
        }

        /**
         * Remove url dest if exist search dest already
         */
        Pattern pattern = SearchEngineManager.getInstance().getDefaultEngine().getSearchUrlPattern();
        // Drops url matches that are default-engine search pages for a query already shown as a
        // search match: group 2 of the engine's search url pattern is taken as the encoded terms,
        // decoded as GBK when the url has &ie=gbk and as UTF-8 otherwise, so a visited search page
        // for cats goes when a search match reads cats.
        for(int i = 0; i < results.size(); i++){
            AutocompleteMatch match = results.get(i);
            if (!match.isSearchType()) {
                try {
                    Matcher matcher = pattern.matcher(match.getUrl());
                    if (matcher.find()) {
                        String terms = matcher.group(2);

                        if (dup.contains(match.getUrl().contains("&ie=gbk") ?
                                URLDecoder.decode(terms, "gbk") : URLDecoder.decode(terms, "utf-8"))) {
                            results.remove(i);
                            i -= 1;
                        }
                    }
                } catch (Exception e) {
                    // keep the match if its url can't be decoded
                }
            }
        }


        dup.clear();
        for(int i = 0; i < results.size(); i++){
            AutocompleteMatch match = results.get(i);
            if (!TextUtils.isEmpty(match.getUrl())) {
                String mUrl = match.getUrl().toLowerCase(Locale.ENGLISH);
                int hashIndex = mUrl.indexOf('#');
                if (hashIndex != -1) {
                    mUrl = mUrl.substring(0, hashIndex);
                }
                if (!dup.contains(mUrl)) {
                    dup.add(mUrl);
                } else {
                    results.remove(i);
                    i -= 1;
                }

            } else {
                results.remove(i);
                i -= 1;
            }
        }


        // drop the keyword match when a highly relevant match already has the typed url
        boolean typedUrlMatched = false;
        // Walks in ranked order and stops at the first keyword match, which is removed only if an
        // earlier match above 1000 relevance has a lowercased url equal to the normalized input;
        // no later keyword match is affected.
        for(int i = 0; i < results.size(); i++){
            AutocompleteMatch match = results.get(i);
            if (ScoreUtils.isHighRelevance(match.getRelevance()) && typedUrlMatched == false) {
                if (TextUtils.equals(input.getNormalizedText(), match.getUrl().toLowerCase(Locale.ENGLISH))) {
                    typedUrlMatched = true;
                }
            }

            if (match.getType() == SuggestionType.SEARCH_KEYWORD) {
                if (typedUrlMatched) {
                    results.remove(i);
                }
                break;
            }
        }

        // With inline completion suppressed, the top result must end with no filling text: a lone
        // result has it cleared; otherwise, when the top has some, the first later result without
        // filling text moves to the front, e.g. [A(a.com), B(''), C] becomes [B, A, C], and if
        // there is none the top's filling text is cleared.
        if(input.isPreventInline() && !results.isEmpty()){
            if(results.size() == 1){
                AutocompleteMatch match = results.get(0);
                match.fillingText = "";
            }else{
                if(!TextUtils.isEmpty(results.get(0).getFillingText())){
                    int index;
                    AutocompleteMatch fillingEmpty = null;
                    for(index = 1; index < results.size(); index++){
                        if(TextUtils.isEmpty(results.get(index).getFillingText())){
                            fillingEmpty = results.get(index);
                            results.remove(index);
                            break;
                        }
                    }

                    if(fillingEmpty == null){
                        AutocompleteMatch match = results.get(0);
                        match.fillingText = "";
                    }else{
                        results.add(0, fillingEmpty);
                    }
                }
            }
        }

        // Subscribers receive the same list object held in results, published again on every
        // rebuild.
        RxBus.getInstance().post(results);

        String mMessage = "{";
        for (AutocompleteMatch m : results){
            mMessage += m.toString();
        }
        Log.i("jdoe", mMessage + "}");

    }
}
