package com.raltalix.quavovel.ui.components;

import com.raltalix.quavovel.domain.models.QuavovelQueryResult;

/**
 * Result of QuavovelQuery.executeInBackground, delivered on the thread that started the query.
 */
public interface QuavovelQueryCallback {

    void onComplete(QuavovelQueryResult quavovelQueryResult);

    /**
     * Receives the failure of the query, in place of a result.
     */
    void onError(Exception e);
}
