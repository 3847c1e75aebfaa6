/*
 * Holds mutable feature flags and settings for the app, each starting at a declared default, with
 * reset putting most of them back to those defaults. Each instance keeps its own values and a
 * reference to the Quavovel context it was built with.
 */
package com.raltalix.quavovel;

import java.util.Date;

public class ConfigConstants {
    public boolean ALLOW_CONTENT_RATING = false;
    public boolean CAN_USER_LOGIN = false;
    public boolean USE_QRCODE_LOGIN = false;
    public long MAX_RATING = 5;
    public boolean EVENT_CODE = false;
    public boolean CHECK_UPDATE = false;
    public boolean APP_GENERICA = false;
    public boolean ASSIFIERA = false;

    /**
     * Computed once from ASSIFIERA at construction, when ASSIFIERA is still false, so the value is
     * 66. A later change to ASSIFIERA leaves it unchanged.
     */
    public long EVT_BBR = ASSIFIERA ? 90 : 66;
    public boolean EVENTO_SINGOLO = true;

    public boolean FACEBOOK = false;
    public boolean CREDITS = true;
    public boolean SHARE_PDF = true;
    public boolean ASK_PWD = true;
    public boolean CAMBIO_PWD = true;
    public boolean SHOW_WAIT = true;
    public boolean SHOW_SPLASH = false;
    public boolean EVENTI_LIST_ASC = false;
    public boolean ALLOW_NEW_USER = false;
    public boolean BOOKMARKS = true;

    public boolean CENTER_HOME_BUTTONS = false;
    public boolean CAN_SKIP_AUTHENTICATION = false;
    public boolean CAN_DOWNLOAD_ALL_DOCUMENTS = true;
    public boolean PLAY_STORE = false;
    public boolean USE_SOCIAL_LOGIN = false;
    public boolean QUAVOVEL_READY = false;
    public long TORCH_FREQUENCY = 200;
    public long POLLING_FREQUENCY = 30000;
    public boolean USE_YOUTUBE_QUAVOVEL_SERVICE = false;
    public boolean ANAGINA = false;
    public String APP_TOPBAR_TITLE = "";
    public boolean SIDE_MENU_SHOW_PROFILE = true;
    public boolean SIDE_MENU_SHOW_MESSAGE = true;
    public boolean SIDE_MENU_SHOW_MYAGENDA = true;
    public boolean SIDE_MENU_SHOW_MYQRCODE = true;
    public boolean ALLOW_PROFILE_COMPLETION = false;
    public boolean NETWORKING = true;
    public boolean LEAD_RETRIEVAL = true;
    public boolean LOGIN_WITH_PASSWORD = true;
    public boolean PROFILE_EDITABLE = true;
    /**
     * Copies PROFILE_EDITABLE's value at initialisation, and is declared after it so it reads
     * true. The two fields are not linked afterwards.
     */
    public boolean ALLOW_EDIT_PROFILE_PICTURE = PROFILE_EDITABLE;
    public boolean SOCIAL_FILTER_POSTS = false;

    public int RELEASE_PARSER_ENGINE = 4;
    public String PRIVACY_TEXT = "";
    public boolean USE_PRIVACY_WEB = false;
    public boolean TABBED_AGENDA = false;
    public boolean SIDEMENU_HIDE_HOME_BUTTONS = false;
    public boolean SIDE_MENU_SHOW_NETWORKING = true;
    public String PRIVACY_PDF_URL = "";
    public String LOGIN_NOTES = "";

    public long SIDEMENU_TABBAR_EXTRAITEM1 = 0;
    public boolean USE_NEW_CHECKIN = true;
    /**
     * GRUPPO_0_ID and the button-date and flash fields below have no initialiser, so they start at
     * the Java default of 0 or null.
     */
    public long GRUPPO_0_ID;
    public boolean ENABLE_BACKGROUND_SERVICE = true;
    public Date BUTTON_ACTIVATION_DATE;
    public String FLASH_TEXT;
    public long FLASH_ON_TIME;

    private Quavovel quavovel;

    public ConfigConstants(Quavovel quavovel) {
        this.quavovel = quavovel;
    }

    /**
     * Reassigns the declared defaults to every field from ALLOW_CONTENT_RATING to
     * SIDEMENU_TABBAR_EXTRAITEM1. USE_NEW_CHECKIN, GRUPPO_0_ID, ENABLE_BACKGROUND_SERVICE,
     * BUTTON_ACTIVATION_DATE, FLASH_TEXT and FLASH_ON_TIME keep their current values.
     */
    public void reset() {

        ALLOW_CONTENT_RATING = false;
        CAN_USER_LOGIN = false;
        USE_QRCODE_LOGIN = false;
        MAX_RATING = 5;
        EVENT_CODE = false;
        CHECK_UPDATE = false;
        APP_GENERICA = false;
        ASSIFIERA = false;
        // Must follow the ASSIFIERA assignment: with ASSIFIERA just reset to false it yields 66,
        // matching the initialiser.
        EVT_BBR = ASSIFIERA ? 90 : 66;
        EVENTO_SINGOLO = true;
        FACEBOOK = false;
        CREDITS = true;
        SHARE_PDF = true;
        ASK_PWD = true;
        CAMBIO_PWD = true;
        SHOW_WAIT = true;
        SHOW_SPLASH = false;
        EVENTI_LIST_ASC = false;
        ALLOW_NEW_USER = false;
        BOOKMARKS = true;
        CENTER_HOME_BUTTONS = false;
        CAN_SKIP_AUTHENTICATION = false;
        CAN_DOWNLOAD_ALL_DOCUMENTS = true;
        PLAY_STORE = false;
        USE_SOCIAL_LOGIN = false;
        QUAVOVEL_READY = false;
        TORCH_FREQUENCY = 200;
        POLLING_FREQUENCY = 30000;
        USE_YOUTUBE_QUAVOVEL_SERVICE = false;
        ANAGINA = false;
        APP_TOPBAR_TITLE = "";
        SIDE_MENU_SHOW_PROFILE = true;
        SIDE_MENU_SHOW_MESSAGE = true;
        SIDE_MENU_SHOW_MYAGENDA = true;
        SIDE_MENU_SHOW_MYQRCODE = true;
        ALLOW_PROFILE_COMPLETION = false;
        NETWORKING = true;
        LEAD_RETRIEVAL = true;
        LOGIN_WITH_PASSWORD = true;
        PROFILE_EDITABLE = true;
        // Placed after PROFILE_EDITABLE for the same reason, so it copies the restored true and
        // not the value that was there before.
        ALLOW_EDIT_PROFILE_PICTURE = PROFILE_EDITABLE;
        SOCIAL_FILTER_POSTS = false;
        RELEASE_PARSER_ENGINE = 4;
        PRIVACY_TEXT = "";
        USE_PRIVACY_WEB = false;
        TABBED_AGENDA = false;
        SIDEMENU_HIDE_HOME_BUTTONS = false;
        SIDE_MENU_SHOW_NETWORKING = true;
        PRIVACY_PDF_URL = "";
        LOGIN_NOTES = "";
        SIDEMENU_TABBAR_EXTRAITEM1 = 0;
    }
}
