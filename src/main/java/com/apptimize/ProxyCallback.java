/*
 * Callback that receives an invoked method, its target object and a result, and returns an object.
 */
package com.apptimize;

import java.lang.reflect.Method;

interface ProxyCallback {

        Object intercept(Method m, Object thisObj, Object result);

}
