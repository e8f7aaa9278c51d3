/*
 * Exposes one computer device and its unlock history, both loaded as LiveData from the
 * application's DataRepository for a fixed deviceId, plus an ObservableField for data binding. The
 * factory supplies the deviceId. Both queries run once in the constructor, so the getters return
 * the same LiveData instances for the view model's life.
 */
package com.lorvalia.business.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.lorvalia.business.MainApplication;
import com.lorvalia.business.db.DataRepository;
import com.lorvalia.business.db.entity.ComputerDeviceEntity;
import com.lorvalia.business.db.entity.UnlockHistoryEntity;

import java.lang.ref.WeakReference;
import java.util.List;

public class ComputerDeviceDetailViewModel extends AndroidViewModel {
    private final String deviceId;

    private final LiveData<ComputerDeviceEntity> computerDeviceSource;
    private final LiveData<List<UnlockHistoryEntity>> unlockHistorySource;

    /**
     * This field is not filled from the LiveData here; only setComputerDevice writes it, so a
     * caller must copy values in, for example from an observer.
     */
    public ObservableField<ComputerDeviceEntity> computerDevice = new ObservableField<>();

    public ComputerDeviceDetailViewModel(@NonNull Application application, String deviceId) {
        super(application);

        this.deviceId = deviceId;
        // Requires the Application to be MainApplication; otherwise this cast throws
        // ClassCastException.
        DataRepository repository = ((MainApplication)application).getRepository();
        new WeakReference<>(repository);

        computerDeviceSource = repository.loadComputerDevice(this.deviceId);
        unlockHistorySource = repository.loadUnlockHistories(this.deviceId);
    }

    public LiveData<ComputerDeviceEntity> getObservableComputerDevice() {
        return computerDeviceSource;
    }

    public LiveData<List<UnlockHistoryEntity>> getObservableUnlockHistories() {
        return unlockHistorySource;
    }

    public void setComputerDevice(ComputerDeviceEntity computerDevice) {
        this.computerDevice.set(computerDevice);
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        @NonNull
        private final Application application;
        private final String deviceId;

        public Factory(@NonNull Application application, String deviceId) {
            this.application = application;
            this.deviceId = deviceId;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // modelClass is ignored, so this factory must only be asked for
            // ComputerDeviceDetailViewModel.
            return (T)new ComputerDeviceDetailViewModel(application, deviceId);
        }
    }
}
