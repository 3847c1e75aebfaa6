package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.EvtUserProfile;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of the event's user profiles (Export.ashx Tipo=EvtUserProfileField), each row
 * naming its profile in evtUserProfileName; the screens read them from the local database.
 */
public class EvtUserProfileService extends DomainService<EvtUserProfileField> {

    public EvtUserProfileService(Context context) {
        super(EvtUserProfileField.class, context);
    }

    @Override
    protected CacheControl getCacheResultObject() throws Exception {
        // Freshness is decided by the profile entry of CacheControlService.
        return getQuavovelContext().getService(CacheControlService.class).isCacheEvtUserProfileOk();
    }

    /**
     * True when the logged-in user leaves empty a required field of his own profile
     * (DGV_PROFILE_MYUSER). Fields are valued as the profile screen shows them: the standard ones
     * from the user, the others from the user's extra values; fields without a parameter and the
     * password of an existing user are not shown there and do not count.
     */
    public boolean existsRequiredEmptyFields() {
        EvtUser user = getApplicationData().USER_FULL();
        // With no user, or an id of 0 or less, there is no profile to check, so the answer is
        // false.
        if (user == null || user.getId() <= 0)
            return false;

        try {
            DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
            // One map is reused for every lookup and cleared before each new query.
            Map<String, Object> where = new HashMap<String, Object>();
            where.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_MYUSER.toString());
            List<EvtUserProfileField> fields = dbHelper.find(EvtUserProfileField.class, where);

            for (EvtUserProfileField field : fields) {
                if (!field.isRequired() || field.isPassword())
                    continue;

                where.clear();
                where.put("Id", field.getIdParametro());
                if (dbHelper.findFirst(ParametriEvtUser.class, where) == null)
                    continue;

                String value;
                // The standard fields are read from the user; if a field had several of these
                // flags, the first true one in this order would win.
                if (field.isUsername())
                    value = user.getUser();
                else if (field.isFirstName())
                    value = user.getNome();
                else if (field.isLastName())
                    value = user.getCognome();
                else if (field.isCompany())
                    value = user.getAzienda();
                else if (field.isRole())
                    value = user.getRuolo();
                else if (field.isEmail())
                    value = user.getEmail();
                else {
                    where.clear();
                    where.put("IdEvtUser", user.getId());
                    where.put("IdParametro", field.getIdParametro());
                    // Extra values are keyed by user and parameter; no row counts as empty.
                    EvtUserExtra extra = dbHelper.findFirst(EvtUserExtra.class, where);
                    value = extra == null ? null : extra.getValue();
                }

                // Whitespace-only values count as empty; the first empty required field ends the
                // search.
                if (value == null || value.trim().isEmpty())
                    return true;
            }
        } catch (Exception e) {
            // A database error is logged and the method then returns false.
            e.printStackTrace();
        }
        return false;
    }
}
