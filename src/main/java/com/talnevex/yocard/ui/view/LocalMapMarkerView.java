/*
 * Declares an empty class with no fields or methods.
 */
package com.talnevex.yocard.ui.view;

public class LocalMapMarkerView {

}
