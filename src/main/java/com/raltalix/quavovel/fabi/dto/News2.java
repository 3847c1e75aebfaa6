package com.raltalix.quavovel.fabi.dto;

/**
 * News item of the feeds that also carry the logo of their source.
 */
public class News2 extends News {
    /**
     * The feed reader writes this field directly by reflection from the logo element.
     */
    private String logo;

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
