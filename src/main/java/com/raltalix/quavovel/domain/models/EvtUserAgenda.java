package com.raltalix.quavovel.domain.models;

/**
 * Request body (and reply) of /api/EvtUserMyAgenda.ashx?m=save: puts an object in a user's
 * personal agenda.
 */
public class EvtUserAgenda {

    /**
     * The capitalized field names are the JSON names of the request; any field left unset goes out
     * as 0 or null.
     */
    private long IdAgenda;
    private long IdEvtUser;
    private long IdTipoMyAgenda;
    private String Note;

    public void setIdAgenda(long idAgenda) {
        IdAgenda = idAgenda;
    }

    public void setIdEvtUser(long idEvtUser) {
        IdEvtUser = idEvtUser;
    }

    public void setIdTipoMyAgenda(long idTipoMyAgenda) {
        IdTipoMyAgenda = idTipoMyAgenda;
    }

    public void setNote(String note) {
        Note = note;
    }
}
