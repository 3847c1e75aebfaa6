/*
 * Holds one event's settings: names and descriptions, access flags, theme images and colors, start
 * and end dates, push and analytics keys, the language list, time zones and app links. Most
 * getters return fields unchanged. Several turn null into an empty string. The color getters also
 * put a leading '#' on a nonempty value, so callers always get either "" or a "#"-prefixed string.
 * getLinguaEvento combines the event's comma-separated Languages with the language held in
 * ApplicationData_V2 to pick the language to show.
 */
package com.raltalix.quavovel.domain.models;

import com.raltalix.quavovel.application.ApplicationData_V2;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class Evento implements Serializable {

    private long Id;
    private long IdCliente;
    private String Codice;
    private String Denominazione;
    private String DenominazioneConLinguaDefault;
    private String Descrizione;
    private String DescrizioneConLinguaDefault;
    private String ClienteEDenominazioneConLinguaDefault;
    private String Password;
    private boolean Visibile;
    private boolean Autenticazione;
    private String Sfondo;
    private String Header3;
    private String Header1;
    private String Header2;
    private String SfondoInterne;
    private String HeaderInterne;
    private String Splashscreen;
    private String TopBar;
    private String TabBar;
    private String TopBarIconColor;
    private String FontColor;
    private String BgCellColor;
    private String BgTextColor;
    private String CellFontColor;
    private Date DataEvento;
    private Date DataFineEvento;
    private String GoogleAnalitics;
    private String IconaEvento;
    private String LogoCredits;
    private boolean EventoPrivato;
    private boolean AbilitaStatistiche;
    private String EventPlaceDescription;

    private boolean arePushNotificationsEnabled;

    //region ============== PUSH NOTIFICATIONS

    private String ParseAppKey;
    private String ParseClientKey;
    private String ParseJavascriptKey;

    private String OneSignalAppKey;
    private String OneSignalRESTKey;

    private String ParseMasterKey;

    //endregion ================

    private String Languages;

    private String UrlInstallationPage;

    private boolean VisibleInGenericApp;
    private boolean HasAndroidApp;
    private boolean HasIOSApp;
    private String UrlAndroidApp;
    private String UrlIOSApp;

    private String CoordinateEvento;

    private String TimeZoneId;
    private String TimeZoneIANA;
    private String DataEventoShort;
    private String DataFineEventoShort;

    private String WebUrl;

    public String getDenominazione() {
        return Denominazione;
    }

    public String getSfondo() {
        return Sfondo;
    }

    public String getHeader1() {
        return Header1 == null ? "" : Header1;
    }

    public String getHeader2() {
        return Header2 == null ? "" : Header2;
    }

    public long getId() {
        return Id;
    }

    public String getCodice() {
        return Codice == null ? "" : Codice;
    }

    public void setId(long value) {
        Id = value;
    }

    public String getSplashscreen() {
        return Splashscreen;
    }

    /**
     * Normalizes the stored color to "#"-prefixed form: "FF8800" gives "#FF8800", "#FF8800" is
     * returned unchanged, and null or "" gives "". The other color getters below apply the same
     * rule to their own fields.
     */
    public String getFontColor() {

        String fc = FontColor == null ? "" : FontColor;

        if (!fc.isEmpty() && !fc.startsWith("#")) {
            fc = "#" + fc;
        }

        return fc;
    }

    public Date getDataEvento() {
        return DataEvento;
    }

    public String getGoogleAnalitics() {
        return GoogleAnalitics;
    }

    public String getDenominazioneConLinguaDefault() {
        return DenominazioneConLinguaDefault;
    }

    public Date getDataFineEvento() {
        return DataFineEvento;
    }

    public String getIconaEvento() {
        return IconaEvento;
    }

    public boolean isEventoPrivato() {
        return EventoPrivato;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String value) {
        Password = value;
    }

    public boolean isAbilitaStatistiche() {
        return AbilitaStatistiche;
    }

    public String getEventPlaceDescription() {
        return EventPlaceDescription;
    }

    public String getParseAppKey() {
        return ParseAppKey;
    }

    public String getOneSignalAppKey() {
        return OneSignalAppKey == null ? "" : OneSignalAppKey;
    }

    public String getOneSignalRESTKey() {
        return OneSignalRESTKey == null ? "" : OneSignalRESTKey;
    }

    public String getLanguages() {
        return Languages;
    }

    public String getTopBar() {
        String tb = TopBar == null ? "" : TopBar;

        if (!tb.isEmpty() && !tb.startsWith("#")) {
            tb = "#" + tb;
        }

        return tb;
    }

    public String getBgCellColor() {

        String bcc = BgCellColor == null ? "" : BgCellColor;

        if (!bcc.isEmpty() && !bcc.startsWith("#")) {
            bcc = "#" + bcc;
        }

        return bcc;
    }

    public String getBgTextColor() {

        String btc = BgTextColor == null ? "" : BgTextColor;

        if (!btc.isEmpty() && !btc.startsWith("#")) {
            btc = "#" + btc;
        }

        return btc;
    }

    public boolean isAutenticazione() {
        return Autenticazione;
    }

    public String getSfondoInterne() {
        return SfondoInterne;
    }

    public String getHeaderInterne() {
        return HeaderInterne == null ? "" : HeaderInterne;
    }

    public String getTopBarIconColor() {
        String tbic = TopBarIconColor == null ? "" : TopBarIconColor;

        if (!tbic.isEmpty() && !tbic.startsWith("#")) {
            tbic = "#" + tbic;
        }

        return tbic;
    }

    public String getParseMasterKey() {
        return ParseMasterKey;
    }

    public String getCellFontColor() {

        String cfc = CellFontColor == null ? "" : CellFontColor;

        if (!cfc.isEmpty() && !cfc.startsWith("#")) {
            cfc = "#" + cfc;
        }

        return cfc;
    }

    /**
     * Public fields that getQuavovelAppKey and getQuavovelClientKey read back, so they can also be
     * assigned directly.
     */
    public String QuavovelAppKey;
    public String QuavovelClientKey;

    /**
     * A whitespace-only value counts as no splash screen, so a value of "  " makes this false even
     * though getSplashscreen still returns it.
     */
    public boolean hasSplashscreen() {
        return (Splashscreen != null && !Splashscreen.trim().isEmpty());
    }

    public String getUrlInstallationPage() {
        return UrlInstallationPage == null ? "" : UrlInstallationPage;
    }

    public String getTimeZoneId() {
        return TimeZoneId;
    }

    public String getTimeZoneIANA() {
        return TimeZoneIANA;
    }

    /**
     * Takes the first entry of a comma-separated TimeZoneIANA list: "Europe/Rome,Europe/Paris"
     * yields "Europe/Rome", and a value with no comma comes back whole. A null TimeZoneIANA throws
     * NullPointerException here, since nothing catches it.
     */
    public String getTimeZoneIANADefault() {
        String result = getTimeZoneIANA().split(",")[0];
        return result;
    }

    /**
     * Picks the event's display language from the comma-separated Languages field. With one entry,
     * that entry is returned as is. With several, the first entry is the fallback, and the entry
     * that matches applicationData.LINGUA ignoring case wins, returned in the event's own
     * spelling. Example: Languages "IT,EN,FR" with LINGUA "en" gives "EN", and with LINGUA "de"
     * gives "IT".
     */
    public String getLinguaEvento(ApplicationData_V2 applicationData) {
        String IDIOMA = "EN";

        try {
            // An empty Languages string splits into one empty element and so yields "". A null one
            // throws and is handled by the catch below. The length-0 branch is reached only when
            // the string holds nothing but commas.
            String[] arrLingue = getLanguages().split(",");

            if (arrLingue.length == 0) {
                IDIOMA = Locale.getDefault().getLanguage().toUpperCase();
            } else if (arrLingue.length == 1) {
                IDIOMA = arrLingue[0];
            } else {
                IDIOMA = arrLingue[0];

                for (String l : arrLingue) {
                    if (l.equalsIgnoreCase(applicationData.LINGUA)) {
                        IDIOMA = l;
                        break;
                    }
                }
            }

            return IDIOMA;
        } catch (Throwable t) {
            // Any failure, such as a null Languages, or a null applicationData when several
            // languages are listed, falls back to the device locale's language in upper case, e.g.
            // "IT".
            IDIOMA = Locale.getDefault().getLanguage().toUpperCase();
        }

        return IDIOMA;
    }

    public String getQuavovelAppKey() {
        return QuavovelAppKey;
    }

    public String getQuavovelClientKey() {
        return QuavovelClientKey;
    }
}
