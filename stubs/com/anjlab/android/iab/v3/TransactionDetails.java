// Stand-in for the billing library's purchase details (billing does not run here).
package com.anjlab.android.iab.v3;

/**
 * Empty here; the library's class carries the purchase's details.
 */
public class TransactionDetails {
}
