/*
 * Holds one cloud account parsed from a JSON string and loads its MFA sign-in history through the
 * Mfa SDK. The factory passes the JSON and the Mfa instance to the constructor. loadMfaHistories
 * starts the asynchronous request, and the inner callback writes the parsed history list and any
 * error text into two LiveData fields that the getters expose. The error and success branches all
 * set the history list, which is empty on failure, so observers get a list for each handled reply.
 */
package com.lorvalia.business.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.lorvalia.business.R;
import com.lorvalia.business.model.CloudAccount;
import com.lorvalia.business.model.MFASignInHistory;
import com.lorvalia.business.model.MfaDefines;
import com.lorvalia.utility.log.Logger;
import com.talrelio.mfasdk.ISdkCallback;
import com.talrelio.mfasdk.Mfa;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudAccountDetailViewModel extends AndroidViewModel {
    private final String tag = CloudAccountDetailViewModel.class.getSimpleName();
    private Mfa mfa;
    private CloudAccount account;

    // 只处理单个cloudAccount数据
    public ObservableField<CloudAccount> cloudAccount = new ObservableField<>();

    // 异步加载的历史登录记录
    private MediatorLiveData<List<MFASignInHistory>> signInHistories;
    // 历史登录记录错误返回信息
    private MediatorLiveData<String> historyInfo;

    /**
     * If accountInfo is not valid JSON, the exception is swallowed and account and both LiveData
     * fields stay null, so the getters then return null.
     */
    public CloudAccountDetailViewModel(@NonNull Application application, String accountInfo, Mfa mfa) {
        super(application);
        this.mfa = mfa;
        try {
            account = new CloudAccount(new JSONObject(accountInfo));
            cloudAccount.set(account);

            signInHistories = new MediatorLiveData<>();
            // Starting at null keeps "not loaded yet" distinct from the empty list that the
            // callback sets on failure.
            signInHistories.setValue(null);
            historyInfo = new MediatorLiveData<>();
            historyInfo.setValue(null);
        } catch (JSONException exception) {
        }
    }

    public LiveData<String> getObservableHistory() {
        return historyInfo;
    }

    public LiveData<List<MFASignInHistory>> getObservableSignInHistories() {
        return signInHistories;
    }

    /**
     * Returns true once the request is handed to the SDK, not when the history arrives; the result
     * comes later through HistoryCallback. It returns false only when account.accountInfo fails to
     * parse.
     */
    public boolean loadMfaHistories() {
        boolean ret = false;
        try {
            JSONObject jsonParameters = new JSONObject(account.accountInfo);
            this.mfa.mfaGetAccountSigninHistory(jsonParameters, new CloudAccountDetailViewModel.HistoryCallback());
            ret = true;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * setValue must run on the main thread, as must the callback's writes below.
     */
    public void setObservableSignInHistoriesValue(List<MFASignInHistory> histories) {
        signInHistories.setValue(histories);
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        @NonNull
        private final Application mApp;
        private final String accountInfo;
        private final Mfa mfa;

        public Factory(@NonNull Application app, String accountInfo, Mfa mfa) {
            mApp = app;
            this.accountInfo = accountInfo;
            this.mfa = mfa;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // modelClass is ignored and every request builds this view model, so the factory must
            // only be used for it.
            return (T)new CloudAccountDetailViewModel(mApp, accountInfo, mfa);
        }
    }

    private class HistoryCallback implements ISdkCallback {
        @Override
        public void onResult(int errorCode, int platformCode, Object szInformation) {
            Logger.log(Logger.LogLevel.Debug, tag, "MfaGetHistoryCallback onResult()... " +
                    "resultCode: " + String.valueOf(errorCode) +
                    ", protocolResultCode: " + String.valueOf(platformCode)
            );

            if (errorCode != 0 || szInformation == null) {
                historyInfo.setValue(getApplication().getString(R.string.history_info_unknown));
                signInHistories.setValue(new ArrayList<>());
                return;
            }

            Logger.log(Logger.LogLevel.Debug, tag,"MfaGetHistoryCallback onResult()... success, data: "
                    + szInformation
            );
            try {
                // The payload is read as a JSON string carrying statusCode and, on success, a
                // history array.
                JSONObject jsonObject = new JSONObject((String)szInformation);

                int code = jsonObject.getInt("statusCode");
                switch (code) {
                    // Success leaves historyInfo unchanged, so an earlier error text stays until
                    // it is replaced.
                    case MfaDefines.SERVER_RESPONSE_STATUS_SUCCESS:/*SUCCESS*/ {
                        List<MFASignInHistory> histories = new ArrayList<>();

                        JSONArray jsonHistories = jsonObject.getJSONArray("history");
                        for (int i = 0; i < jsonHistories.length(); i++) {
                            // A malformed entry is logged and skipped, so one bad item does not
                            // drop the rest: three items with the second one broken give a
                            // two-item list.
                            try {
                                JSONObject jsonItem = jsonHistories.getJSONObject(i);
                                histories.add(new MFASignInHistory(jsonItem));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        signInHistories.setValue(histories);
                        return;
                    }

                    case MfaDefines.SERVER_RESPONSE_STATUS_INVALID:
                        historyInfo.setValue(getApplication().getString(R.string.history_info_invalid));
                        signInHistories.setValue(new ArrayList<>());
                        return;

                    case MfaDefines.SERVER_RESPONSE_STATUS_NO_ACCOUNT:
                        historyInfo.setValue(getApplication().getString(R.string.history_info_no_account));
                        signInHistories.setValue(new ArrayList<>());
                        return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached for any statusCode other than the three handled ones and for JSON errors,
            // such as a missing statusCode or history key.
            historyInfo.setValue(getApplication().getString(R.string.history_info_unknown));
            signInHistories.setValue(new ArrayList<>());
        }
    }
}
