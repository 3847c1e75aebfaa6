/*
 * Creates and caches one service instance per class, building each by reflection through its
 * public constructor that takes a Context. CheckInService is created up front; any other service
 * is created on its first request, under a lock shared with the listing method. If construction
 * fails, the error is printed and nothing is cached. getDomainService then returns null, and a
 * later call tries again.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DomainServiceFactory {

    private Context context;

    private Map<Class, IDomainService> domainServiceList;

    private final Object domainServiceLocker = new Object();

    public DomainServiceFactory(Context context) {
        this.context = context;

        domainServiceList = new HashMap<>();

        registerDomainService(CheckInService.class);
    }

    private <T> void registerDomainService(Class<T> type) {

        try {
            if (!domainServiceList.containsKey(type)) {

                Constructor<T> cons = type.getConstructor(Context.class);
                IDomainService ds = (IDomainService) cons.newInstance(context);
                domainServiceList.put(type, ds);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getDomainService(Class<T> type) {

        synchronized (domainServiceLocker) {
            if (!domainServiceList.containsKey(type)) {
                registerDomainService(type);
            }

            return (T) domainServiceList.get(type);
        }
    }

    public Collection<IDomainService> getDomainServiceList() {
        synchronized (domainServiceLocker) {
            // Returns the map's live values view rather than a copy, so services registered later
            // show through it.
            return domainServiceList.values();
        }
    }
}
