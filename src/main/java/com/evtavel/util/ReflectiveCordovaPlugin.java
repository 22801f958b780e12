/*
 * Dispatches Cordova execute calls by reflection. The action name selects a
 * CordovaMethod-annotated method of the runtime class, which receives only the CallbackContext, so
 * the JS arguments are never passed on.
 */
package com.evtavel.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * CordovaPlugin whose execute runs the {@link CordovaMethod} method named by the action,
 * private ones included, handing it the CallbackContext.
 */
public abstract class ReflectiveCordovaPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // getDeclaredMethods lists only methods declared by the runtime class itself, so annotated
        // methods inherited from a superclass are never matched.
        for (Method method : getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(CordovaMethod.class) || !method.getName().equals(action)) {
                continue;
            }
            try {
                method.setAccessible(true);
                // The target must take exactly one CallbackContext parameter.
                method.invoke(this, callbackContext);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                // A JSONException thrown by the action is unwrapped so execute can rethrow it as
                // declared; any other cause is wrapped in an unchecked exception.
                if (e.getCause() instanceof JSONException) {
                    throw (JSONException) e.getCause();
                }
                throw new RuntimeException(e.getCause());
            }
            return true;
        }
        // No such action: not handled.
        return false;
    }
}
