/*
 * Chooses and builds the on-screen editor for one user extra field from its parameter definition,
 * and returns null when the field should not appear. Visibility is checked first. A non-editable
 * field with an empty value is then dropped unless it is a Url. The type then picks the view
 * class, with Url and Document both using the link-button view.
 */
package com.raltalix.quavovel.ui.components.evt_user_extra;

import android.content.Context;
import android.view.View;

import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;

public final class EvtUserExtraFactory {

    public static View createView(Context context, ParametriEvtUser parametriEvtUser, EvtUserExtra evtUserExtra) throws Exception {
        if(!parametriEvtUser.isCanShow()) return null;

        ParametriEvtUser p = parametriEvtUser;
        EvtUserExtra e = evtUserExtra;

        // A Url field is kept even when its value is empty, because UserExtraUrlView falls back to
        // the parameter's default value for its link.
        if(e != null && p.getTipo() != ParametriEvtUser.TipoParametro.Url &&
                e.getValue().isEmpty() && !p.isCanEdit()) return null;

        switch (parametriEvtUser.getTipo()) {
            case String:
                return new UserExtraStringView(context, evtUserExtra, parametriEvtUser);
            case TextArea:
                return new UserExtraTextView(context, evtUserExtra, parametriEvtUser);
            case DateTime:
                return new UserExtraDateTimeView(context, evtUserExtra, parametriEvtUser);
            case List:
                return new UserExtraListView(context, evtUserExtra, parametriEvtUser);
            case Url:
            case Document:
                return new UserExtraUrlView(context, evtUserExtra, parametriEvtUser);
            case Boolean:
                return new UserExtraBooleanView(context, evtUserExtra, parametriEvtUser);
            default:
                throw new Exception("Unknown type");
        }
    }
}
