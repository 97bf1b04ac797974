/*
 * Covers the news screen: feeds listed newest first, an unread row's background, opening an
 * article, marking all shown entries read on back, the feed filter's cancel and apply, and a
 * refresh that picks up a new article. Results are read from list rows, the started article screen
 * and the NewsEntry and NewsFeed tables. Robolectric does not return activity results by itself,
 * so the filter's result code is handed back with receiveResult before the list is checked.
 */
package uk.ac.raltanor.mysurrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.raltanor.mysurrey.AppTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import uk.ac.raltanor.mysurrey.APIHander.APINews;
import uk.ac.raltanor.mysurrey.Database.NewsEntry;
import uk.ac.raltanor.mysurrey.Database.NewsFeedDao;
import uk.ac.raltanor.mysurrey.News.NewsActivity;
import uk.ac.raltanor.mysurrey.News.NewsArticleActivity;
import uk.ac.raltanor.mysurrey.News.NewsFeedFilterActivity;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest extends AppTestSupport {
    @Test
    public void shownFeedsNewestFirstOpenAnArticleAndBackMarksAllRead() throws Exception {
        NewsActivity news = openAsGuest(R.id.btnNews, NewsActivity.class);
        ListView list = (ListView) news.findViewById(R.id.listView);

        // Sport News is not shown by default.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Snow on campus this morning: take care on the paths", text(row(list, 0), R.id.lblHeadline));
        assertEquals("New science building opens", text(row(list, 1), R.id.lblHeadline));
        assertEquals("Research award for Physics", text(row(list, 2), R.id.lblHeadline));
        // Row 1 has the new background before it is opened and the normal one after, so opening an
        // article marks its row read in the list.
        assertEquals(R.drawable.news_row_background_new,
                shadowOf(row(list, 1).findViewById(R.id.bgNewIndicator).getBackground()).getCreatedFromResId());

        tap(list, 1);
        NewsArticleActivity article = next(news, NewsArticleActivity.class);
        assertEquals("New science building opens", text(article, R.id.txtHeading));
        assertEquals("Read More", text(article, R.id.txtReadMore));
        assertEquals(R.drawable.news_row_background,
                shadowOf(row(list, 1).findViewById(R.id.bgNewIndicator).getBackground()).getCreatedFromResId());

        tap(list, 0);
        // Row 0 comes from a Twitter feed, so its article screen labels the link "View Tweet"
        // instead of "Read More".
        assertEquals("View Tweet", text(next(news, NewsArticleActivity.class), R.id.txtReadMore));

        // Leaving the screen marks each shown entry read; the loop expects read to be true exactly
        // when the entry's feed is not Sport News, whose entries were never shown.
        news.onBackPressed();
        for (NewsEntry entry : session().getNewsEntryDao().loadAll()) {
            assertEquals(!entry.getNewsFeed().getTitle().equals("Sport News"), entry.getRead());
        }
    }

    @Test
    public void filterTogglesFeedsAndSavesOnFilterOnly() throws Exception {
        NewsActivity news = openAsGuest(R.id.btnNews, NewsActivity.class);

        news.findViewById(R.id.btnFilter).performClick();
        NewsFeedFilterActivity filter = next(news, NewsFeedFilterActivity.class);
        ListView feeds = (ListView) filter.findViewById(R.id.listView);
        assertEquals("University Twitter", text(row(feeds, 2), R.id.txtTitle));
        // University Twitter starts selected, so the tap below turns it off.
        assertTrue(row(feeds, 2).findViewById(R.id.selectedIndicator).isSelected());
        tap(feeds, 2);
        tap(feeds, 0);
        // Cancel must discard both toggles: the result is RESULT_CANCELED and the feed stays shown
        // in the database.
        filter.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).getResultCode());
        assertTrue(session().getNewsFeedDao().queryBuilder().where(NewsFeedDao.Properties.Title.eq("University Twitter")).unique().getShow());

        news.findViewById(R.id.btnFilter).performClick();
        filter = next(news, NewsFeedFilterActivity.class);
        feeds = (ListView) filter.findViewById(R.id.listView);
        tap(feeds, 2);
        tap(feeds, 0);
        // The same two taps again; this time row 2 is deselected and Filter saves the change.
        assertFalse(row(feeds, 2).findViewById(R.id.selectedIndicator).isSelected());
        filter.findViewById(R.id.btnFilter).performClick();
        // The result code is passed on by hand, since the filter screen's result would not
        // otherwise reach the news screen here.
        shadowOf(news).receiveResult(new Intent(news, NewsFeedFilterActivity.class), shadowOf(filter).getResultCode(), null);

        ListView list = (ListView) news.findViewById(R.id.listView);
        // Hiding the Twitter feed and showing the first feed still gives three rows, with the
        // science building story now first and a rugby story second.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("New science building opens", text(row(list, 0), R.id.lblHeadline));
        assertEquals("Rugby team wins derby", text(row(list, 1), R.id.lblHeadline));
    }

    @Test
    public void refreshShowsTheResyncedFeedsOnceAnnounced() throws Exception {
        NewsActivity news = openAsGuest(R.id.btnNews, NewsActivity.class);
        ListView list = (ListView) news.findViewById(R.id.listView);
        // The new article is added to the fake API's first feed so the next sync returns it.
        api.data().getJSONArray("newsfeeds").getJSONObject(0).getJSONArray("articles").put(new JSONObject()
                .put("id", 503).put("headline", "Open day on Saturday").put("content", "Come and see the campus.")
                .put("url", "https://news.university.example/503").put("date", "2026-12-18 08:00:00"));

        // The supplier turns the list into text such as "4 Open day on Saturday", row count then
        // the first headline; the helper collects these snapshots while the named sync and
        // notification run.
        List<String> shown = refreshHoldingSyncs(news, "get_newsfeeds", APINews.NOTIFICATION_NEWS_FEED_UPDATED,
                () -> list.getAdapter().getCount() + " " + text(row(list, 0), R.id.lblHeadline));
        // Four rows with the new article first means the refresh reloaded the list after the
        // announcement.
        waitFor(() -> shown.contains("4 Open day on Saturday"));
    }
}
