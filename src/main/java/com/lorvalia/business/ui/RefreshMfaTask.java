/*
 * Reloads the MFA account list on the given MainActivity, hides its busy indicator, and, when
 * constructed with back set to true, also triggers the activity's back navigation, in that order.
 */
package com.lorvalia.business.ui;

class RefreshMfaTask implements Runnable{
    final MainActivity activity;
    final boolean goBack;
    RefreshMfaTask(MainActivity aty, boolean back){
        activity = aty;
        goBack = back;
    }

    @Override
    public void run() {
        activity.refreshMfaAccountList();
        activity.showBusyIndicator(false);
        if (goBack) activity.onBackPressed();
    }
}
