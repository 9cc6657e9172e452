/*
 * Single-method interface for views that can be made invisible or visible again.
 */
package com.jalvonix.cloudcam.ui;

public interface OptimizedInvisibility {
    public void setInvisible(boolean invisible);
}
