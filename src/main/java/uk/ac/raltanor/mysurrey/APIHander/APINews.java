/*
 * Downloads the server's list of news feeds, each with its articles, and copies it into the local
 * NewsFeed and NewsEntry tables. synchroniseNews posts the request without waiting for it. An ok
 * response hands the data array to SyncNewsBg, which rewrites the tables on a background thread
 * inside one transaction and then broadcasts NOTIFICATION_NEWS_FEED_UPDATED through
 * LocalBroadcastManager. Feeds and articles are matched to stored rows by their server id:
 * matching rows are updated, unknown ids are inserted, and stored rows that are absent from the
 * response are deleted. The DAO session, HTTP client, URL and context come from APIHandler.
 */
package uk.ac.raltanor.mysurrey.APIHander;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.raltanor.mysurrey.Database.NewsEntry;
import uk.ac.raltanor.mysurrey.Database.NewsEntryDao;
import uk.ac.raltanor.mysurrey.Database.NewsFeed;
import uk.ac.raltanor.mysurrey.Database.NewsFeedDao;

public class APINews extends APIHandler
{
    /**
     * Field initializers run after super(context) returns, so the APIHandler constructor must
     * already have set daoSession when these DAOs are fetched.
     */
    private NewsFeedDao newsFeedDao = daoSession.getNewsFeedDao();
    private NewsEntryDao newsEntryDao = daoSession.getNewsEntryDao();

    /**
     * Action of the local broadcast. It is sent when a sync finishes or the server reports a
     * non-ok status. It is not sent when the request fails or when reading the response JSON
     * throws.
     */
    public static final String NOTIFICATION_NEWS_FEED_UPDATED = "NOTIFICATION_NEWS_FEED_UPDATED";

    /**
     * Kind of feed, stored in the NewsFeed type column as its index: RSS is 0 and TWITTER is 1.
     */
    public enum CLNewsFeedType
    {
        RSS(0), TWITTER(1);
        private final int index;

        private CLNewsFeedType(int index)
        {
            this.index = index;
        }

        public int index()
        {
            return index;
        }
    }

    public APINews(Context context)
    {
        super(context);
    }

    /**
     * Returns at once. The result arrives later through the handler's callbacks, and callers learn
     * of it only through the broadcast.
     */
    public void synchroniseNews()
    {
        Log.i("APINews", "Synchronising news feeds");

        RequestParams params = new RequestParams();
        params.put("mode", "news");
        params.put("action", "get_newsfeeds");
        try
        {
            client.post(apiURL(), params, new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccess(JSONObject response)
                {
                    try
                    {
                        // A missing status key throws JSONException, which is caught below and
                        // ends the callback without any broadcast.
                        if (response.getString("status").equalsIgnoreCase("ok"))
                        {
                            // The task broadcasts once it has stored the rows.
                            new SyncNewsBg().execute(response.getJSONArray("data"));
                        } else
                        {
                            // All four keys must be present. If reason is absent, getString throws
                            // and the broadcast below is skipped.
                            String errorMsg = "mode: " + response.getString("mode") + " action: " + response.getString("action") + " status: " + response.getString("status") + " reason: " + response.getString("reason");
                            Log.e("APINews", errorMsg);
                            // Listeners are notified even though no rows changed.
                            Intent intent = new Intent(NOTIFICATION_NEWS_FEED_UPDATED);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable e)
                {
                    // Only logged, so no broadcast is sent when the transport fails.
                    String errorMsg = "An error occured downloading contact details: " + e.getLocalizedMessage();
                    Log.e("APINews", errorMsg);
                }
            });
        } catch (Exception e)
        {
            // Catches anything thrown synchronously by apiURL() or client.post while the request
            // is being set up.
            e.printStackTrace();
        }
    }

    /**
     * Runs the table rewrite off the main thread, then sends the notification from onPostExecute
     * once doInBackground returns.
     */
    private class SyncNewsBg extends AsyncTask<JSONArray, Void, Void>
    {
        @Override
        protected Void doInBackground(JSONArray... params)
        {
            // Only the first array passed to execute is used.
            updateNewsFeedsFromJSON(params[0]);
            Log.i("APINews", "Finished synchronising news feeds");
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Sent even when updateNewsFeedsFromJSON hit an error, because that method catches and
            // prints its exceptions itself.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NOTIFICATION_NEWS_FEED_UPDATED));
        }

        /**
         * Maps JSONObject.NULL to null. A missing key still throws JSONException from get.
         */
        private String getJSONString(JSONObject json, String name) throws JSONException
        {
            Object item = json.get(name);
            if (item == JSONObject.NULL)
            {
                return null;
            } else
            {
                // Non-string values come back as their text, so a JSON number 5 gives "5".
                return item.toString();
            }
        }

        /**
         * All work happens in one daoSession.runInTx call. Exceptions are caught inside the
         * runnable, so runInTx sees a normal return. A bad feed or article, such as one with a
         * missing key or an unparsable date, stops processing at that point: rows already inserted
         * or updated are kept, and the stale-feed sweep at the end is skipped.
         */
        private void updateNewsFeedsFromJSON(final JSONArray data)
        {
            daoSession.runInTx(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Starts as every stored feed. Each feed found in the response is removed
                        // from it, leaving only the feeds to delete at the end.
                        List<NewsFeed> oldFeeds = getExistingNewsFeeds();
                        List<NewsFeed> feedsToAdd = new ArrayList<NewsFeed>();

                        for (int i = 0; i < data.length(); i++)
                        {
                            JSONObject feed = data.getJSONObject(i);

                            String fTitle = getJSONString(feed, "title");
                            String fDesc = getJSONString(feed, "descr");
                            String fURL = getJSONString(feed, "url");

                            // A key whose value is JSON null marks the feed invalid. A key that is
                            // absent throws instead and ends the whole sync.
                            Boolean validInputs = true;

                            if (fTitle == null)
                            {
                                validInputs = false;
                            }
                            if (fDesc == null)
                            {
                                validInputs = false;
                            }
                            // type, id, default_show and require_login are only checked for
                            // presence here. They are read again below with getString or getInt.
                            if (getJSONString(feed, "type") == null)
                            {
                                validInputs = false;
                            }
                            if (fURL == null)
                            {
                                validInputs = false;
                            }
                            if (getJSONString(feed, "id") == null)
                            {
                                validInputs = false;
                            }
                            if (getJSONString(feed, "default_show") == null)
                            {
                                validInputs = false;
                            }
                            if (getJSONString(feed, "require_login") == null)
                            {
                                validInputs = false;
                            }

                            if (!validInputs)
                            {
                                // A skipped feed stays in oldFeeds, so a stored feed with the same
                                // server id is deleted, with its entries, at the end.
                                Log.i("APINews", "Warning: An incomplete news feed was found and not added!");
                            } else
                            {
                                // getInt accepts a number or a numeric string. A non-numeric id
                                // throws and ends the sync.
                                Integer fServerID = feed.getInt("id");
                                CLNewsFeedType fType;
                                // The match ignores case, so "RSS" and "rss" both give RSS. Any
                                // other value, not just "twitter", becomes TWITTER.
                                if (feed.getString("type").equalsIgnoreCase("rss"))
                                {
                                    fType = CLNewsFeedType.RSS;
                                } else
                                {
                                    fType = CLNewsFeedType.TWITTER;
                                }
                                // Only the text "1" counts as true. A JSON number 1 reads as "1"
                                // and gives true, while "true" or "yes" gives false.
                                Boolean fDefaultShow = feed.getString("default_show").equals("1");
                                Boolean fRequireLogin = feed.getString("require_login").equals("1");

                                // Required: a feed without an articles array throws and ends the
                                // sync.
                                JSONArray articles = feed.getJSONArray("articles");

                                NewsFeed fResult = getExistingNewsFeedWithID(fServerID);
                                if (fResult == null)
                                {
                                    // Create new instance and add to table
                                    fResult = new NewsFeed(null, fTitle, fDesc, fType.index(), fURL, fServerID, fDefaultShow, fRequireLogin);
                                    // The null key is filled in by the insert, and the article
                                    // rows below are linked through fResult.getId().
                                    newsFeedDao.insert(fResult);
                                } else
                                {
                                    // Still present on the server, so keep it
                                    oldFeeds.remove(fResult);

                                    // Update existing instance and record on table
                                    fResult.setTitle(fTitle);
                                    fResult.setDesc(fDesc);
                                    fResult.setType(fType.index());
                                    fResult.setUrl(fURL);
                                    fResult.setRequire_login(fRequireLogin);
                                    fResult.setServer_id(fServerID);
                                    // default_show is written only on insert. An update keeps the
                                    // stored value and changes only the fields set above.
                                    newsFeedDao.update(fResult);
                                }

                                feedsToAdd.add(fResult);

                                // create/update associated news entries
                                List<NewsEntry> oldNewsEntries = getExistingNewsEntries(fResult.getId());
                                // oldNewsEntries starts as every stored entry of this feed. Each
                                // article seen in the response is removed from it, leaving the
                                // entries to delete.
                                List<NewsEntry> newNewsEntries = new ArrayList<NewsEntry>();

                                for (int j = 0; j < articles.length(); j++)
                                {
                                    JSONObject article = articles.getJSONObject(j);

                                    // The article id must be present. headline, content and url
                                    // are not checked, so they may be stored as null.
                                    Integer aServerID = article.getInt("id");
                                    String aHeadline = getJSONString(article, "headline");
                                    String aContent = getJSONString(article, "content");
                                    String aURL = getJSONString(article, "url");
                                    // Expects year-month-day then 24-hour hour:minute:second, read
                                    // in the device's default time zone. A malformed string throws
                                    // ParseException, which the outer catch handles.
                                    Date aDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(article.getString("date"));

                                    // Looked up by server id across all feeds. An article already
                                    // stored under another feed is found here and moved to this
                                    // feed by setNewsFeed below.
                                    NewsEntry aResult = getExistingNewsEntryWithID(aServerID);

                                    if (aResult == null)
                                    {
                                        // Create new instance and add to table
                                        aResult = new NewsEntry(null, aHeadline, aContent, aURL, aServerID, false, aDate, fResult.getId());
                                        // The false argument is set only on insert. The update
                                        // branch leaves that column unchanged.
                                        newsEntryDao.insert(aResult);
                                    } else
                                    {
                                        // Still present on the server, so keep it
                                        oldNewsEntries.remove(aResult);

                                        // Update existing instance and record on table
                                        aResult.setHeadline(aHeadline);
                                        aResult.setContent(aContent);
                                        aResult.setUrl(aURL);
                                        aResult.setServer_id(aServerID);
                                        aResult.setDate(aDate);
                                        aResult.setNewsFeed(fResult);
                                        newsEntryDao.update(aResult);
                                    }

                                    newNewsEntries.add(aResult);
                                }

                                // Deletes this feed's stored entries whose server ids did not
                                // appear in the articles array.
                                for (NewsEntry ae : oldNewsEntries)
                                {
                                    newsEntryDao.delete(ae);
                                }
                                oldNewsEntries.clear();

                                for (NewsEntry ae : newNewsEntries)
                                {
                                    oldNewsEntries.add(ae);
                                }

                            }
                        }

                        // Deletes the feed rows with their NewsEntry rows.
                        for (NewsFeed oldFeed : oldFeeds)
                        {
                            // The entries are deleted before the feed row, looked up by the feed's
                            // local id.
                            newsEntryDao.deleteInTx(getExistingNewsEntries(oldFeed.getId()));
                            newsFeedDao.delete(oldFeed);
                        }
                        oldFeeds.clear();

                        for (NewsFeed newFeed : feedsToAdd)
                        {
                            oldFeeds.add(newFeed);
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Returns the first row with this server id, or null. If several rows share the id, the
         * others are ignored.
         */
        private NewsFeed getExistingNewsFeedWithID(Integer server_id)
        {
            NewsFeed returnValue = null;

            List<NewsFeed> results = newsFeedDao.queryBuilder().where(NewsFeedDao.Properties.Server_id.eq(server_id)).list();

            if (!results.isEmpty())
            {
                returnValue = results.get(0);
            }

            return returnValue;
        }

        private List<NewsFeed> getExistingNewsFeeds()
        {
            // Returns every stored feed; the caller's list is then trimmed to the feeds to delete.
            return newsFeedDao.queryBuilder().list();
        }

        private List<NewsEntry> getExistingNewsEntries(Long feed_id)
        {
            // Filters by the local feed id, not the server id.
            return newsEntryDao.queryBuilder().where(NewsEntryDao.Properties.NewsFeed_id.eq(feed_id)).list();
        }

        /**
         * Uses the same first-match-or-null rule as getExistingNewsFeedWithID, searching entries
         * of every feed.
         */
        private NewsEntry getExistingNewsEntryWithID(Integer server_id)
        {
            NewsEntry returnValue = null;

            List<NewsEntry> results = newsEntryDao.queryBuilder().where(NewsEntryDao.Properties.Server_id.eq(server_id)).list();

            if (!(results.isEmpty()))
            {
                returnValue = results.get(0);
            }

            return returnValue;
        }
    }
}
