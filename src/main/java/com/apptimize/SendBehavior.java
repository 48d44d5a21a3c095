/*
 * Two send modes that travel with requests to the event sync manager's handleRequest.
 */
package com.apptimize;

enum SendBehavior {
    IMMEDIATE, DEFERRED
}
