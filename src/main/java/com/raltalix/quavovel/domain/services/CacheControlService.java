/*
 * Decides, per content section, whether locally cached data is still current by comparing the
 * timestamp held in the application data with the one the server reports for the current event.
 * The public isCache…Ok methods pass their sections to isCacheOk; all but isCacheEventoOk unwrap a
 * single result. isUpToDate checks every section at once. Callers get CacheControl objects
 * carrying the verdict and the server timestamp, and hand them back to aggiornaCache after
 * refreshing. aggiornaCache writes the new timestamp into the shared application data, so the next
 * check finds the two equal.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.CacheControl.Sezione;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CacheControlService extends DomainService<CacheControl> {

    private Map<CacheControl.Sezione, Date> cache;

    public CacheControlService(Context applicationContext) {
        super(CacheControl.class, applicationContext);
    }

    public CacheControl isCacheSplashScreenOk() throws Exception {
        return isCacheOk(Sezione.SplashScreen)[0];
    }

    public CacheControl isCacheSfondoOk() throws Exception {
        return isCacheOk(Sezione.Sfondo)[0];
    }

    public CacheControl isCacheHeaderOk() throws Exception {
        return isCacheOk(Sezione.Header)[0];
    }

    public CacheControl isCacheTastiOk() throws Exception {
        return isCacheOk(Sezione.Tasti)[0];
    }

    public CacheControl isCacheParametriOk() throws Exception {
        return isCacheOk(Sezione.Parametri)[0];
    }

    public CacheControl isCacheContenutiOk() throws Exception {
        return isCacheOk(Sezione.Contenuti)[0];
    }

    public CacheControl[] isCacheEventoOk() throws Exception {
        return isCacheOk(Sezione.SplashScreen, Sezione.Sfondo, Sezione.Header, Sezione.Font, Sezione.Font);
    }

    public CacheControl isCacheRepositoryOk() throws Exception {
        return isCacheOk(Sezione.Repository)[0];
    }

    public CacheControl isCacheAgendaOk() throws Exception {
        return isCacheOk(Sezione.Agenda)[0];
    }

    public CacheControl isCacheSessioniCheckinOk() throws Exception {
        return isCacheOk(Sezione.SessioniCheckin)[0];
    }

    public CacheControl isCacheBeaconOk() throws Exception {
        return isCacheOk(Sezione.Beacon)[0];
    }

    public CacheControl isCacheEvtUserChatOk() throws Exception {
        return isCacheOk(Sezione.EvtUserChat)[0];
    }

    public CacheControl isCacheGalleryOk() throws Exception{
        return isCacheOk(Sezione.Gallery)[0];
    }

    public CacheControl isCacheEvtUserProfileOk() throws Exception{
        return isCacheOk(Sezione.EvtUserProfile)[0];
    }

    /**
     * Returns one CacheControl per requested section, in the order given. Without a network every
     * section is reported usable with a null timestamp, so callers fall back to stored data.
     */
    private CacheControl[] isCacheOk(Sezione... sezioniItems) throws Exception {
        List<CacheControl> chcache = new ArrayList<>();

        if (!IoUtils.isNetworkConnected(getApplicationContext())) {
            for (Sezione s : sezioniItems) {
                CacheControl cc = new CacheControl(true, null, s);
                chcache.add(cc);
            }
            return chcache.toArray(new CacheControl[chcache.size()]);
        }

        // Fetches the server's per-section timestamps for the current event id, and only after the
        // connectivity check has passed.
        final Map<Sezione, Date> serverCache = ContentDownloader.readCache(getApplicationContext(), false, getQuavovelContext().getApplicationData().ID_EVENTO());

        for (Sezione s : sezioniItems) {

            boolean useCache = false;

            try {

                Date clientCache = getQuavovelContext().getApplicationData().getCacheControl().get(s);
                Date serverInstant = serverCache.get(s);

                // For example, a client time of 10:00:00.400 and a server time of 10:00:01.200
                // differ by 800 ms and keep the cache, while a difference of exactly 1000 ms marks
                // the section stale.
                if (Math.abs(clientCache.getTime() - serverInstant.getTime()) < 1000) { //la differenza è di al più un secondo
                    useCache = true;
                } else {
                    useCache = false;
                }
                CacheControl cc = new CacheControl(useCache, serverCache.get(s), s);
                chcache.add(cc);

            } catch (Throwable t) {
                // A section missing from either map makes getTime throw, so it lands here and is
                // marked stale with the epoch date. aggiornaCache will store that date as the
                // section's timestamp, since it is not null.
                CacheControl cc = new CacheControl(false, new Date(0), s);
                chcache.add(cc);

            }
        }
        return chcache.toArray(new CacheControl[chcache.size()]);
    }


    public boolean isUpToDate() throws Exception {
        // Offline, every section comes back with useCache true, so this returns true without
        // contacting the server.
        CacheControl[] ccs = isCacheOk(Sezione.values());
        boolean res = true;
        for (CacheControl cc : ccs) {

            res = res && cc.isUseCache();
        }
        return res;

    }

    /**
     * Only entries marked stale that carry a server timestamp are written. Entries already
     * current, or built offline with a null date, leave the stored timestamp untouched.
     */
    public void aggiornaCache(CacheControl[] cacheControlItems) {

        for (CacheControl ci : cacheControlItems) {

            if (!ci.isUseCache() && ci.getUltimoAggiornamento() != null) {
                getQuavovelContext().getApplicationData().getCacheControl().put(ci.getSezione(), ci.getUltimoAggiornamento());

            }

        }
    }

    public void aggiornaCache(CacheControl cacheControl) {


        if (!cacheControl.isUseCache() && cacheControl.getUltimoAggiornamento() != null) {
            getQuavovelContext().getApplicationData().getCacheControl().put(cacheControl.getSezione(), cacheControl.getUltimoAggiornamento());

        }

    }

}
