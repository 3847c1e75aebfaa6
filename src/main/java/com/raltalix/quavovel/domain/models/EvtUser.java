/*
 * Models an event participant: personal and company details, social links, login and password
 * dates, chat and participation flags, and a list of extra data. Fields carry Gson's @Expose,
 * which matters when Gson is built to skip non-exposed fields. Many string getters turn null into
 * "", the picture getters turn relative paths into absolute URLs on
 * ApplicationData_V2.QUAVOVEL_API_URL, and the date getters parse the stored strings in either of
 * two formats. toJson builds a narrower JSON object by hand instead of going through Gson.
 */
package com.raltalix.quavovel.domain.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;
import com.raltalix.quavovel.application.ApplicationData_V2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EvtUser extends DomainModel {
    @Expose
    protected long Id;

    @Expose
    protected String Nome;
    @Expose
    protected String Cognome;
    @Expose
    protected String Email;

    @Expose
    protected String User;
    @Expose
    protected String Pass;

    @Expose
    protected String Bio;
    @Expose
    protected String Url;
    @Expose
    protected String Facebook;
    @Expose
    protected String Twitter;
    @Expose
    protected String Linkedin;
    @Expose
    protected String GooglePlus;
    @Expose
    protected String Youtube;
    @Expose
    protected String Instagram;

    @Expose
    protected String Azienda;
    @Expose
    protected String Ruolo;

    @Expose
    protected long IdEvento;
    @Expose
    protected String DataScadenzaPassword;

    @Expose
    protected boolean Attivo;

    @Expose
    protected String PictureUrl;
    @Expose
    protected String PictureUrlCheckIn;
    @Expose
    protected boolean CreatoInApp;

    @Expose
    protected String DataCessazioneUtente;

    @Expose
    protected boolean Chat = true;
    /**
     * Stored as an ordinal of EvtUserInsertType, so the default is 5 (APP). Reordering the enum
     * constants would change what stored numbers mean.
     */
    @Expose
    protected long IdInsertType = EvtUserInsertType.APP.ordinal();
    @Expose
    protected String groups;
    @Expose
    protected boolean Partecipante;
    /**
     * Starts as an empty list. extraDati() returns this same list, so items a caller adds become
     * part of this user and of toJson's output.
     */
    @Expose
    protected List<EvtUserExtra> ExtraDati = new ArrayList<>();
    @Expose
    protected String UserKey;
    @Expose
    protected String UDID;
    @Expose
    protected String DateFirstLogin;
    @Expose
    protected String DateLastLogin;

    @Expose
    protected String Tag;
    @Expose
    protected String QrCode;

    public String getUser() {
        return User;
    }

    public void setUser(String value) {
        User = value;
    }

    public String getNome() {
        return Nome == null ? "" : Nome;
    }

    public void setNome(String value) {
        Nome = value;
    }

    public String getCognome() {
        return Cognome == null ? "" : Cognome;
    }

    public void setCognome(String value) {
        Cognome = value;
    }

    public String getEmail() {
        return Email == null ? "" : Email;
    }

    public void setEmail(String value) {
        Email = value;
    }

    public String getPass() {
        return Pass;
    }

    public void setPass(String value) {
        Pass = value;
    }

    public long getIdEvento() {
        return IdEvento;
    }

    public void setIdEvento(long value) {
        IdEvento = value;
    }

    public String getPictureUrl() {
        if (PictureUrl == null) return "";

        // The placeholder value "icon-user", in any letter case, means there is no picture.
        if(PictureUrl.equalsIgnoreCase("icon-user")) return "";

        // Absolute URLs are returned unchanged; a relative path gets the API base in front:
        // "img/a.png" becomes QUAVOVEL_API_URL + "/img/a.png".
        if (PictureUrl.isEmpty() || PictureUrl.toLowerCase().startsWith("http")) {
            return PictureUrl;
        }

        return ApplicationData_V2.QUAVOVEL_API_URL + "/" + PictureUrl;
    }

    public void setPictureUrl(String value) {
        PictureUrl = value;
    }

    /**
     * Applies the same rules as getPictureUrl to the check-in picture: null or "icon-user" give
     * "", absolute http(s) URLs pass unchanged, and relative paths get the API base in front.
     */
    public String getCheckInPictureUrl() {
        if (PictureUrlCheckIn == null) return "";

        if(PictureUrlCheckIn.equalsIgnoreCase("icon-user")) return "";

        if (PictureUrlCheckIn.isEmpty() || PictureUrlCheckIn.toLowerCase().startsWith("http")) {
            return PictureUrlCheckIn;
        }

        return ApplicationData_V2.QUAVOVEL_API_URL + "/" + PictureUrlCheckIn;
    }

    public void setCheckInPictureUrl(String value) {
        PictureUrlCheckIn = value;
    }

    /**
     * Accepts two string forms. "/Date(1500000000000)/" has its markers stripped and the
     * millisecond count parsed, giving that instant. Anything else is parsed as
     * yyyy-MM-dd'T'HH:mm:ss in the default time zone. Null, empty or unparseable text yields null.
     * A /Date( value holding non-digits, such as an offset "+0200", makes Long.parseLong throw
     * NumberFormatException.
     */
    public Date getDataScadenzaPassword() {
        String data = DataScadenzaPassword == null ? "" : DataScadenzaPassword;
        Date result = null;

        if (data.contains("/Date(")) {
            data = data.isEmpty() ? "0" : data.replace("/Date(", "").replace(")/", "");
            result = new Date(Long.parseLong(data));
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                result = format.parse(data);
            } catch (ParseException e) {
            }
        }

        return result;
    }

    /**
     * Parses the stored string with the same two formats, and the same null and exception
     * behavior, as getDataScadenzaPassword.
     */
    public Date getDataCessazioneUtente() {
        String data = DataCessazioneUtente == null ? "" : DataCessazioneUtente;
        Date result = null;

        if (data.contains("/Date(")) {
            data = data.isEmpty() ? "0" : data.replace("/Date(", "").replace(")/", "");
            result = new Date(Long.parseLong(data));
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                result = format.parse(data);
            } catch (ParseException e) {
            }
        }

        return result;
    }

    /**
     * Writes the date in yyyy-MM-dd'T'HH:mm:ss form in the default time zone, dropping any
     * milliseconds. getDataCessazioneUtente reads it back through its second branch.
     */
    public void setDataCessazioneUtente(Date value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        DataCessazioneUtente = format.format(value);
    }

    public String getAzienda() {
        return Azienda == null ? "" : Azienda;
    }

    public void setAzienda(String value) {
        Azienda = value;
    }

    public String getRuolo() {
        return Ruolo == null ? "" : Ruolo;
    }

    public void setRuolo(String value) {
        Ruolo = value;
    }

    public String getTag() {

        return Tag == null ? "" : Tag;
    }

    public void setTag(String value) {

        Tag = value;
    }

    public String getQrCode() {

        return QrCode == null ? "" : QrCode;
    }

    public void setCreatoInApp(boolean value) {

        CreatoInApp = value;
    }

    public String getBio() {
        return Bio;
    }

    public void setBio(String value) {
        Bio = value;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String value) {
        Url = value;
    }

    public String getTwitter() {
        return Twitter;
    }

    public void setTwitter(String value) {
        Twitter = value;
    }

    public String getFacebook() {
        return Facebook;
    }

    public void setFacebook(String value) {
        Facebook = value;
    }

    public String getLinkedin() {
        return Linkedin;
    }

    public void setLinkedin(String value) {
        Linkedin = value;
    }

    public String getGooglePlus() {
        return GooglePlus;
    }

    public void setGooglePlus(String value) {
        GooglePlus = value;
    }

    public String getYoutube() {
        return Youtube;
    }

    public void setYoutube(String value) {
        Youtube = value;
    }

    public String getInstagram() {
        return Instagram;
    }

    public void setInstagram(String value) {
        Instagram = value;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String value) {
        groups = value;
    }

    public long getId() {
        return Id;
    }

    public void setId(long value) {
        Id = value;
    }

    public boolean isChat() {
        return Chat;
    }

    public void setChat(boolean value) {
        Chat = value;
    }

    /**
     * Joins Nome and Cognome with a space and trims, so Nome "Ada" with no Cognome gives "Ada".
     * When both are empty the username is used instead, and a null username gives "".
     */
    public String getFullName() {
        String cognome = getCognome() == null ? "" : getCognome();
        String nome = getNome() == null ? "" : getNome();

        String fullName = (nome + " " + cognome).trim();

        if(fullName.isEmpty()) {
            fullName = getUser();
        }

        return fullName == null ? "" : fullName;
    }

    /**
     * Combines company and role: "X" and "Y" give "X - Y", either one alone is returned by itself,
     * and two empty values give "".
     */
    public String getFullAzienda() {
        String azienda = getAzienda() == null ? "" : getAzienda();
        String ruolo = getRuolo() == null ? "" : getRuolo();

        if(!azienda.isEmpty() && !ruolo.isEmpty()) {
            azienda = azienda + " - " + ruolo;
        } else if(!azienda.isEmpty() && ruolo.isEmpty()) {
            // only the company is set: keep it as is
        } else if(azienda.isEmpty() && !ruolo.isEmpty()) {
            azienda = ruolo;
        } else {
            azienda = "";
        }

        return azienda;
    }

    public List<EvtUserExtra> extraDati() {
        return ExtraDati;
    }

    public boolean isFirstLogin() {
        return DateFirstLogin == null;
    }

    public String getUserKey() {
        return UserKey == null ? "" : UserKey;
    }

    public JsonObject toJson() {
        JsonObject jsObj = new JsonObject();

        // String fields left null are written as JSON null.
        jsObj.add("Id", new JsonPrimitive(Id));
        jsObj.add("IdEvento", new JsonPrimitive(IdEvento));

        jsObj.addProperty("User", User);
        jsObj.addProperty("Pass", Pass);

        jsObj.addProperty("Nome", Nome);
        jsObj.addProperty("Cognome", Cognome);
        jsObj.addProperty("Azienda", Azienda);
        jsObj.addProperty("Ruolo", Ruolo);

        jsObj.addProperty("Email", Email);

        jsObj.addProperty("PictureUrl", PictureUrl);

        jsObj.add("Chat", new JsonPrimitive(Chat));
        jsObj.addProperty("Instagram", Instagram);
        jsObj.addProperty("Twitter", Twitter);
        jsObj.addProperty("Linkedin", Linkedin);
        jsObj.addProperty("Facebook", Facebook);


        // A separate Gson with a fixed date pattern serializes the extras, so any Date values
        // inside them come out as yyyy-MM-dd'T'HH:mm:ss.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson =
                gsonBuilder
                        .create();

        jsObj.add("ExtraDati", gson.toJsonTree(ExtraDati));

        return jsObj;
    }

    /**
     * The declared order fixes each constant's ordinal, from Undefined at 0 through CheckIn at 6.
     * IdInsertType stores that ordinal, so adding constants anywhere but the end would shift the
     * meaning of stored numbers.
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
