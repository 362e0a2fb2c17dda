/*
 * Declares IcApi, a public class with no fields or methods.
 */
package com.alletix.icouse.model.api;

public class IcApi {
}
