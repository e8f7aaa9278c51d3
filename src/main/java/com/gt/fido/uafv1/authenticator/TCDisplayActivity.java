/*
 * Shows a transaction text and blocks the calling thread until the user confirms, presses back, or
 * 30 seconds pass. showTransaction registers a non-exported receiver, starts this activity, and
 * waits on a private lock. sendResultAndFinish broadcasts the status, and the receiver stores it
 * and wakes the waiter. Without a broadcast the result stays TCD_USER_CANCELED, and a screen still
 * open is finished. The receiver runs on the main thread, so showTransaction must be called from
 * another thread.
 */
package com.gt.fido.uafv1.authenticator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorvalia.uafv1.client.R;
import com.gt.rpclientsdk.RPCode;

public class TCDisplayActivity extends Activity {

    /**
     * received lets the waiter skip wait() when the broadcast arrived before it began waiting.
     */
    private static final class ResultHolder {
        int statusCode;
        boolean received;
    }

    static final String TAG = TCDisplayActivity.class.getSimpleName();

    private static TCDisplayActivity instance;

    public static int showTransaction(Context context, String transactionText) {
        final ResultHolder holder = new ResultHolder();
        // This default is returned on timeout or interrupt.
        holder.statusCode = RPCode.TCD_USER_CANCELED;
        final Object lock = new Object();

        BroadcastReceiver resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "resultReceiver.onReceive()");
                holder.statusCode = intent.getIntExtra("EXTRA_ACTIVITY_RESULT", RPCode.TCD_USER_CANCELED);
                synchronized (lock) {
                    holder.received = true;
                    lock.notifyAll();
                }
            }
        };

        IntentFilter resultIntentFilter =
                new IntentFilter("gt.fido.uafv1.authenticator.BROADCAST_ACTION_ACTIVITY_RESULT");
        ContextCompat.registerReceiver(context, resultReceiver, resultIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent intent = new Intent(context, TCDisplayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_TRANSACTION_TEXT", transactionText);
        context.startActivity(intent);

        // Wait on holder.statusCode to continue
        synchronized (lock) {
            try {
                // Waits at most 30 000 ms. The received check avoids waiting the full time for a
                // notify that has already happened.
                if (!holder.received)
                    lock.wait(30 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // finish() sends no broadcast, and the receiver is about to be unregistered anyway, so the
        // returned code stays as it is.
        if(instance != null)
            instance.finish();

        // Unregister receiver
        context.unregisterReceiver(resultReceiver);

        return holder.statusCode;
    }

    TextView messageView;
    Button confirmButton;

    public void sendResultAndFinish(int statusCode) {
        // The action and extra names must match the filter and lookup in showTransaction.
        Intent intent = new Intent("gt.fido.uafv1.authenticator.BROADCAST_ACTION_ACTIVITY_RESULT");
        intent.putExtra("EXTRA_ACTIVITY_RESULT", statusCode);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        finish();
    }

    private class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            sendResultAndFinish(RPCode.SUCC);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is treated as a decline, the same as the timeout default.
        sendResultAndFinish(RPCode.TCD_USER_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tcdisplay);
        if(getActionBar() != null)
            getActionBar().setIcon(android.R.color.transparent);

        // Stored so that showTransaction can close the screen after a timeout. onDestroy clears
        // it.
        instance = this;

        // UI variables
        messageView = (TextView) findViewById(R.id.txt_transaction_text);
        confirmButton = (Button) findViewById(R.id.btn_transaction_confirm);

        // Transaction text passed by the caller
        String transactionText = getIntent().getStringExtra("EXTRA_TRANSACTION_TEXT");

        messageView.setText(transactionText);

        // Register listeners for the UI
        confirmButton.setOnClickListener(new ConfirmClickListener());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
