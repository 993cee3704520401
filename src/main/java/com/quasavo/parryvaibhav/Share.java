/*
 * Two mutable static fields that any code can read or write as shared state.
 */
package com.quasavo.parryvaibhav;

public class Share {
public static String acceptint;
public static int Lastin;
}
