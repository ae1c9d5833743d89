/*
 * Runs a purchase lookup through classes and methods found by reflection. A static start method on
 * the service class yields an object whose query method receives the product type string. That
 * result's filter method receives the product ids, and the extract method of the filter result
 * gives the returned value. Each step's result becomes the next call's target, so the methods must
 * fit that order, and a null at any step ends the chain with null.
 */
package billing.reflect;

import java.lang.reflect.Method;
import java.util.ArrayList;

import crash.CrashGuard;

public final class ReflectivePurchaseQuery {
    public static final PurchaseHelper Companion = new PurchaseHelper();
    public static ReflectivePurchaseQuery instance;
    /**
     * Targets of the query, filter and extract calls are cast to this class, so each must be an
     * instance of it.
     */
    public final Class clientClass;
    public final Method extractMethod;
    public final Method filterMethod;
    public final Method queryMethod;
    public final Class serviceClass;
    public final Method startMethod;

    public ReflectivePurchaseQuery(Class service, Class client, Method start, Method query, Method filter, Method extract) {
        this.serviceClass = service;
        this.clientClass = client;
        this.startMethod = start;
        this.queryMethod = query;
        this.filterMethod = filter;
        this.extractMethod = extract;
    }

    /**
     * Returns null when CrashGuard has disabled this instance or any step yields null; an error
     * escaping the chain is recorded.
     */
    public final Object query(ProductType type, ArrayList productIds) {
        Class cls = this.clientClass;
        if (CrashGuard.isDisabled(this)) {
            return null;
        }
        try {
            Object startResult = ReflectionUtils.invokeMethod(this.serviceClass, this.startMethod, null, new Object[0]);
            if (startResult == null) {
                return null;
            }
            Object queryResult = ReflectionUtils.invokeMethod(cls, this.queryMethod, startResult, new Object[]{type.value});
            if (queryResult == null) {
                return null;
            }
            Object filterResult = ReflectionUtils.invokeMethod(cls, this.filterMethod, queryResult, new Object[]{productIds});
            if (filterResult == null) {
                return null;
            }
            return ReflectionUtils.invokeMethod(cls, this.extractMethod, filterResult, new Object[0]);
        } catch (Throwable throwable) {
            CrashGuard.recordError(this, throwable);
            return null;
        }
    }
}
