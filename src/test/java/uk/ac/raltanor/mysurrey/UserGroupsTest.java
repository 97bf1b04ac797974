/*
 * Checks the screens that show content per user group: useful links under group headers, and
 * announcements with their read state. It also checks the group filter screen that hides a group
 * from those lists. It then checks that the group sync keeps only the groups whose members include
 * the user, drops what was removed, and broadcasts a failure when the API cannot be reached. Data
 * edits are made on the API side, and each test then waits for a sync or refresh to show them.
 */
package uk.ac.raltanor.mysurrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.raltanor.mysurrey.AppTestSupport.*;

import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import uk.ac.raltanor.mysurrey.APIHander.APIUserGroups;
import uk.ac.raltanor.mysurrey.Announcements.AnnouncementEntryActivity;
import uk.ac.raltanor.mysurrey.Announcements.AnnouncementsActivity;
import uk.ac.raltanor.mysurrey.Database.Announcement;
import uk.ac.raltanor.mysurrey.Database.AnnouncementDao;
import uk.ac.raltanor.mysurrey.Database.UsefulLinkDao;
import uk.ac.raltanor.mysurrey.UsefulLinks.UsefulLinksActivity;
import uk.ac.raltanor.mysurrey.UserGroups.UserGroupsFilterActivity;

@RunWith(RobolectricTestRunner.class)
public class UserGroupsTest extends AppTestSupport {
    /** Hides the "Computer Science" group through the screen's group filter. */
    private static void hideComputerScience(android.app.Activity screen) throws Exception {
        screen.findViewById(R.id.btnFilter).performClick();
        UserGroupsFilterActivity filter = next(screen, UserGroupsFilterActivity.class);
        ListView groups = (ListView) filter.findViewById(R.id.listView);
        // Expects two groups with Computer Science second. Tapping its row toggles it, and the
        // filter's button closes the filter with a result.
        assertEquals(2, groups.getAdapter().getCount());
        assertEquals("Computer Science", text(row(groups, 1), R.id.txtTitle));
        tap(groups, 1);
        filter.findViewById(R.id.btnFilter).performClick();
        // The filter's result code is handed back as the system would on finish. The calling
        // screen reloads its list from that result.
        shadowOf(screen).receiveResult(new Intent(screen, UserGroupsFilterActivity.class), shadowOf(filter).getResultCode(), null);
    }

    @Test
    public void usefulLinksOfShownGroupsUnderGroupHeaders() throws Exception {
        UsefulLinksActivity links = openLoggedIn(R.id.btnUsefulLinks, UsefulLinksActivity.class);
        ListView list = stickyList(links, R.id.listView);
        // There are three links: headers at rows 0 and 2 mean two links sit under All Students and
        // one under Computer Science.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Timetable", text(row(list, 0), R.id.lblTitle));
        assertEquals("All Students", stickyHeader(links, R.id.listView, 0));
        assertEquals("Computer Science", stickyHeader(links, R.id.listView, 2));

        tap(list, 2);
        assertEquals("https://cs.university.example/handbook", shadowOf(links).getNextStartedActivity().getDataString());

        hideComputerScience(links);
        // Hiding Computer Science leaves only the two All Students links.
        assertEquals(2, stickyList(links, R.id.listView).getAdapter().getCount());

        // A link is added to the first group. With Computer Science still hidden, the list should
        // reach 2 + 1 = 3 rows, so the row counts seen during the held refresh are collected and
        // the test waits for a 3 among them.
        api.data().getJSONArray("usergroups").getJSONObject(0).getJSONArray("usefullinks").put(new JSONObject()
                .put("id", 25).put("title", "Careers").put("descr", "Jobs and placements").put("url", "https://careers.university.example/"));
        List<Integer> shown = refreshHoldingSyncs(links, "get_usergroups_for_user", APIUserGroups.NOTIFICATION_USERGROUPS_SYNCED,
                () -> stickyList(links, R.id.listView).getAdapter().getCount());
        waitFor(() -> shown.contains(3));
    }

    @Test
    public void announcementsNewestFirstOpenMarkedReadAndBackMarksAll() throws Exception {
        AnnouncementsActivity announcements = openLoggedIn(R.id.btnAnnouncements, AnnouncementsActivity.class);
        ListView list = (ListView) announcements.findViewById(R.id.listView);
        // The three announcements are listed newest first.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Lab closed on Friday", text(row(list, 0), R.id.lblHeadline));
        assertEquals("Library opening hours extended", text(row(list, 2), R.id.lblHeadline));

        // Opening the middle announcement marks only that one as read in the database; the newest
        // stays unread.
        tap(list, 1);
        AnnouncementEntryActivity entry = next(announcements, AnnouncementEntryActivity.class);
        assertEquals("Winter graduation", text(entry, R.id.txtHeading));
        assertEquals("All Students", text(entry, R.id.txtUsergroupName));
        AnnouncementDao dao = session().getAnnouncementDao();
        assertTrue(dao.queryBuilder().where(AnnouncementDao.Properties.Title.eq("Winter graduation")).unique().getRead());
        assertFalse(dao.queryBuilder().where(AnnouncementDao.Properties.Title.eq("Lab closed on Friday")).unique().getRead());

        hideComputerScience(announcements);
        // Hiding Computer Science leaves the two All Students announcements.
        assertEquals(2, ((ListView) announcements.findViewById(R.id.listView)).getAdapter().getCount());

        api.data().getJSONArray("usergroups").getJSONObject(1).getJSONArray("announcements").getJSONObject(0)
                .put("title", "Lab open again");
        refresh(announcements);
        waitFor(() -> session().getAnnouncementDao().queryBuilder().where(AnnouncementDao.Properties.Title.eq("Lab open again")).count() == 1);

        // Going back marks every shown announcement as read. Those in the hidden group stay
        // unread, so read is true exactly when the group is not Computer Science.
        announcements.onBackPressed();
        for (Announcement announcement : session().getAnnouncementDao().loadAll()) {
            assertEquals(!announcement.getUserGroup().getName().equals("Computer Science"), announcement.getRead());
        }
    }

    @Test
    public void groupSyncKeepsOnlyTheUsersGroupsAndDropsWhatWentAway() throws Exception {
        loggedIn();
        assertEquals(3, session().getAnnouncementDao().count());
        assertEquals(3, session().getUsefulLinkDao().count());

        // Emptying the second group's members takes the user out of it, so the sync drops that
        // group together with its announcements and links. Removing one of the first group's two
        // announcements leaves one.
        api.data().getJSONArray("usergroups").getJSONObject(1).put("members", new org.json.JSONArray());
        api.data().getJSONArray("usergroups").getJSONObject(0).getJSONArray("announcements").remove(0);
        new CLSettings(org.robolectric.RuntimeEnvironment.getApplication()).currentUser().syncUserGroups();
        waitFor(() -> session().getUserGroupDao().count() == 1);
        uk.ac.raltanor.mysurrey.Database.UserGroup students = session().getUserGroupDao().loadAll().get(0);
        assertEquals("All Students", students.getName());
        assertEquals(1, session().getAnnouncementDao().queryBuilder()
                .where(AnnouncementDao.Properties.Usergroup_id.eq(students.getId())).count());
        assertEquals(2, session().getUsefulLinkDao().queryBuilder()
                .where(UsefulLinkDao.Properties.Usergroup_id.eq(students.getId())).count());

        // A group whose name is JSON null is not stored, so the group count falls to 0.
        api.data().getJSONArray("usergroups").getJSONObject(0).put("name", JSONObject.NULL);
        new CLSettings(org.robolectric.RuntimeEnvironment.getApplication()).currentUser().syncUserGroups();
        waitFor(() -> session().getUserGroupDao().count() == 0);
    }

    @Test
    public void groupFilterWithNobodySignedInListsNoGroups() throws Exception {
        // The filter is built directly with nobody signed in, so it has no user's groups to list.
        UserGroupsFilterActivity filter = org.robolectric.Robolectric.buildActivity(UserGroupsFilterActivity.class,
                new Intent().putExtra("filter_type", UserGroupsFilterActivity.UserGroupFilterType.USERGROUP_FILTER_USEFULLINKS)).setup().get();
        assertEquals(0, ((ListView) filter.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void groupSyncThatCannotReachTheApiIsBroadcastAsFailed() throws Exception {
        loggedIn();
        List<Boolean> failed = onBroadcast(APIUserGroups.NOTIFICATION_USERGROUPS_FAILED, () -> true);
        // Port 0 picks a free port, and the socket is closed when the try ends, so nothing is
        // listening there. Pointing mysurrey.api.url at that port makes the sync's request fail.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            System.setProperty("mysurrey.api.url", "http://127.0.0.1:" + socket.getLocalPort() + "/api");
        }
        new CLSettings(org.robolectric.RuntimeEnvironment.getApplication()).currentUser().syncUserGroups();
        // The failure broadcast comes from the background, hence the wait.
        waitFor(() -> !failed.isEmpty());
    }
}
