/*
 * Manages the logged-in user's exchanged business cards and turns them, plus bookmarked profiles,
 * into a sorted list of minimal users. The query parameters restrict cards to the current user and
 * to visible ones. add stores a card only when no row with the same id and read-user id exists.
 * getEvtUserList loads the cards on a new thread and looks up each read user in the local
 * database. It adds bookmarked profiles not yet in the list, sorts by lowercase full name and
 * reports through the handler, which gets notifyComplete last.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.EvtUserMinimal;
import com.raltalix.quavovel.domain.models.ScambioBiglietti;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScambioBigliettiService extends DomainService<ScambioBiglietti> {

    public ScambioBigliettiService(Context context) {
        super(ScambioBiglietti.class, context);
    }

    @Override
    protected Map<String, Object> getQueryParams() {
        Map<String, Object> qryParams = new HashMap<>();
        qryParams.put("IdEvtUser", getQuavovelContext().getApplicationData().ID_USER());
        qryParams.put("Visibile", "True");
        qryParams.put("VisibleInGenericApp", "True");

        return qryParams;
    }

    /**
     * Any exception during the lookup counts as not yet added.
     */
    public boolean alreadyAddedInContactList(long idUserAdded) {
        Map<String, Object> qryParams = new HashMap<>();
        qryParams.put("IdUtenteLetto", idUserAdded);

        try {
            return getQuavovelContext().getDbHelper().findFirst(ScambioBiglietti.class, qryParams) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public void add(ScambioBiglietti sc) throws Exception {
        DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
        Map<String, Object> qryParams = new HashMap<>();
        qryParams.put("Id", sc.getId());
        qryParams.put("IdUtenteLetto", sc.getIdUtenteLetto());

        // A card with the same id and read user is skipped, so repeated adds do not create
        // duplicate rows.
        if (!dbHelper.find(ScambioBiglietti.class, qryParams).isEmpty())
            return;

        dbHelper.add(sc);
    }
    public void getEvtUserList(final TaskCompleteHandler<List<EvtUserMinimal>> callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    List<ScambioBiglietti> scambi = load();

                    EvtUserMinimalService evtUserMinimalService = getQuavovelContext().getService(EvtUserMinimalService.class);

                    /**** build up evtusers list from business cards list ****/
                    List<EvtUserMinimal> lst = new ArrayList<>();
                    for (ScambioBiglietti sc : scambi) {
                        Long idu = sc.getIdUtenteLetto();
                        // Cards whose user has no local record are dropped; a user read on two
                        // cards appears twice in the list.
                        EvtUserMinimal tmpE = evtUserMinimalService.findByIdInDb(idu);
                        if(tmpE == null)
                            continue;

                        lst.add(tmpE);
                    }

                    /**** adds bookmarked user profiles if not present in users list ****/
                    List<Map<String, Object>> bookmarks = IoUtils.readBookmarks(getQuavovelContext());
                    for (Map<String, Object> bookmark : bookmarks) {
                        // Only bookmarks whose 'tipo' is ViewProfile are used. Their 'id' must
                        // parse as a long, or the whole task ends in notifyError.
                        if (!bookmark.containsKey("tipo"))
                            continue;

                        if (bookmark.get("tipo").toString().equalsIgnoreCase("ViewProfile")) {
                            long idu = Long.parseLong(bookmark.get("id").toString());
                            EvtUserMinimal tmpE = null;
                            // The linear search keeps a bookmarked user from being added again
                            // when a card already supplied that user.
                            for (EvtUserMinimal user : lst) {
                                if (user.getId() == idu) {
                                    tmpE = user;
                                    break;
                                }
                            }

                            if (tmpE == null) {
                                tmpE = evtUserMinimalService.findByIdInDb(idu);
                                if(tmpE == null)
                                    continue;

                                lst.add(tmpE);
                            }
                        }
                    }

                    // Sorting ignores case by lowering both full names; for example 'bianchi'
                    // sorts before 'Rossi'.
                    Collections.sort(lst, new Comparator<EvtUserMinimal>() {
                        @Override
                        public int compare(EvtUserMinimal arg0, EvtUserMinimal arg1) {
                            return arg0.getFullName().toLowerCase().compareTo(arg1.getFullName().toLowerCase());
                        }
                    });

                    callback.notifySuccess(lst);
                }catch (Exception e){
                    callback.notifyError(e);
                }finally {
                    callback.notifyComplete();
                }
            }
        }).start();
    }
}
