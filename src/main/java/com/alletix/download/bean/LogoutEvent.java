/*
 * Empty marker event; subscribers react to its type alone.
 */
package com.alletix.download.bean;

public class LogoutEvent {
}
