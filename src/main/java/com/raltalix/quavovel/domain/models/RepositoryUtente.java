/*
 * Stores a labelled repository entry in the ORMLite table repository_utente and builds the public
 * address of its file for a given event.
 */
package com.raltalix.quavovel.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raltalix.quavovel.application.ApplicationData_V2;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

@DatabaseTable(tableName = "repository_utente")
public class RepositoryUtente extends DomainModel {

    @DatabaseField(columnName = "label")
    private String Label;
    @DatabaseField(columnName = "encoded_path")
    private String EncodedPath;
    @DatabaseField(columnName = "order")
    private String Order;
    @DatabaseField(columnName = "path")
    private String Path;

    public String getLabel() {
        return Label;
    }

    public void setLabel(String label) {
        Label = label;
    }

    /**
     * Appends EncodedPath exactly as stored, with no further encoding. Example: evtId 42 gives
     * QUAVOVEL_API_URL + "/public/42/FileRepository/" + EncodedPath.
     */
    public String getFullPath(long evtId) throws MalformedURLException, UnsupportedEncodingException {
        return ApplicationData_V2.QUAVOVEL_API_URL + "/public/" + evtId + "/FileRepository/" + EncodedPath;
    }
}
