/*
 * Tests match ranking and de-duplication in AutocompleteController directly, without the browser
 * UI. setUp builds a plain activity, rebuilds the providers and subscribes to the bus for the list
 * of matches the controller posts. Each test then fills history and bookmarks and runs queries.
 * Queries run on the controller's worker thread, so each one waits for a marker posted to that
 * thread's looper. Only then does the main looper run, so the posted list lands in the posted
 * field. Providers load their data with delays, which settle drains before a query.
 */
package com.melsavio.browser_lite.autocomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.RxBus;
import com.melsavio.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rx.Subscription;

/**
 * Ranking and de-duplication of the URL bar suggestions: AutocompleteController with its providers
 * as the app builds them, reading the app's content provider and the stand-in suggestion server.
 */
@RunWith(RobolectricTestRunner.class)
public class AutocompleteRulesTest {
    /**
     * Static and created only when null, so one server serves every test in the class.
     */
    private static StubServer server;
    private final AutocompleteController controller = AutocompleteController.getInstance();
    /**
     * Replaced, not appended, on each bus post, so it always holds the latest full list.
     */
    private List<AutocompleteMatch> posted = new ArrayList<>();
    private Subscription subscription;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = StubServer.start();
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        resolver = activity.getContentResolver();
        // The engine manager must know its engines before providers build search matches.
        SearchEngineManager.getInstance().init(activity);
        // Cleared before initProviders, so the providers are built for this activity instead of
        // kept from an earlier test.
        freshProviders();
        controller.initProviders(activity);
        // The bus carries a raw ArrayList; the subscription copies it.
        subscription = RxBus.getInstance().toObservable(ArrayList.class).subscribe(list -> posted = new ArrayList<AutocompleteMatch>(list));
    }

    @After
    public void tearDown() {
        // Stopping, then waiting for the worker, lets a query still running finish before the
        // subscription goes.
        controller.stopProviders();
        waitForWorker();
        subscription.unsubscribe();
    }

    @Test
    public void aTypedAddressComesFirstAndReplacesTheSearchForTheSameText() {
        // Visited twice so the page is in history when the queries below look.
        visit("Example page", "http://example.org/page", 2);
        settle();

        // A full address that nothing matches is offered as typed, with no search match for it.
        query("http://example.org/other");
        assertEquals(SuggestionType.TYPED_URL, posted.get(0).getType());
        assertEquals("http://example.org/other", posted.get(0).getUrl());
        assertNoSearchFor("http://example.org/other");

        // A visited page with the typed address stands for it: one match for the address.
        query("http://example.org/page");
        // The history match replaces the typed address at the top.
        assertEquals(SuggestionType.HISTORY, posted.get(0).getType());
        assertEquals("http://example.org/page", posted.get(0).getUrl());
        for (int i = 1; i < posted.size(); i++) {
            assertTrue(posted.get(i).toString(), !"http://example.org/page".equals(posted.get(i).getUrl()));
        }
        assertNoSearchFor("http://example.org/page");

        // The visited page completes the address inline and ranks higher, but with inline filling
        // prevented the typed address goes first; the search for the text stays below it.
        query("example.org");
        assertEquals(SuggestionType.TYPED_URL, posted.get(0).getType());
        assertEquals("http://example.org", posted.get(0).getUrl());
        assertEquals("http://example.org/page", posted.get(1).getUrl());
        assertEquals(SuggestionType.SEARCH_KEYWORD, posted.get(2).getType());

        // Text with a space is not taken as an address, so the search comes first.
        query("two words");
        assertEquals(SuggestionType.SEARCH_KEYWORD, posted.get(0).getType());
    }

    @Test
    public void duplicatesAreDroppedAndTitleMatchesRankByPlace() {
        String query = "\u65b0\u95fb";
        bookmark(query + "\u4eca\u65e5", "http://today.example.com/", 1000);
        bookmark(query, null, 2000);
        visit(query + "\u7f51", "http://news.example.com/", 3);
        visit("\u4eca\u65e5" + query, "http://today.example.com/", 1);
        visit(query + "_\u767e\u5ea6\u641c\u7d22", "https://m.baidu.com/s?ie=utf-8&word=%E6%96%B0%E9%97%BB", 5);
        // Recording the choice keeps it as a search of the user's for the same text.
        controller.recordSelection(searchFor(query));
        settle();

        query(query);

        // The search for the text itself stays once; the earlier search and the visited result page
        // of the same search go; the bookmark without a url goes, and so does the bookmark of a
        // visited page, since the visited page whose title contains the text still ranks above it.
        List<String> urls = new ArrayList<>();
        for (AutocompleteMatch match : posted) {
            urls.add(match.getType() + " " + match.getUrl());
        }
        // Compared as one string, so the order is checked as well as which matches are present.
        assertEquals("[SEARCH_KEYWORD https://www.baidu.com/s?ie=utf-8&word=%E6%96%B0%E9%97%BB, "
                + "HISTORY http://news.example.com/, HISTORY http://today.example.com/]", urls.toString());
    }

    @Test
    public void onlineSuggestionsCompleteTheTextAndALateReplyForOlderTextIsDropped() throws Exception {
        query("weather t");
        waitForWorker();
        idle();
        List<String> texts = new ArrayList<>();
        for (AutocompleteMatch match : posted) {
            if (match.getType() == SuggestionType.SEARCH_SUGGEST) {
                texts.add(match.getDisplayText());
                assertTrue(match.getUrl(), match.getUrl().startsWith("https://www.baidu.com/s?ie=utf-8&word=weather+t"));
            }
        }
        // Only the two online suggestions that complete "weather t", in this order.
        assertEquals("[weather today, weather tomorrow]", texts.toString());

        // The reply for "mus" is back on the worker's side when "spo" is typed: it must not show.
        controller.startQuery("mus", true);
        // Lets the "mus" query reach the worker before it is blocked.
        waitForWorker();
        CountDownLatch release = new CountDownLatch(1);
        // Blocks the worker thread for up to five seconds, holding the "mus" reply while "spo" is
        // started.
        new Handler(controller.getThread().getLooper()).post(() -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        controller.startQuery("spo", true);
        idle();
        // While the worker is blocked, no suggestion may show: the "mus" reply is for older text,
        // and the "spo" reply cannot have come yet.
        for (AutocompleteMatch match : posted) {
            assertTrue(match.toString(), match.getType() != SuggestionType.SEARCH_SUGGEST);
        }
        release.countDown();
        waitForWorker();
        idle();
        texts.clear();
        for (AutocompleteMatch match : posted) {
            if (match.getType() == SuggestionType.SEARCH_SUGGEST) {
                texts.add(match.getDisplayText());
            }
        }
        // Once released, only the reply for the newest text is listed.
        assertEquals("[sports]", texts.toString());
    }

    /**
     * The app builds its providers once per process, and they load and watch the data of the app
     * they were built in; each test runs a freshly started app, so they are built again.
     */
    public static void freshProviders() throws Exception {
        // The field is private; clearing the live list in the singleton is what lets initProviders
        // build the providers again.
        Field providers = AutocompleteController.class.getDeclaredField("providers");
        providers.setAccessible(true);
        ((List<?>) providers.get(AutocompleteController.getInstance())).clear();
    }

    /**
     * Fails on any search keyword match in the latest posted list.
     */
    private void assertNoSearchFor(String text) {
        for (AutocompleteMatch match : posted) {
            assertTrue(match.toString(), match.getType() != SuggestionType.SEARCH_KEYWORD);
        }
    }

    /**
     * A match built as if the user had chosen an online suggestion for the text.
     */
    private AutocompleteMatch searchFor(String text) {
        AutocompleteMatch match = new AutocompleteMatch(text, SuggestionType.SEARCH_SUGGEST);
        match.setDisplayText(text);
        return match;
    }

    /**
     * Starts the query, waits for the worker to finish it, then runs the main looper so the bus
     * delivers the list to posted.
     */
    private void query(String text) {
        controller.startQuery(text, true);
        waitForWorker();
        idle();
    }

    private void visit(String title, String url, int visits) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        // visit holds the visit count; created is set to the current time.
        values.put("visit", visits);
        values.put("created", System.currentTimeMillis());
        resolver.insert(BrowserContract.History.contentUri, values);
    }

    private void bookmark(String title, String url, long created) {
        ContentValues values = new ContentValues();
        values.put("created", created);
        values.put("title", title);
        values.put("url", url);
        resolver.insert(BrowserContract.Bookmarks.contentUri, values);
    }

    /** Lets the providers load what they keep in memory (their delayed loads and reloads). */
    private void settle() {
        // Alternates the two threads three times, so loads that pass work between them have time
        // to finish.
        for (int i = 0; i < 3; i++) {
            idle();
            waitForWorker();
        }
        idle();
    }

    private void waitForWorker() {
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind the work already due on the worker thread.
        new Handler(controller.getThread().getLooper()).post(done::countDown);
        try {
            // Fails after ten seconds if the worker never reaches the marker.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void idle() {
        // One second of looper time also runs tasks delayed by less than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
