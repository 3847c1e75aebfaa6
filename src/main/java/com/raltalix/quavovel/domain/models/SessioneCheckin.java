/*
 * Plain data holder for an event check-in session. It carries a name and description, a
 * badge-printing flag, a beacon identity (UUID, major, minor, proximity), two status flags,
 * several validity windows, check-out permission and the messages shown after check-in or
 * check-out. Only getNome and getLocation turn null into an empty string. clone copies every field
 * into a new instance.
 */
package com.raltalix.quavovel.domain.models;

import java.util.Date;

public class SessioneCheckin {

    private long Id;
    private long IdEvento;
    private String Nome;
    private boolean StampaBadge;

    public long getIdEvento() {
        return IdEvento;
    }

    public void setIdEvento(long idEvento) {
        IdEvento = idEvento;
    }

    /**
     * Trims on every read while the stored value keeps its spaces.
     */
    public String getNome() {
        return Nome != null ? Nome.trim() : "";
    }

    public void setNome(String nome) {
        Nome = nome;
    }

    public boolean isStampaBadge() {
        return StampaBadge;
    }

    public void setStampaBadge(boolean stampaBadge) {
        StampaBadge = stampaBadge;
    }

    public String getBeaconsUuid() {
        return BeaconsUuid;
    }

    public void setBeaconsUuid(String beaconsUuid) {
        BeaconsUuid = beaconsUuid;
    }

    public int getBeaconsMajor() {
        return BeaconsMajor;
    }

    public void setBeaconsMajor(int beaconsMajor) {
        BeaconsMajor = beaconsMajor;
    }

    public int getBeaconsMinor() {
        return BeaconsMinor;
    }

    public void setBeaconsMinor(int beaconsMinor) {
        BeaconsMinor = beaconsMinor;
    }

    /**
     * Fields are declared between the accessors. clone lists every field again, so a field added
     * here but not copied there is lost in clones.
     */
    private String BeaconsUuid;
    private int BeaconsMajor;
    private int BeaconsMinor;

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    private int BeaconsProximity;

    public int getBeaconsProximity() {
        return BeaconsProximity;
    }

    public void setBeaconsProximity(int beaconsProximity) {
        BeaconsProximity = beaconsProximity;
    }

    private boolean Stato;

    public boolean isStato() {
        return Stato;
    }

    public void setStato(boolean stato) {
        Stato = stato;
    }

    public boolean isStatoGenerale() {
        return StatoGenerale;
    }

    public void setStatoGenerale(boolean statoGenerale) {
        StatoGenerale = statoGenerale;
    }

    private boolean StatoGenerale;

    /**
     * ValidoDal/ValidoAl, Booking_ValidoDal/Booking_ValidoAl and
     * Sessione_ValidoDal/Sessione_ValidoAl are three independent windows. Nothing here checks that
     * a start precedes its end.
     */
    private Date ValidoDal;
    private Date ValidoAl;

    public Date getValidoDal() {
        return ValidoDal;
    }

    public void setValidoDal(Date validoDal) {
        ValidoDal = validoDal;
    }

    public Date getValidoAl() {
        return ValidoAl;
    }

    public void setValidoAl(Date validoAl) {
        ValidoAl = validoAl;
    }

    public String getLocation() {
        return Location == null ? "" : Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    private String Location;

    /**
     * Booking and its two dates have getters but no setters, and within this class only clone
     * writes them.
     */
    public boolean isBooking() {
        return Booking;
    }

    public Date getBooking_ValidoDal() {
        return Booking_ValidoDal;
    }

    public Date getBooking_ValidoAl() {
        return Booking_ValidoAl;
    }

    private boolean Booking;
    private Date Booking_ValidoDal;
    private Date Booking_ValidoAl;

    public Date getSessione_ValidoDal() {
        return Sessione_ValidoDal;
    }

    public void setSessione_ValidoDal(Date sessione_ValidoDal) {
        Sessione_ValidoDal = sessione_ValidoDal;
    }

    public Date getSessione_ValidoAl() {
        return Sessione_ValidoAl;
    }

    public void setSessione_ValidoAl(Date sessione_ValidoAl) {
        Sessione_ValidoAl = sessione_ValidoAl;
    }

    private Date Sessione_ValidoDal;
    private Date Sessione_ValidoAl;

    /**
     * Like the booking fields, this flag and the check-out settings and messages below have
     * getters only.
     */
    private boolean BeaconsRequiredUserPhoto;

    public boolean isBeaconsRequiredUserPhoto() {
        return BeaconsRequiredUserPhoto;
    }

    private boolean CanCheckOut;
    private String CheckinPostMessage;
    private String CheckoutPostMessage;

    private String Descrizione;

    public boolean isCanCheckOut() {
        return CanCheckOut;
    }

    public String getCheckinPostMessage() {
        return CheckinPostMessage;
    }

    public String getCheckoutPostMessage() {
        return CheckoutPostMessage;
    }

    public String getDescrizione() {
        return Descrizione;
    }

    public void setDescrizione(String descrizione) {
        Descrizione = descrizione;
    }

    /**
     * Builds a new instance field by field instead of calling super.clone(). Strings and Dates are
     * shared with the original, so calling setTime on a Date taken from the clone also changes the
     * original.
     */
    @Override
    public SessioneCheckin clone() {
        SessioneCheckin clone = new SessioneCheckin();

        clone.Id = this.Id;
        clone.IdEvento = this.IdEvento;
        clone.Nome = this.Nome;
        clone.StampaBadge = this.StampaBadge;
        clone.BeaconsUuid = this.BeaconsUuid;
        clone.BeaconsMajor = this.BeaconsMajor;
        clone.BeaconsMinor = this.BeaconsMinor;
        clone.BeaconsProximity = this.BeaconsProximity;
        clone.Stato = this.Stato;
        clone.ValidoDal = this.ValidoDal;
        clone.ValidoAl = this.ValidoAl;
        clone.Location = this.Location;
        clone.Booking = this.Booking;
        clone.Booking_ValidoDal = this.Booking_ValidoDal;
        clone.Booking_ValidoAl = this.Booking_ValidoAl;
        clone.Sessione_ValidoDal = this.Sessione_ValidoDal;
        clone.Sessione_ValidoAl = this.Sessione_ValidoAl;

        clone.BeaconsRequiredUserPhoto = this.BeaconsRequiredUserPhoto;
        clone.CanCheckOut = this.CanCheckOut;
        clone.CheckinPostMessage = this.CheckinPostMessage;
        clone.CheckoutPostMessage = this.CheckoutPostMessage;

        clone.StatoGenerale = this.StatoGenerale;
        clone.Descrizione = this.Descrizione;
        return clone;
    }
}
