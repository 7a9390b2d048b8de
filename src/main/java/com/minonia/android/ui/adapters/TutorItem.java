/*
 * Declares a class that has no fields and no methods.
 */
package com.minonia.android.ui.adapters;

public class TutorItem {
   

    }
