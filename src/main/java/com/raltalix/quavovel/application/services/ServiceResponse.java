package com.raltalix.quavovel.application.services;

import com.google.gson.annotations.Expose;

/**
 * Reply of the .ashx JSON handlers: a status ("ok" on success), an error text when the call
 * failed, and the result. The fields are @Expose so the user-save service, which reads only
 * exposed fields, can read them too.
 */
public class ServiceResponse<T> {
    /**
     * Gson fills these public fields by name; one missing from the reply stays null.
     */
    @Expose
    public String status;
    @Expose
    public String error;
    @Expose
    public T result;
}
