/*
 * Runs each data sync a second time against edited API data and checks that the stored rows follow
 * it. Changed fields are updated, records removed from a list are deleted together with their
 * child rows, and JSON null values become SQL NULL or a record that is not kept, never the text
 * "null". The syncs finish in the background, so each test polls the database with waitFor before
 * asserting.
 */
package uk.ac.raltanor.mysurrey;

import static org.junit.Assert.assertEquals;
import static uk.ac.raltanor.mysurrey.AppTestSupport.*;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.ac.raltanor.mysurrey.APIHander.APIContactDetails;
import uk.ac.raltanor.mysurrey.APIHander.APINews;
import uk.ac.raltanor.mysurrey.APIHander.APIPlaces;
import uk.ac.raltanor.mysurrey.APIHander.APITouchPoint;
import uk.ac.raltanor.mysurrey.Database.ContactDao;
import uk.ac.raltanor.mysurrey.Database.DaoSession;
import uk.ac.raltanor.mysurrey.Database.NewsEntryDao;
import uk.ac.raltanor.mysurrey.Database.NewsFeedDao;
import uk.ac.raltanor.mysurrey.Database.PlaceDao;
import uk.ac.raltanor.mysurrey.Database.TouchPointLocationDao;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestSupport {
    @Test
    public void aSecondSyncUpdatesAndDeletes() throws Exception {
        launch();
        waitForStartupSyncs();
        // These baseline counts, taken after the start-up syncs, are what the removals below are
        // measured against; for example, three feeds become two once one feed is dropped.
        assertEquals(7, session().getContactDetailDao().count());
        assertEquals(3, session().getNewsFeedDao().count());
        assertEquals(2, session().getPlaceCategoryDao().count());
        assertEquals(2, session().getPlaceFloorPlanDao().count());

        // Each edit covers one kind of change: a field renamed, a child removed from its parent (a
        // contact detail, an article, a floor plan, a tag id), and a whole parent removed.
        JSONObject data = api.data();
        JSONArray contacts = data.getJSONArray("contacts");
        contacts.getJSONObject(2).put("name", "Housing Office");
        contacts.getJSONObject(0).getJSONArray("details").remove(1);
        contacts.remove(3);
        JSONArray feeds = data.getJSONArray("newsfeeds");
        feeds.getJSONObject(0).getJSONArray("articles").remove(1);
        feeds.remove(2);
        JSONArray places = data.getJSONArray("places");
        places.getJSONObject(0).put("descr", "Computer Science and the IT Help Desk.");
        places.getJSONObject(0).getJSONArray("floor_plans").remove(1);
        places.remove(2);
        JSONArray touchpoints = data.getJSONArray("touchpoints");
        touchpoints.getJSONObject(0).put("location_name", "Austin Building Entrance");
        touchpoints.getJSONObject(0).getJSONArray("tag_ids").remove(1);

        Context app = RuntimeEnvironment.getApplication();
        // Places are synced before touchpoints, because touchpoint locations are joined to stored
        // places.
        new APIPlaces(app).synchronisePlaces();
        new APIContactDetails(app).synchroniseContactDetails();
        new APITouchPoint(app).synchroniseTouchPoints();
        new APINews(app).synchroniseNews();
        waitFor(() -> {
            DaoSession s = session();
            // A dropped feed goes with its entries, and the dropped article goes.
            return s.getPlaceDao().count() == 2 && s.getContactDao().count() == 3 && s.getNewsEntryDao().count() == 2
                    && s.getTouchPointDao().count() == 2;
        });

        DaoSession s = session();
        // The renamed contact is found by its new name. The contact that lost one of its two
        // details now has one.
        assertEquals(1, s.getContactDao().queryBuilder().where(ContactDao.Properties.Name.eq("Housing Office")).count());
        assertEquals(1, s.getContactDao().queryBuilder().where(ContactDao.Properties.Name.eq("Main Reception")).unique().getDetails().size());
        assertEquals(2, s.getNewsFeedDao().count());
        assertEquals(0, s.getNewsFeedDao().queryBuilder().where(NewsFeedDao.Properties.Title.eq("Sport News")).count());
        assertEquals("Computer Science and the IT Help Desk.",
                s.getPlaceDao().queryBuilder().where(PlaceDao.Properties.Building_short_name.eq("AB")).unique().getDesc());
        // After the place edits, floor plans go from the 2 counted at the start to 1, and
        // categories go from 2 to 1.
        assertEquals(1, s.getPlaceFloorPlanDao().count());
        assertEquals(1, s.getPlaceCategoryDao().count());
        assertEquals("Austin Building Entrance", s.getTouchPointLocationDao().queryBuilder()
                .where(TouchPointLocationDao.Properties.Name.like("Austin%")).unique().getName());
    }

    @Test
    public void nullFieldsAreNotStoredAsText() throws Exception {
        launch();
        waitForStartupSyncs();
        JSONObject data = api.data();
        data.getJSONArray("contacts").getJSONObject(1).put("name", JSONObject.NULL);
        // The wait below expects the three feeds to become two, so a feed whose title is JSON null
        // is not stored at all.
        data.getJSONArray("newsfeeds").getJSONObject(2).put("title", JSONObject.NULL);
        data.getJSONArray("newsfeeds").getJSONObject(0).getJSONArray("articles").getJSONObject(0).put("url", JSONObject.NULL);

        Context app = RuntimeEnvironment.getApplication();
        new APIContactDetails(app).synchroniseContactDetails();
        new APINews(app).synchroniseNews();
        waitFor(() -> session().getContactDao().count() == 3 && session().getNewsFeedDao().count() == 2);
        // A JSON null must not be written as the string "null". The article whose URL was set to
        // null is still kept, with its URL column NULL.
        assertEquals(0, session().getContactDao().queryBuilder().where(ContactDao.Properties.Name.eq("null")).count());
        assertEquals(1, session().getNewsEntryDao().queryBuilder().where(NewsEntryDao.Properties.Url.isNull()).count());
    }
}
