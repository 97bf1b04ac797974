/*
 * Gives one session its own set of the fifteen DAOs, built from the master's shared config map.
 * For each DAO class, the constructor clones the config, sets up an identity scope of the
 * requested type, creates the DAO with that config and this session, and finally registers the DAO
 * under its entity class. Generic session calls use that registration to route an entity to its
 * DAO. clear empties the fifteen identity caches, and the getters return the same DAO instances
 * for the whole life of the session.
 */
package uk.ac.raltanor.mysurrey.Database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session clones of the master's configs; each holds this session's identity scope, which
     * clear() empties.
     */
    private final DaoConfig contactDaoConfig;
    private final DaoConfig contactDetailDaoConfig;
    private final DaoConfig userGroupDaoConfig;
    private final DaoConfig usefulLinkDaoConfig;
    private final DaoConfig announcementDaoConfig;
    private final DaoConfig newsFeedDaoConfig;
    private final DaoConfig newsEntryDaoConfig;
    private final DaoConfig staffDirectoryDaoConfig;
    private final DaoConfig placeCategoryDaoConfig;
    private final DaoConfig placeDaoConfig;
    private final DaoConfig touchPointLocationDaoConfig;
    private final DaoConfig touchPointDaoConfig;
    private final DaoConfig placeFloorPlanDaoConfig;
    private final DaoConfig placeServiceDaoConfig;
    private final DaoConfig placeOpeningHoursDaoConfig;

    /**
     * Created once in the constructor and returned unchanged by the getters, all sharing this
     * session's database.
     */
    private final ContactDao contactDao;
    private final ContactDetailDao contactDetailDao;
    private final UserGroupDao userGroupDao;
    private final UsefulLinkDao usefulLinkDao;
    private final AnnouncementDao announcementDao;
    private final NewsFeedDao newsFeedDao;
    private final NewsEntryDao newsEntryDao;
    private final StaffDirectoryDao staffDirectoryDao;
    private final PlaceCategoryDao placeCategoryDao;
    private final PlaceDao placeDao;
    private final TouchPointLocationDao touchPointLocationDao;
    private final TouchPointDao touchPointDao;
    private final PlaceFloorPlanDao placeFloorPlanDao;
    private final PlaceServiceDao placeServiceDao;
    private final PlaceOpeningHoursDao placeOpeningHoursDao;

    /**
     * daoConfigMap must contain an entry for every DAO class used below, as DaoMaster's
     * constructor provides; a missing entry makes get return null and the clone call throw
     * NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own config, so its identity cache is not shared with
        // other sessions built from the same map; initIdentityScope must run before the DAO is
        // constructed, since the DAO takes its scope from the config.
        contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
        contactDaoConfig.initIdentityScope(type);

        contactDetailDaoConfig = daoConfigMap.get(ContactDetailDao.class).clone();
        contactDetailDaoConfig.initIdentityScope(type);

        userGroupDaoConfig = daoConfigMap.get(UserGroupDao.class).clone();
        userGroupDaoConfig.initIdentityScope(type);

        usefulLinkDaoConfig = daoConfigMap.get(UsefulLinkDao.class).clone();
        usefulLinkDaoConfig.initIdentityScope(type);

        announcementDaoConfig = daoConfigMap.get(AnnouncementDao.class).clone();
        announcementDaoConfig.initIdentityScope(type);

        newsFeedDaoConfig = daoConfigMap.get(NewsFeedDao.class).clone();
        newsFeedDaoConfig.initIdentityScope(type);

        newsEntryDaoConfig = daoConfigMap.get(NewsEntryDao.class).clone();
        newsEntryDaoConfig.initIdentityScope(type);

        staffDirectoryDaoConfig = daoConfigMap.get(StaffDirectoryDao.class).clone();
        staffDirectoryDaoConfig.initIdentityScope(type);

        placeCategoryDaoConfig = daoConfigMap.get(PlaceCategoryDao.class).clone();
        placeCategoryDaoConfig.initIdentityScope(type);

        placeDaoConfig = daoConfigMap.get(PlaceDao.class).clone();
        placeDaoConfig.initIdentityScope(type);

        touchPointLocationDaoConfig = daoConfigMap.get(TouchPointLocationDao.class).clone();
        touchPointLocationDaoConfig.initIdentityScope(type);

        touchPointDaoConfig = daoConfigMap.get(TouchPointDao.class).clone();
        touchPointDaoConfig.initIdentityScope(type);

        placeFloorPlanDaoConfig = daoConfigMap.get(PlaceFloorPlanDao.class).clone();
        placeFloorPlanDaoConfig.initIdentityScope(type);

        placeServiceDaoConfig = daoConfigMap.get(PlaceServiceDao.class).clone();
        placeServiceDaoConfig.initIdentityScope(type);

        placeOpeningHoursDaoConfig = daoConfigMap.get(PlaceOpeningHoursDao.class).clone();
        placeOpeningHoursDaoConfig.initIdentityScope(type);

        // Built only after every config is ready; passing this lets each DAO refer back to the
        // session that owns it.
        contactDao = new ContactDao(contactDaoConfig, this);
        contactDetailDao = new ContactDetailDao(contactDetailDaoConfig, this);
        userGroupDao = new UserGroupDao(userGroupDaoConfig, this);
        usefulLinkDao = new UsefulLinkDao(usefulLinkDaoConfig, this);
        announcementDao = new AnnouncementDao(announcementDaoConfig, this);
        newsFeedDao = new NewsFeedDao(newsFeedDaoConfig, this);
        newsEntryDao = new NewsEntryDao(newsEntryDaoConfig, this);
        staffDirectoryDao = new StaffDirectoryDao(staffDirectoryDaoConfig, this);
        placeCategoryDao = new PlaceCategoryDao(placeCategoryDaoConfig, this);
        placeDao = new PlaceDao(placeDaoConfig, this);
        touchPointLocationDao = new TouchPointLocationDao(touchPointLocationDaoConfig, this);
        touchPointDao = new TouchPointDao(touchPointDaoConfig, this);
        placeFloorPlanDao = new PlaceFloorPlanDao(placeFloorPlanDaoConfig, this);
        placeServiceDao = new PlaceServiceDao(placeServiceDaoConfig, this);
        placeOpeningHoursDao = new PlaceOpeningHoursDao(placeOpeningHoursDaoConfig, this);

        // Maps each entity class to its DAO so AbstractDaoSession's generic insert, load, update
        // and delete can choose the DAO from the entity's class; an entity class left out here
        // makes those calls fail.
        registerDao(Contact.class, contactDao);
        registerDao(ContactDetail.class, contactDetailDao);
        registerDao(UserGroup.class, userGroupDao);
        registerDao(UsefulLink.class, usefulLinkDao);
        registerDao(Announcement.class, announcementDao);
        registerDao(NewsFeed.class, newsFeedDao);
        registerDao(NewsEntry.class, newsEntryDao);
        registerDao(StaffDirectory.class, staffDirectoryDao);
        registerDao(PlaceCategory.class, placeCategoryDao);
        registerDao(Place.class, placeDao);
        registerDao(TouchPointLocation.class, touchPointLocationDao);
        registerDao(TouchPoint.class, touchPointDao);
        registerDao(PlaceFloorPlan.class, placeFloorPlanDao);
        registerDao(PlaceService.class, placeServiceDao);
        registerDao(PlaceOpeningHours.class, placeOpeningHoursDao);
    }
    
    /**
     * Empties each table's identity cache, so the next load re-reads rows from the database;
     * entities loaded before the call remain ordinary objects but are no longer the ones later
     * loads return.
     */
    public void clear() {
        contactDaoConfig.getIdentityScope().clear();
        contactDetailDaoConfig.getIdentityScope().clear();
        userGroupDaoConfig.getIdentityScope().clear();
        usefulLinkDaoConfig.getIdentityScope().clear();
        announcementDaoConfig.getIdentityScope().clear();
        newsFeedDaoConfig.getIdentityScope().clear();
        newsEntryDaoConfig.getIdentityScope().clear();
        staffDirectoryDaoConfig.getIdentityScope().clear();
        placeCategoryDaoConfig.getIdentityScope().clear();
        placeDaoConfig.getIdentityScope().clear();
        touchPointLocationDaoConfig.getIdentityScope().clear();
        touchPointDaoConfig.getIdentityScope().clear();
        placeFloorPlanDaoConfig.getIdentityScope().clear();
        placeServiceDaoConfig.getIdentityScope().clear();
        placeOpeningHoursDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the instance built in the constructor, so repeated calls share one DAO and one
     * identity cache.
     */
    public ContactDao getContactDao() {
        return contactDao;
    }

    public ContactDetailDao getContactDetailDao() {
        return contactDetailDao;
    }

    public UserGroupDao getUserGroupDao() {
        return userGroupDao;
    }

    public UsefulLinkDao getUsefulLinkDao() {
        return usefulLinkDao;
    }

    public AnnouncementDao getAnnouncementDao() {
        return announcementDao;
    }

    public NewsFeedDao getNewsFeedDao() {
        return newsFeedDao;
    }

    public NewsEntryDao getNewsEntryDao() {
        return newsEntryDao;
    }

    public StaffDirectoryDao getStaffDirectoryDao() {
        return staffDirectoryDao;
    }

    public PlaceCategoryDao getPlaceCategoryDao() {
        return placeCategoryDao;
    }

    public PlaceDao getPlaceDao() {
        return placeDao;
    }

    public TouchPointLocationDao getTouchPointLocationDao() {
        return touchPointLocationDao;
    }

    public TouchPointDao getTouchPointDao() {
        return touchPointDao;
    }

    public PlaceFloorPlanDao getPlaceFloorPlanDao() {
        return placeFloorPlanDao;
    }

    public PlaceServiceDao getPlaceServiceDao() {
        return placeServiceDao;
    }

    /**
     * Like every getter here, this one never returns null once construction has completed, because
     * the constructor throws rather than leave a field unset.
     */
    public PlaceOpeningHoursDao getPlaceOpeningHoursDao() {
        return placeOpeningHoursDao;
    }

}
