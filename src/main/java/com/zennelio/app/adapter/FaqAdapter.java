/*
 * Declares an empty class that has no fields or methods.
 */
package com.zennelio.app.adapter;

public class FaqAdapter {

}
