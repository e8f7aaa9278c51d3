/*
 * Adapts Android view clicks to one shared Listener, passing along the buttonId fixed at
 * construction so a single listener can tell which of several views was clicked.
 */
package com.lorvalia.business.generated.callback;

public final class OnClickListener implements android.view.View.OnClickListener{
    final Listener listener;
    final int buttonId;
    public OnClickListener(Listener listener, int buttonId){
        this.listener = listener;
        this.buttonId = buttonId;
    }
    @Override
    public void onClick(android.view.View __view){
        listener._internalCallbackOnClick(buttonId, __view);
    }
    public interface Listener{
        void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0);
    }
}
