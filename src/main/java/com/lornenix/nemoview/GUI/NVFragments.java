package com.lornenix.nemoview.GUI;

/**
 * Interface to be implemented by all fragments to be able to handle them properly
 */

public interface NVFragments {
    /**
     * Refreshes the fragment's status display.
     */
    public void displayInfo();
}
