/*
 * Base for per-type services that load records of one model class either from the local database
 * or from the server export endpoint. load chooses between the two from the network state and the
 * subclass's CacheControl. After a download it saves the items and records the new server
 * timestamp through CacheControlService. find reads the database first and goes online only when
 * nothing matches locally. The asynchronous variants run the same logic on a new thread, report
 * through a TaskCompleteHandler and always end with notifyComplete.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.gateways.ExportGateway;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DomainService<T> implements IDomainService, DatabaseHelper.EventHandler {

    private Context appContext;
    private Class<T> type;

    public DomainService(Class<T> type, Context applicationContext) {
        // Keeps the application context, so the cast to Quavovel below is valid and no activity
        // is held.
        appContext = applicationContext.getApplicationContext();
        this.type = type;

        // Registering with the database helper lets it invoke onDbCreate and onDbUpgrade on this
        // service; CheckInService overrides onDbUpgrade to drop its table.
        DatabaseHelper dbh = getQuavovelContext().getDbHelper();
        dbh.registerHandler(this);
    }

    protected final Context getApplicationContext() {
        return appContext;
    }

    protected final Quavovel getQuavovelContext() {
        // The cast holds only if the application object is a Quavovel.
        return (Quavovel) getApplicationContext();
    }

    protected final ApplicationData_V2 getApplicationData() {
        return getQuavovelContext().getApplicationData();
    }

    //region [ Internal implementation ]
    public final List<T> load() throws Exception {
        // Online, the local table is used only when it exists and the subclass's CacheControl says
        // the cache is current. A null CacheControl, the default, forces a download on every
        // online call. Offline, the database is the only source.
        List<T> items = null;

        if (IoUtils.isNetworkConnected(getApplicationContext())) {

            DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
            CacheControl resultCache = getCacheResultObject();

            if (dbHelper.tableExists(type, null) && resultCache != null && resultCache.isUseCache()) {
                items = loadFromDb(type);

            } else {

                items = downloadData();

                // An empty or null download leaves the stored rows and the cached timestamp as
                // they were, and is returned unsorted.
                if (items!=null && !items.isEmpty()) {

                    // Downloaded items replace the whole table first. Only then is the section's
                    // timestamp recorded, so the next check sees the cache as current.
                    saveToDb(items, true);

                    if (resultCache != null) {
                        CacheControlService cacheControlService = getQuavovelContext().getService(CacheControlService.class);
                        cacheControlService.aggiornaCache(resultCache);
                    }

                    sort(items);
                }
            }
        } else {

            items = loadFromDb(type);
        }

        return items;
    }

    protected List<T> downloadData() throws Exception {
        // Requests carry the stored auth cookie. Query parameters come from getQueryParams, which
        // returns null unless a subclass overrides it.
        String authCookie = getQuavovelContext().getPrefHelper().authCookie();

        Map<String, String> reqHeaders = new HashMap<>();
        reqHeaders.put("Cookie", authCookie);

        Map<String, Object> qParams = getQueryParams();

        return ExportGateway.export(getQuavovelContext(), type, reqHeaders, qParams);
    }

    protected void saveToDb(List<T> items, boolean bDeleteAll) throws Exception {
        DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();

        if (bDeleteAll)
            dbHelper.deleteAll(type);

        dbHelper.addAll(type, items);
    }

    protected List<T> loadFromDb(Class<T> type) throws Exception {
        DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
        List<T> items = dbHelper.getAll(type);

        sort(items);

        return items;
    }

    protected List<T> findInDb(Map<String, Object> queryParams) throws Exception {
        DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
        List<T> items = dbHelper.find(type, queryParams);
        sort(items);

        return items;
    }
    //endregion

    //region [ Public API ]
    public final void load(final TaskCompleteHandler<List<T>> h) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    List<T> items = load();
                    h.notifySuccess(items);
                } catch (Exception e) {
                    h.notifyError(e);
                } finally {
                    h.notifyComplete();
                }
            }
        };

        (new Thread(r)).start();
    }

    public List<T> find(final Map<String, Object> findParams) throws Exception {

        List<T> items = findInDb(findParams);

        // The server is asked only when the database holds no match, so a non-empty local result
        // is returned even if it is out of date.
        if (IoUtils.isNetworkConnected(getApplicationContext()) && items.isEmpty()) {
            items = findOnLine(findParams);
        }

        return items;
    }

    /**
     * Returns null, not an empty list, when nothing is found or any error occurs, so find can
     * return null. Items found are appended to the table without deleting existing rows.
     */
    protected List<T> findOnLine(final Map<String, Object> findParams) {

        try {


            String authCookie = getQuavovelContext().getPrefHelper().authCookie();

            Map<String, String> reqHeaders = new HashMap<>();
            reqHeaders.put("Cookie", authCookie);

            List<T> items = ExportGateway.export(getQuavovelContext(), type, reqHeaders, findParams);

            if (!items.isEmpty()){
                saveToDb(items, false);
                return items;
            } else
                return null;

        } catch (Exception e) {
            return null;
        }
    }

    public final void find(final Map<String, Object> findParams, final TaskCompleteHandler<List<T>> h) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    List<T> items = find(findParams);
                    h.notifySuccess(items);
                } catch (Exception e) {
                    h.notifyError(e);
                } finally {
                    h.notifyComplete();
                }
            }
        };

        (new Thread(r)).start();
    }

    public final void findById(final long id, final TaskCompleteHandler<T> h) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {

                    Map<String, Object> findParams = new HashMap<>();
                    findParams.put("Id", id);

                    List<T> items = find(findParams);

                    // A null result and an empty result both end as a success with null.
                    if (items != null && !items.isEmpty()) {
                        h.notifySuccess(items.get(0));
                    } else {
                        h.notifySuccess(null);
                    }

                } catch (Exception e) {
                    h.notifyError(e);
                } finally {
                    h.notifyComplete();
                }
            }
        };

        (new Thread(r)).start();
    }

    public final T findByIdInDb(long id) throws Exception {
        Map<String, Object> findParams = new HashMap<>();
        findParams.put("Id", id);

        List<T> items = findInDb(findParams);

        if (items != null && !items.isEmpty())
            return items.get(0);
        else
            return null;
    }

    public void loadFromDb(final TaskCompleteHandler<List<T>> h) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {

                    List<T> items = loadFromDb(type);

                    h.notifySuccess(items);

                } catch (Exception e) {
                    h.notifyError(e);
                } finally {
                    h.notifyComplete();
                }
            }
        };

        (new Thread(r)).start();
    }

    public List<T> loadFromDb() throws Exception {
        return loadFromDb(type);
    }
    //endregion

    //region [ Overridable ]
    protected CacheControl getCacheResultObject() throws  Exception { return null; };
    /**
     * Default hooks: getCacheResultObject returns null, which makes load download whenever online.
     * There are no query parameters, and sort leaves the order unchanged.
     */
    protected Map<String, Object> getQueryParams() throws Exception { return null; };
    protected void sort(List<T> items){};
    //endregion

    //region [ EventHandler ]
    @Override
    public void onDbCreate() {

    }

    @Override
    public void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    //endregion
}
