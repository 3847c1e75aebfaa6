package com.raltalix.quavovel.repositories;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.domain.models.Evento;

/**
 * The last event downloaded, kept on disk so the app can start offline with it.
 */
public class EventoRepository extends Repository<Evento> {

    private EventoRepository(Quavovel quavovel) {
        super(quavovel, Evento.class);
    }

    /**
     * Each call returns a new instance already loaded from disk, so callers can read the stored
     * event at once.
     */
    public static EventoRepository instance(Quavovel quavovel) {
        // No shared instance: two instances do not see each other's changes after loading.
        EventoRepository repository = new EventoRepository(quavovel);
        repository.load();
        return repository;
    }
}
