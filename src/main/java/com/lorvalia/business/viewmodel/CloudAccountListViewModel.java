/*
 * Publishes the list of registered cloud accounts, read from the Mfa SDK through Utils, to
 * observers of a single LiveData.
 */
package com.lorvalia.business.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.lorvalia.business.Utils;
import com.lorvalia.business.model.CloudAccount;
import com.lorvalia.utility.log.Logger;
import com.talrelio.mfasdk.Mfa;

import java.util.List;

public class CloudAccountListViewModel extends AndroidViewModel {
    private final MutableLiveData<List<CloudAccount>> cloudAccounts = new MutableLiveData<>();

    public CloudAccountListViewModel(Application application) {
        super(application);
    }

    // 外部监听
    public MutableLiveData<List<CloudAccount>> getObservableCloudAccounts() {
        return cloudAccounts;
    }

    // 外部接口，更新数据。
    public void postUpdate(Mfa mfa) {
        // A null mfa leaves the current list untouched and only logs a warning.
        if (mfa != null) {
            List<CloudAccount> accounts = Utils.getRegisteredCloudAccounts(mfa);
            Logger.i("CloudAccountListViewModel", "postUpdate count = " + accounts.size());

            // postValue lets postUpdate be called from any thread; observers receive the list on
            // the main thread.
            cloudAccounts.postValue(accounts);
        } else {
            Logger.w("CloudAccountListViewModel", "postUpdate > mfa is null");
        }
    }
}
