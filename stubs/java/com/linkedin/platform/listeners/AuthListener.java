// Stand-in for the LinkedIn Mobile SDK (com.linkedin.platform.listeners): answer to a sign-in.
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIAuthError;

public interface AuthListener {

    void onAuthSuccess();

    void onAuthError(LIAuthError error);
}
