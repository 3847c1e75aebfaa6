package com.raltalix.quavovel.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.google.gson.Gson;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.domain.models.Beacon;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.FsEntry;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.MatchTableAppointment;
import com.raltalix.quavovel.domain.models.MyAgendaView;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.fabi.dto.News;
import com.raltalix.quavovel.fabi.dto.News2;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The event's data held in memory while the app runs, and the server addresses. The logged user
 * (name, password, id, groups, dates, full record) and the beacon check-ins are also kept in the
 * app's preference file, encrypted like Preferences, so they survive a restart.
 */
public class ApplicationData_V2 {

    /**
     * The app's SharedPreferences file, shared with Preferences and the push extender service.
     */
    public static final String PREFERENCE_NAME = "__DEA_USER_PREFERENCES__";

    /**
     * Export server root, ending in "/": Export.ashx, the .ashx handlers and the Retrofit service.
     */
    public static String BASE_URL;
    /**
     * CMS root without the final "/": callers append "/public/...", "/" + picture path, ...
     */
    public static String QUAVOVEL_API_URL;
    /**
     * Web API root, ending in "/", used as the Retrofit base of WebApiGateway.
     */
    public static String WEB_API_URL;
    /**
     * Public files folder of the CMS, ending in "/"; relative document paths go after it.
     */
    public static String PUBLIC_PAHT_URL;

    static {
        // The static addresses are set when the class loads, so they are usable before any
        // instance exists.
        initServerUrls();
    }

    /**
     * Derives every address from the single setting "quavovel.server" (default
     * http://localhost:8080/). With the root R: BASE_URL = R, QUAVOVEL_API_URL = R without the
     * final "/", WEB_API_URL = R + "webapi/", PUBLIC_PAHT_URL = R + "public/".
     */
    public static void initServerUrls() {
        // The setting is read again on every call, so a value set after class loading takes effect
        // at the next construction.
        String root = System.getProperty("quavovel.server", "http://localhost:8080/").trim();
        if (!root.endsWith("/"))
            root += "/";

        BASE_URL = root;
        QUAVOVEL_API_URL = root.substring(0, root.length() - 1);
        WEB_API_URL = root + "webapi/";
        PUBLIC_PAHT_URL = QUAVOVEL_API_URL + "/public/";
    }

    /**
     * Whether the address is on the app's own server (every address above shares its host), the
     * only one that is sent the user's auth cookie.
     */
    public static boolean isServerUrl(String url) {
        // A relative or malformed address has no host, so it is never treated as the server's.
        String host = Uri.parse(url).getHost();
        // Hosts are compared case-insensitively and ports are ignored, so another port on the same
        // host also counts.
        return host != null && host.equalsIgnoreCase(Uri.parse(BASE_URL).getHost());
    }

    // A missing expiry date means "never": callers compare the dates without a null check.
    private static final Date NEVER = new GregorianCalendar(9999, 11, 31).getTime();

    /**
     * These keys name stored values in the preference file; renaming one loses what earlier runs
     * saved under it.
     */
    private static final String KEY_USER = "__USER__";
    private static final String KEY_PASSWORD = "__PASSWORD__";
    private static final String KEY_ID_USER = "__ID_USER__";
    private static final String KEY_GROUPS = "__GROUPS__";
    private static final String KEY_USER_SCAD_PWD = "__USER_SCAD_PWD__";
    private static final String KEY_USER_CESS = "__USER_CESS__";
    private static final String KEY_USER_FULL = "__USER_FULL__";
    /**
     * Stored as the session ids joined by commas, e.g. "12,7".
     */
    private static final String KEY_BEACON_LOGIN = "__BEACON_LOGIN__";

    private final Context context;

    public String FILES_DIR;
    public String LINGUA;
    public String APP_FULL_VERSION;
    public boolean LOGGED;
    public final boolean DEBUG;
    public String YT_DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";

    public List<News> NEWS;
    public List<News2> ULTIMISSIME;
    public List<News2> TUTTO_FABI;
    public List<News2> MYGENERATION;
    public List<News2> PLUS_MAGAZINE;

    private long idEvento;
    private long idCliente;
    private boolean beacon;

    private String user;
    private String password;
    private long idUser;
    private String groups;
    private Date userScadPwd;
    private Date userCess;
    private EvtUser userFull;
    /**
     * An ordered set ignores duplicate check-ins and keeps the saved string in check-in order.
     */
    private final Set<Long> beaconLogged = new LinkedHashSet<Long>();

    private Evento evento;
    private Map<CacheControl.Sezione, Date> cacheControl;
    private List<Map<String, Object>> oggetti;
    private List<Funzione> funzioni;
    private List<TipoOggetto> gruppi;
    private List<FsEntry> repository;
    private List<Appuntamento> agende;
    private List<SessioneCheckin> sessioniCheckin;
    private List<Beacon> beacons;
    private List<MyAgendaView> myAgendaView;
    private List<MatchTableAppointment> appointmentsTable;

    public ApplicationData_V2(Context context) {
        // The application context is kept so that an Activity passed in is not held; the given
        // context is used when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        initServerUrls();

        // The debug flag is taken from the installed package's debuggable flag, not from a build
        // constant.
        DEBUG = (this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        user = load(KEY_USER);
        password = load(KEY_PASSWORD);
        // An id missing or unreadable in storage becomes 0, which means no user is logged in.
        idUser = parseLong(load(KEY_ID_USER));
        groups = load(KEY_GROUPS);
        userScadPwd = parseDate(load(KEY_USER_SCAD_PWD));
        userCess = parseDate(load(KEY_USER_CESS));
        String full = load(KEY_USER_FULL);
        if (full != null && !full.isEmpty()) {
            // A stored record that no longer parses is dropped, so construction never fails on it.
            try {
                userFull = new Gson().fromJson(full, EvtUser.class);
            } catch (Exception e) {
                userFull = null;
            }
        }
        String logged = load(KEY_BEACON_LOGIN);
        // Empty or non-numeric items parse to 0 and are skipped, so an empty string restores no
        // check-ins.
        if (logged != null)
            for (String id : logged.split(","))
                if (parseLong(id) != 0)
                    beaconLogged.add(parseLong(id));
    }

    //region [ Persisted values ]
    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    // null when the key was never written or was cleared
    private String load(String key) {
        // The contains check makes a cleared or never-written key read back as null.
        if (!prefs().contains(key))
            return null;
        return Utility.loadUserPreference(context, key);
    }

    private void save(String key, String value) {
        // Saving null removes the key, so that load returns null for it again.
        if (value == null)
            prefs().edit().remove(key).apply();
        else
            Utility.saveUserPreference(context, key, value);
    }

    private static long parseLong(String value) {
        try {
            // Surrounding spaces are ignored; null or non-numeric text gives 0 and never throws.
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Date parseDate(String millis) {
        // Dates are stored as epoch milliseconds in decimal text; null or empty text means no
        // date.
        return millis == null || millis.isEmpty() ? null : new Date(parseLong(millis));
    }
    //endregion

    //region [ Event, customer, device ]
    public long ID_EVENTO() {
        return idEvento;
    }

    /**
     * This changes the id only in memory; the three-argument form also stores it.
     */
    public void ID_EVENTO(long id) {
        idEvento = id;
    }

    /**
     * Also stores the id as the chosen event, so the next start restores it.
     */
    public void ID_EVENTO(Context ctx, long id) {
        idEvento = id;
        Preferences.instance(ctx).eventId(id);
    }

    public long ID_CLIENTE() {
        return idCliente;
    }

    public void ID_CLIENTE(long id) {
        idCliente = id;
    }

    public String DEVICE_ID() {
        // The id is asked of Utility on every call, not cached here.
        return Utility.getDeviceId(context);
    }

    public Evento evento() {
        return evento;
    }

    public void setEvento(Evento evento) {
        this.evento = evento;
    }

    public Map<CacheControl.Sezione, Date> getCacheControl() {
        return cacheControl;
    }

    public void setCacheControl(Map<CacheControl.Sezione, Date> cacheControl) {
        this.cacheControl = cacheControl;
    }
    //endregion

    //region [ Logged user ]
    public String USER() {
        return user;
    }

    public void USER(String value) {
        user = value;
        save(KEY_USER, value);
    }

    public String PASSWORD() {
        return password;
    }

    /**
     * Also the password of the stored logged user, which downloadAll logs in again with (a changed
     * password must not log the user out at the next sync).
     */
    public void PASSWORD(String value) {
        password = value;
        save(KEY_PASSWORD, value);
        // The stored record is rewritten only when the password really changed; a null password
        // leaves it untouched.
        if (userFull != null && value != null && !value.equals(userFull.getPass())) {
            userFull.setPass(value);
            USER_FULL(userFull);
        }
    }

    /**
     * 0 when no user is logged in.
     */
    public long ID_USER() {
        return idUser;
    }

    public void ID_USER(Long value) {
        // Null clears both the memory value (to 0) and the stored key.
        idUser = value == null ? 0 : value;
        save(KEY_ID_USER, value == null ? null : String.valueOf(value));
    }

    /**
     * The user's groups, comma separated; null until a login (or a skip) set them.
     */
    public String GROUPS() {
        return groups;
    }

    /**
     * With save false the groups last only until the app is closed.
     */
    public void GROUPS(String value, boolean save) {
        groups = value;
        // With save false any previously stored value stays in the file and comes back at the next
        // start.
        if (save)
            save(KEY_GROUPS, value);
    }

    /**
     * Password expiry; a far future date when there is none.
     */
    public Date USER_SCAD_PWD() {
        // Callers get NEVER instead of null; only memory is null, and the stored key is removed.
        return userScadPwd == null ? NEVER : userScadPwd;
    }

    public void USER_SCAD_PWD(Date value) {
        userScadPwd = value;
        // Stored as epoch milliseconds; null removes the key.
        save(KEY_USER_SCAD_PWD, value == null ? null : String.valueOf(value.getTime()));
    }

    /**
     * Account end date; a far future date when there is none.
     */
    public Date USER_CESS() {
        return userCess == null ? NEVER : userCess;
    }

    public void USER_CESS(Date value) {
        userCess = value;
        save(KEY_USER_CESS, value == null ? null : String.valueOf(value.getTime()));
    }

    public EvtUser USER_FULL() {
        return userFull;
    }

    public void USER_FULL(EvtUser value) {
        userFull = value;
        String json = null;
        if (value != null) {
            try {
                // If serialization fails, the stored record is removed while memory keeps the
                // value, so the next start sees no full user.
                json = new Gson().toJson(value);
            } catch (Exception e) {
                json = null;
            }
        }
        save(KEY_USER_FULL, json);
    }
    //endregion

    //region [ Beacons ]
    /**
     * Marks that the event has sessions with beacon check-in.
     */
    public void BEACON(boolean value) {
        // Kept in memory only, unlike the check-in set below.
        beacon = value;
    }

    public boolean BEACON() {
        return beacon;
    }

    public void BEACONLOGIN(long idSessione) {
        // The set is saved after every check-in, even when the id was already there.
        beaconLogged.add(idSessione);
        saveBeaconLogged();
    }

    public void BEACONLOGOUT() {
        // Clears the stored list as well, so the check-ins do not come back at the next start.
        beaconLogged.clear();
        saveBeaconLogged();
    }

    public boolean isBeaconLogged(long idSessione) {
        return beaconLogged.contains(idSessione);
    }

    private void saveBeaconLogged() {
        // Joins the ids with commas, e.g. {12, 7} gives "12,7"; an empty set removes the key.
        StringBuilder sb = new StringBuilder();
        for (Long id : beaconLogged) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(id);
        }
        save(KEY_BEACON_LOGIN, beaconLogged.isEmpty() ? null : sb.toString());
    }

    public List<Beacon> getBeacons() {
        return beacons;
    }

    public void setBeacons(List<Beacon> beacons) {
        this.beacons = beacons;
    }
    //endregion

    //region [ Content lists ]
    public List<Map<String, Object>> getOggetti() {
        return oggetti;
    }

    public void setOggetti(List<Map<String, Object>> oggetti) {
        this.oggetti = oggetti;
    }

    public void setFunzioni(List<Funzione> funzioni) {
        this.funzioni = funzioni;
    }

    public List<TipoOggetto> getGruppi() {
        return gruppi;
    }

    public void setGruppi(List<TipoOggetto> gruppi) {
        this.gruppi = gruppi;
    }

    public List<FsEntry> getRepository() {
        return repository;
    }

    public void setRepository(List<FsEntry> repository) {
        this.repository = repository;
    }

    public void setAgende(List<Appuntamento> agende) {
        this.agende = agende;
    }

    public List<SessioneCheckin> getSessioniCheckin() {
        // With no list set, a new empty one is returned; items added to it are not kept.
        return sessioniCheckin == null ? new ArrayList<SessioneCheckin>() : sessioniCheckin;
    }

    public void setSessioniCheckin(List<SessioneCheckin> sessioniCheckin) {
        this.sessioniCheckin = sessioniCheckin;
    }

    public List<MyAgendaView> getMyAgendaView() {
        return myAgendaView;
    }

    public void setMyAgendaView(List<MyAgendaView> myAgendaView) {
        this.myAgendaView = myAgendaView;
    }

    public void setAppointmentsTable(List<MatchTableAppointment> appointmentsTable) {
        this.appointmentsTable = appointmentsTable;
    }
    //endregion

    //region [ Finders ]
    private static boolean sameId(Object value, long id) {
        // A Number compares by its long value, so 42.0 matches 42.
        if (value instanceof Number)
            return ((Number) value).longValue() == id;
        // Text is parsed, so "42" and " 42 " match 42; text never matches an id of 0.
        return value != null && parseLong(value.toString()) == id && id != 0;
    }

    public Map<String, Object> findOggetto(long id) {
        if (oggetti != null)
            for (Map<String, Object> oggetto : oggetti)
                if (sameId(oggetto.get("Id"), id))
                    return oggetto;
        return null;
    }

    /**
     * The objects of the association's object type.
     */
    public List<Map<String, Object>> findOggetto(TipoOggetto associazione) {
        List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
        if (oggetti != null)
            for (Map<String, Object> oggetto : oggetti)
                if (sameId(oggetto.get("IdTipoOggetto"), associazione.getIdTipoOggetto()))
                    res.add(oggetto);
        return res;
    }

    public Funzione findFunzione(long id) {
        if (funzioni != null)
            for (Funzione f : funzioni)
                if (f.getId() == id)
                    return f;
        return null;
    }

    /**
     * The functions that have content, in server order, as a new list.
     */
    public List<Funzione> findFunzioniHome() {
        List<Funzione> res = new ArrayList<Funzione>();
        if (funzioni != null)
            for (Funzione f : funzioni)
                if (f.getTipiOggetto() != null && !f.getTipiOggetto().isEmpty())
                    res.add(f);
        return res;
    }

    /**
     * Same functions as the home, in a list of its own: the side menu removes items from it.
     */
    public List<Funzione> findFunzioniSideMenu() {
        // Each call builds a new list, so removals here never affect the home list.
        return findFunzioniHome();
    }

    // every object type known: the event's groups first, then the functions' associations
    private List<TipoOggetto> allTipiOggetto() {
        // Groups come first, so on a clashing id the lookups below return the group.
        List<TipoOggetto> res = new ArrayList<TipoOggetto>();
        if (gruppi != null)
            res.addAll(gruppi);
        if (funzioni != null)
            for (Funzione f : funzioni)
                if (f.getTipiOggetto() != null)
                    res.addAll(f.getTipiOggetto());
        return res;
    }

    public TipoOggetto findTipoOggetto(long idTipoOggetto) {
        for (TipoOggetto to : allTipiOggetto())
            if (to.getIdTipoOggetto() == idTipoOggetto)
                return to;
        return null;
    }

    /**
     * Looks up by the record id, which for a function association differs from the type id.
     */
    public TipoOggetto findTipoOggettoById(long id) {
        // Falls back to the type id when no record id matches.
        for (TipoOggetto to : allTipiOggetto())
            if (to.getId() == id)
                return to;
        return findTipoOggetto(id);
    }

    private TipoOggetto findTipoOggettoByTag(String tag) {
        for (TipoOggetto to : allTipiOggetto())
            if (tag.equalsIgnoreCase(to.getTag()))
                return to;
        return null;
    }

    public TipoOggetto findToHelpDesk() {
        return findTipoOggettoByTag("HELP_DESK");
    }

    public TipoOggetto findToLeadRetrieval() {
        return findTipoOggettoByTag("LEAD_RETRIEVAL");
    }

    /**
     * Sessions of one agenda (object type).
     */
    public List<Appuntamento> findAgenda(long idTipoOggetto) {
        List<Appuntamento> res = new ArrayList<Appuntamento>();
        if (agende != null)
            for (Appuntamento a : agende)
                if (a.getIdTipoOggetto() == idTipoOggetto)
                    res.add(a);
        return res;
    }

    /**
     * Like findAgenda, but an id of 0 gives the sessions of every agenda.
     */
    public List<Appuntamento> findAllAppuntamenti(long idTipoOggetto) {
        // Any id of 0 or below gives every session.
        if (idTipoOggetto > 0)
            return findAgenda(idTipoOggetto);
        // A copy, so callers may change it without touching the stored agenda.
        return agende == null ? new ArrayList<Appuntamento>() : new ArrayList<Appuntamento>(agende);
    }

    public Appuntamento findAppuntamentoInAgenda(long id) {
        if (agende != null)
            for (Appuntamento a : agende)
                if (a.getId() == id)
                    return a;
        return null;
    }

    /**
     * Sessions that have the object (a speaker) among their associated objects.
     */
    public List<Appuntamento> findAppuntamentiRelatore(long idOggetto) {
        List<Appuntamento> res = new ArrayList<Appuntamento>();
        if (agende != null)
            for (Appuntamento a : agende) {
                String ids = a.getIdOggettiAssociati();
                if (ids == null)
                    continue;
                // Ids are split on commas and trimmed by parseLong; the break adds each session
                // only once.
                for (String id : ids.split(","))
                    if (parseLong(id) == idOggetto) {
                        res.add(a);
                        break;
                    }
            }
        return res;
    }

    public SessioneCheckin findSessioneCheckin(long id) {
        if (sessioniCheckin != null)
            for (SessioneCheckin s : sessioniCheckin)
                if (s.getId() == id)
                    return s;
        return null;
    }

    /**
     * Active sessions that have a beacon (a valid UUID) for check-in.
     */
    public List<SessioneCheckin> getSessioniAttiveCheckinBeacon() {
        List<SessioneCheckin> res = new ArrayList<SessioneCheckin>();
        for (SessioneCheckin s : getSessioniCheckin()) {
            // Inactive sessions are left out even when they have a beacon.
            if (!s.isStato())
                continue;
            try {
                // A null or malformed UUID throws, which leaves the session out.
                UUID.fromString(s.getBeaconsUuid());
                res.add(s);
            } catch (Exception e) {
                // no beacon for this session
            }
        }
        return res;
    }

    /**
     * Number of beacon check-ins done in sessions that take the user's photo.
     */
    public int countCheckInPerformedWithPhoto() {
        int count = 0;
        for (SessioneCheckin s : getSessioniCheckin())
            if (s.isBeaconsRequiredUserPhoto() && isBeaconLogged(s.getId()))
                count++;
        return count;
    }

    public MatchTableAppointment findAppointmentMatchTable(long id) {
        if (appointmentsTable != null)
            for (MatchTableAppointment m : appointmentsTable)
                if (m.getId() == id)
                    return m;
        return null;
    }

    private static FsEntry findFsEntry(List<FsEntry> entries, long id) {
        if (entries != null)
            for (FsEntry e : entries) {
                // Depth-first search: a folder is checked before its children, and the first match
                // wins.
                if (e.getId() == id)
                    return e;
                FsEntry child = findFsEntry(e.getEntries(), id);
                if (child != null)
                    return child;
            }
        return null;
    }

    /**
     * The folder with that id as a one-item list; an id of 0 gives the repository's roots.
     */
    public List<FsEntry> findFsEntry(long id) {
        if (id <= 0)
            return repository == null ? new ArrayList<FsEntry>() : repository;
        List<FsEntry> res = new ArrayList<FsEntry>();
        FsEntry entry = findFsEntry(repository, id);
        if (entry != null)
            res.add(entry);
        return res;
    }

    private static void findFsEntry(List<FsEntry> entries, String path, List<FsEntry> res) {
        if (entries == null)
            return;
        for (FsEntry e : entries) {
            // An entry is checked on both its paths, and its children are searched even when it
            // matches, so nested matches all end up in the list.
            if (matchesPath(e.getPathCompleto(), path) || matchesPath(e.getPathFisico(), path))
                res.add(e);
            findFsEntry(e.getEntries(), path, res);
        }
    }

    private static boolean matchesPath(String entryPath, String path) {
        if (entryPath == null)
            return false;
        String a = entryPath.replace('\\', '/').toLowerCase();
        String b = path.replace('\\', '/').toLowerCase();
        // Separators and case are normalised, so "Docs\Guide\a.pdf" matches "guide/A.pdf"; the
        // leading "/" keeps "xa.pdf" from matching "a.pdf".
        return a.equals(b) || a.endsWith("/" + b) || a.endsWith("/" + b + "/");
    }

    /**
     * The entries whose full or physical path is the given path or ends with it.
     */
    public List<FsEntry> findFsEntry(String path) {
        List<FsEntry> res = new ArrayList<FsEntry>();
        // A null or blank path gives an empty list rather than matching everything.
        if (path != null && !path.trim().isEmpty())
            findFsEntry(repository, path.trim(), res);
        return res;
    }
    //endregion

    //region [ My agenda ]
    /**
     * The agenda entry of a session (type 1) saved by the user, or null.
     */
    public MyAgendaView findSessionInMyAgenda(long idSessione) {
        if (myAgendaView != null)
            for (MyAgendaView v : myAgendaView)
                if (v.getTypeMyAgenda() == 1 && v.getIdObject() == idSessione)
                    return v;
        return null;
    }

    /**
     * Adds the session to the user's agenda in memory and returns the new entry (null if it was
     * already there).
     */
    public MyAgendaView addSessionToMyAgenda(Appuntamento appuntamento) {
        // A duplicate is refused, so each session appears at most once.
        if (findSessionInMyAgenda(appuntamento.getId()) != null)
            return null;

        MyAgendaView view = new MyAgendaView();
        view.setIdObject(appuntamento.getId());
        // The id is 0 when no user is logged in.
        view.setIdUtente(ID_USER());
        view.setTypeMyAgenda(1);
        // Dates are copied as epoch milliseconds and only when the session has them.
        if (appuntamento.getDataOra() != null)
            view.setStartDate(appuntamento.getDataOra().getTime());
        if (appuntamento.getDataOraFine() != null)
            view.setEndDate(appuntamento.getDataOraFine().getTime());

        // The entry is added to memory only; nothing here writes it to storage.
        if (myAgendaView == null)
            myAgendaView = new ArrayList<MyAgendaView>();
        myAgendaView.add(view);
        return view;
    }

    /**
     * True when the session was in the agenda and has been removed.
     */
    public boolean removeSessionFromMyAgenda(long idSessione) {
        MyAgendaView view = findSessionInMyAgenda(idSessione);
        // A found view proves the list is not null, so remove cannot hit a null list.
        return view != null && myAgendaView.remove(view);
    }
    //endregion
}
