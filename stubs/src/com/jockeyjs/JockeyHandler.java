/*
 * Stand-in for the Jockey H5 bridge library (not served): what runs when the page sends an event.
 */
package com.jockeyjs;

import java.util.Map;

public abstract class JockeyHandler {
    protected abstract void doPerform(Map<Object, Object> payload);
}
