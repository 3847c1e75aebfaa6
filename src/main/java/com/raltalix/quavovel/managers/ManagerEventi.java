/*
 * Holds the selected event in memory and mirrors its id into preferences, where 0 means no event
 * is selected.
 */
package com.raltalix.quavovel.managers;

import com.raltalix.quavovel.ApplicationManager;
import com.raltalix.quavovel.domain.models.Evento;

public class ManagerEventi {

    private ApplicationManager appManager;
    private long idEvento;
    private Evento current;

    public ManagerEventi(ApplicationManager appManager) {
        this.appManager = appManager;
    }

    public void load() {
        current = null;
    }

    public void unload() {
        appManager.getPreferences().eventId(0L);
        current = null;
    }

    public void setEvento(Evento evento) {
        // Resets the stored id to 0 and drops the old event before the new one is stored.
        unload();
        appManager.getPreferences().eventId(evento.getId());
        current = evento;
    }

    public Evento getCurrent() {
        return current;
    }
}
