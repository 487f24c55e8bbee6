/*
 * Runs the subclass's doRun from a final run that catches every Throwable and prints its stack
 * trace instead of letting it propagate.
 */
package com.velbeno.gifshow.util;

public abstract class SafeRunnable implements Runnable {

    @Override
    public final void run() {
        try {
            doRun();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected abstract void doRun();
}
