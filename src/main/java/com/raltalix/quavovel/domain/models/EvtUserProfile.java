package com.raltalix.quavovel.domain.models;

/**
 * A profile of the event's user data: which parameters a screen shows and how. Its fields are
 * the EvtUserProfileField rows, tagged with the profile name.
 */
public class EvtUserProfile {

    /**
     * The constant names are stored as text in EvtUserProfileField.EvtUserProfileName, so renaming
     * one breaks the match with saved rows.
     */
    public enum ProfileNames {
        /**
         * The user's own profile screen.
         */
        DGV_PROFILE_MYUSER,
        /**
         * Other users as seen in networking and chat.
         */
        DGV_PROFILE_NETWORKING
    }
}
