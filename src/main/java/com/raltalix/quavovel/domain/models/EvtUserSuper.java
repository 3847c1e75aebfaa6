/*
 * Maps a user record persisted through ORMLite, with Gson @Expose on each field. It holds the
 * user's names, precomputed full and reversed full names, company, contacts, social links, groups,
 * QR code and first-login date. Each string getter turns null into "", so callers get "" rather
 * than null. getInsertType turns the stored number into an enum constant, and isHostess classifies
 * accounts by username.
 */
package com.raltalix.quavovel.domain.models;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class EvtUserSuper extends DomainModel {
    @DatabaseField(columnName = "id", id = true)
    @Expose
    private long Id;

    @DatabaseField(columnName = "nome")
    @Expose
    private String Nome;

    @DatabaseField(columnName = "cognome")
    @Expose
    private String Cognome;

    @DatabaseField
    @Expose
    private String User;

    @DatabaseField
    @Expose
    private String Azienda;

    @DatabaseField
    @Expose
    private String Ruolo;

    @DatabaseField
    @Expose
    private boolean Chat;

    @DatabaseField
    @Expose
    private String Email;

    @DatabaseField
    @Expose
    private String Tag;

    @DatabaseField(columnName = "id_evento")
    @Expose
    private long IdEvento;

    @DatabaseField(columnName = "picture_url")
    @Expose
    private String PictureUrl;

    @DatabaseField
    @Expose
    private String Twitter;

    @DatabaseField
    @Expose
    private String Facebook;

    @DatabaseField
    @Expose
    private String Linkedin;

    @DatabaseField
    @Expose
    private String Instagram;

    @DatabaseField
    @Expose
    private String Youtube;

    @DatabaseField
    @Expose
    private String Url;

    /**
     * Holds an ordinal of EvtUserInsertType, which getInsertType reads back.
     */
    @DatabaseField(columnName = "id_insert_type")
    @Expose
    private int IdInsertType;

    @DatabaseField(columnName = "google_plus")
    @Expose
    private String GooglePlus;

    @DatabaseField
    @Expose
    private String groups;

    /**
     * FullName and ReversedFullName come from the stored row as they are. Nothing here derives
     * them from Nome and Cognome.
     */
    @DatabaseField(columnName = "full_name")
    @Expose
    private String FullName;

    @DatabaseField(columnName = "reversed_full_name")
    @Expose
    private String ReversedFullName;

    @DatabaseField(columnName = "date_first_login")
    @Expose
    private Date DateFirstLogin;

    @DatabaseField(columnName = "qr_code")
    @Expose
    private String QrCode;

    public long getId() {
        return Id;
    }

    public String getNome() {
        return Nome == null ? "" : Nome;
    }

    public String getCognome() {
        return Cognome == null ? "" : Cognome;
    }

    public String getPictureUrl() {
        return PictureUrl == null ? "" : PictureUrl;
    }

    public long getIdEvento() {
        return IdEvento;
    }

    public Date getDateFirstLogin() { return DateFirstLogin; }

    public String getFullName() { return FullName == null ? "" : FullName; }

    public String getReversedFullName() { return ReversedFullName == null ? "" : ReversedFullName; }

    public String getGroups() { return groups == null ? "" : groups; }

    public String getEmail() { return Email == null ? "" : Email; }

    public String getAzienda() { return Azienda == null ? "" : Azienda; }

    public String getRuolo() { return Ruolo == null ? "" : Ruolo; }

    public String getTag() { return Tag == null ? "" : Tag; }

    public boolean isChat() { return Chat; }

    public String getUser() { return User == null ? "" : User; }

    public String getQrCode() { return QrCode == null ? "" : QrCode; }

    public String getTwitter() { return Twitter == null ? "" : Twitter; }

    public String getFacebook() { return Facebook == null ? "" : Facebook; }

    public String getLinkedin() { return Linkedin == null ? "" : Linkedin; }

    public String getGooglePlus() { return GooglePlus == null ? "" : GooglePlus; }

    public String getYoutube() { return Youtube == null ? "" : Youtube; }

    public String getInstagram() { return Instagram == null ? "" : Instagram; }

    public String getUrl() { return Url == null ? "" : Url; }

    /**
     * Indexes the enum by the stored ordinal: 5 gives APP and 6 gives CheckIn. A value below 0 or
     * above 6 throws ArrayIndexOutOfBoundsException.
     */
    public EvtUserInsertType getInsertType() {
        return EvtUserInsertType.values()[IdInsertType];
    }

    /**
     * Case-insensitive substring test on the username: "Hostess01" and "team-HOSTESS" both give
     * true. A null User reads as "" through getUser, so it gives false.
     */
    public boolean isHostess() { return getUser().toLowerCase().contains("hostess"); }

    /**
     * The constants are in the same order as EvtUser.EvtUserInsertType, so an ordinal means the
     * same name in both. Changing the order in only one of them would break that match.
     */
    public enum EvtUserInsertType {
        Undefined,
        CMS_Manual,
        CMS_Import,
        RegistrationForm,
        API,
        APP,
        CheckIn
    }
}
