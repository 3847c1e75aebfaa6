package com.raltalix.quavovel.domain.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder or file of the event's document repository (Export.ashx Tipo=Repository). Path is the
 * physical path of the containing folder, PathFisico the entry's own, so a folder's children are
 * the entries whose Path equals its PathFisico; ContentDownloader links them into getEntries().
 */
public class FsEntry extends DomainModel {

    /**
     * Fields keep the server's element names because ObjectContentHandler fills them by
     * reflection, matching each element to the field of the same name.
     */
    private long Id;
    /**
     * 3 folder, 2 pdf, 4 video, anything else an image.
     */
    private int IdTipo;
    private String Descrizione;
    private String Path;
    private String PathFisico;
    /**
     * Full URL of the file.
     */
    private String PathCompleto;
    /**
     * Text shown when a folder has no content.
     */
    private String MsgCartellaVuota;
    private List<FsEntry> entries = new ArrayList<>();

    public long getId() {
        return Id;
    }

    public int getIdTipo() {
        return IdTipo;
    }

    public String getDescrizione() {
        return Descrizione;
    }

    /**
     * Never null, so the Path/PathFisico comparison that links children needs no null check; a
     * missing path reads as "".
     */
    public String getPath() {
        return Path == null ? "" : Path;
    }

    public String getPathFisico() {
        return PathFisico == null ? "" : PathFisico;
    }

    public String getPathCompleto() {
        return PathCompleto;
    }

    public String getMsgCartellaVuota() {
        return MsgCartellaVuota;
    }

    public List<FsEntry> getEntries() {
        return entries;
    }
}
