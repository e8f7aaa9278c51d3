/*
 * Provides a Runnable whose run method does nothing, for any place a task is required but no work
 * should happen.
 */
package com.lorvalia.business.ui;

class EmptyRunnable implements Runnable{
    @Override
    public void run() {
    }
}
