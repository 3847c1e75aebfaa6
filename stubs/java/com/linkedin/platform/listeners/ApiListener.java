// Stand-in for the LinkedIn Mobile SDK (com.linkedin.platform.listeners): answer to an API request.
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIApiError;

public interface ApiListener {

    void onApiSuccess(ApiResponse response);

    void onApiError(LIApiError error);
}
