/*
 * An empty public class with no fields or methods.
 */
package com.adventnet.management.log;

public class LogBaseWriter {
}
