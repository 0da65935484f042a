/*
 * Declares an empty class with no fields or behavior.
 */
package com.prinera.safeguest;

public class HistoryActivity {
}
