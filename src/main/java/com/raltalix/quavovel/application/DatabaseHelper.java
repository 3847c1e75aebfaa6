package com.raltalix.quavovel.application;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;
import com.raltalix.quavovel.domain.models.CarriedOutCheckIn;
import com.raltalix.quavovel.domain.models.EvtGallery;
import com.raltalix.quavovel.domain.models.EvtGalleryItem;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.EvtUserMinimal;
import com.raltalix.quavovel.domain.models.EvtUserParticipant;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;
import com.raltalix.quavovel.domain.models.MyAgendaView;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;
import com.raltalix.quavovel.domain.models.PendingCheckIn;
import com.raltalix.quavovel.domain.models.RepositoryUtente;
import com.raltalix.quavovel.domain.models.ScambioBiglietti;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The app's local SQLite database, through ORMLite. A model table is created on first use.
 * Lookups take a map of field (or column) name to value, and the values are passed to SQL as
 * parameters.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Told when the database is created or upgraded (domain services register themselves).
     */
    public interface EventHandler {
        void onDbCreate();

        void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private static final String DATABASE_NAME = "quavovel.db";
    // version 4: the check-in movements table was rebuilt (see CheckInService.onDbUpgrade)
    private static final int DATABASE_VERSION = 4;

    /**
     * Every model class annotated with @DatabaseTable.
     */
    private static final Class<?>[] MODELS = {
            CarriedOutCheckIn.class,
            EvtGallery.class,
            EvtGalleryItem.class,
            EvtUserExtra.class,
            EvtUserMinimal.class,
            EvtUserParticipant.class,
            EvtUserProfileField.class,
            MyAgendaView.class,
            ParametriEvtUser.class,
            PendingCheckIn.class,
            RepositoryUtente.class,
            ScambioBiglietti.class,
    };

    private final List<EventHandler> handlers = new ArrayList<EventHandler>();
    /**
     * Classes whose table was already ensured since the last open, upgrade or drop; guarded by its
     * own lock.
     */
    private final Set<Class<?>> tablesReady = new HashSet<Class<?>>();

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void registerHandler(EventHandler handler) {
        synchronized (handlers) {
            // Registering the same handler twice has no effect, so it is not told twice.
            if (!handlers.contains(handler))
                handlers.add(handler);
        }
    }

    private List<EventHandler> handlers() {
        synchronized (handlers) {
            // Callbacks iterate over a copy taken under the lock, so a handler may register others
            // while being called.
            return new ArrayList<EventHandler>(handlers);
        }
    }

    /**
     * The tables are made on first use (see dao): DomainService.load reads a table that exists as
     * data already downloaded, so a new database must not hold empty ones.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        for (EventHandler h : handlers())
            h.onDbCreate();
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        synchronized (tablesReady) {
            // Forget the ensured tables, since handlers may drop them; dao recreates them when
            // they are next used.
            tablesReady.clear();
        }
        for (EventHandler h : handlers())
            h.onDbUpgrade(database, oldVersion, newVersion);
    }

    //region [ Tables ]
    private String tableName(Class<?> type) {
        return DatabaseTableConfig.extractTableName(getConnectionSource().getDatabaseType(), type);
    }

    /**
     * Whether the table of the class exists; db is the database being opened, or null.
     */
    public boolean tableExists(Class<?> type, SQLiteDatabase db) {
        SQLiteDatabase database = db != null ? db : getReadableDatabase();
        // The table name is passed as a query parameter.
        Cursor c = database.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{tableName(type)});
        try {
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            c.close();
        }
    }

    public void dropTable(Class<?> type) throws SQLException {
        synchronized (tablesReady) {
            // Dropping and forgetting under one lock keeps dao from marking the table ready in
            // between.
            TableUtils.dropTable(getConnectionSource(), type, true);
            tablesReady.remove(type);
        }
    }

    /**
     * Drops every model table (at logout); each comes back empty when next used.
     */
    public void dropAllTables() {
        synchronized (tablesReady) {
            // Besides MODELS, every other class whose table was made through dao is dropped too.
            List<Class<?>> types = new ArrayList<Class<?>>();
            for (Class<?> model : MODELS)
                types.add(model);
            for (Class<?> type : tablesReady)
                if (!types.contains(type))
                    types.add(type);

            for (Class<?> type : types) {
                try {
                    // A failed drop is logged and the others still go ahead.
                    TableUtils.dropTable(getConnectionSource(), type, true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            tablesReady.clear();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Dao<T, Object> dao(Class<T> type) throws SQLException {
        synchronized (tablesReady) {
            if (!tablesReady.contains(type)) {
                // The table is checked at most once per class until the next open, upgrade or
                // drop.
                TableUtils.createTableIfNotExists(getConnectionSource(), type);
                tablesReady.add(type);
            }
        }
        return (Dao<T, Object>) getDao(type);
    }

    /**
     * Turns field names (as the models and the server name them, e.g. "IdEvtUser") into the
     * column names of the table; a key that is already a column name is kept.
     */
    private <T> Map<String, Object> toColumns(Dao<T, Object> dao, Map<String, Object> params) {
        Map<String, Object> columns = new LinkedHashMap<String, Object>();
        if (params == null)
            return columns;

        // The cast requires ORMLite to hand back a BaseDaoImpl, as its getDao does by default.
        FieldType[] fields = ((BaseDaoImpl<T, Object>) dao).getTableInfo().getFieldTypes();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String column = entry.getKey();
            for (FieldType field : fields) {
                // Names match case-insensitively, so "idevtuser" maps to the column of field
                // IdEvtUser; an unknown key is passed on unchanged.
                if (field.getFieldName().equalsIgnoreCase(entry.getKey()) || field.getColumnName().equalsIgnoreCase(entry.getKey())) {
                    column = field.getColumnName();
                    break;
                }
            }
            // Two keys mapping to the same column leave only the later value.
            columns.put(column, entry.getValue());
        }
        return columns;
    }
    //endregion

    //region [ Reads ]
    public <T> List<T> getAll(Class<T> type) throws SQLException {
        return dao(type).queryForAll();
    }

    public <T> long getCount(Class<T> type) {
        try {
            return dao(type).countOf();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rows whose fields equal all the given values.
     */
    public <T> List<T> find(Class<T> type, Map<String, Object> params) throws SQLException {
        Dao<T, Object> dao = dao(type);
        Map<String, Object> columns = toColumns(dao, params);
        // Null or empty params give every row, not none.
        if (columns.isEmpty())
            return dao.queryForAll();
        return dao.queryForFieldValuesArgs(columns);
    }

    /**
     * The first row found, or null.
     */
    public <T> T findFirst(Class<T> type, Map<String, Object> params) throws SQLException {
        List<T> items = find(type, params);
        // First in the order the query returns rows; no sort is applied.
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * The first column of the first row of a query, or null when there is no row (or no table).
     */
    public Object executeScalar(String sql, String... args) {
        try {
            Cursor c = getReadableDatabase().rawQuery(sql, args);
            try {
                // The value is read as text whatever its column type.
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        } catch (android.database.SQLException e) {
            return null;
        }
    }
    //endregion

    //region [ Writes ]
    @SuppressWarnings("unchecked")
    private <T> Dao<T, Object> daoOf(T item) throws SQLException {
        // Uses the runtime class, so a subclass instance goes to that subclass's table.
        return dao((Class<T>) item.getClass());
    }

    /**
     * Inserts the row; a row with the same id is replaced.
     */
    public <T> void add(T item) throws SQLException {
        Dao<T, Object> dao = daoOf(item);
        // Without an id field there is nothing to match on, so the row is always inserted.
        if (((BaseDaoImpl<T, Object>) dao).getTableInfo().getIdField() == null)
            dao.create(item);
        else
            dao.createOrUpdate(item);
    }

    public <T> void addAll(Class<T> type, final Collection<T> items) throws Exception {
        final Dao<T, Object> dao = dao(type);
        final boolean hasId = ((BaseDaoImpl<T, Object>) dao).getTableInfo().getIdField() != null;
        // All the writes go through callBatchTasks as one batch.
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (T item : items) {
                    if (hasId)
                        dao.createOrUpdate(item);
                    else
                        dao.create(item);
                }
                return null;
            }
        });
    }

    public <T> void update(T item) throws SQLException {
        daoOf(item).update(item);
    }

    public <T> void delete(T item) throws SQLException {
        daoOf(item).delete(item);
    }

    public <T> void deleteAllItems(Class<T> type, Collection<T> items) throws SQLException {
        // Null or empty collections are skipped before reaching the DAO.
        if (items != null && !items.isEmpty())
            dao(type).delete(items);
    }

    /**
     * Empties the table.
     */
    public <T> void deleteAll(Class<T> type) throws SQLException {
        // Makes sure the table exists before clearing it.
        dao(type);
        TableUtils.clearTable(getConnectionSource(), type);
    }
    //endregion

    @Override
    public void close() {
        super.close();
        synchronized (tablesReady) {
            // After reopening, every table is checked again on first use.
            tablesReady.clear();
        }
        // the cached DAOs belong to the closed connection
        DaoManager.clearCache();
    }
}
