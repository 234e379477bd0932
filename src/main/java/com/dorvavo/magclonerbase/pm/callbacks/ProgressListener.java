/*
 * Callback that receives a progress value, named percent, as a float.
 */
package com.dorvavo.magclonerbase.pm.callbacks;

public interface ProgressListener {

    void onProgress(float percent);
}
