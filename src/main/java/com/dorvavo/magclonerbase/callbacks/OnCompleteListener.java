/*
 * Callback interface with a single method, taking no arguments, that callers run on completion.
 */
package com.dorvavo.magclonerbase.callbacks;

public interface OnCompleteListener {
    public void onComplete();
}
