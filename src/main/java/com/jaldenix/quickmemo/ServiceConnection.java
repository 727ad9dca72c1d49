/*
 * Empty class with no fields or methods, holding no behavior.
 */
package com.jaldenix.quickmemo;

public class ServiceConnection {
}
