/*
 * Keeps the list of computer devices as LiveData obtained from the DataRepository and republishes
 * it after inserts, removals or explicit refreshes. Each mutator fetches the repository through a
 * weak reference, applies the change, then reloads the whole list synchronously and posts it.
 */
package com.lorvalia.business.viewmodel;

import android.app.Application;

import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.lorvalia.business.MainApplication;
import com.lorvalia.business.db.DataRepository;
import com.lorvalia.business.db.entity.ComputerDeviceEntity;

import java.lang.ref.WeakReference;
import java.util.List;

public class ComputerDeviceListViewModel extends AndroidViewModel {
    private WeakReference<DataRepository> repositoryRef;
    private final MutableLiveData<List<ComputerDeviceEntity>> computerDevices;

    public ComputerDeviceListViewModel(Application application) {
        super(application);

        DataRepository _repository = ((MainApplication)application).getRepository();
        repositoryRef = new WeakReference<>(_repository);

        // The repository's LiveData is cast to MutableLiveData so this class can post to it; a
        // different LiveData type would throw here.
        computerDevices = (MutableLiveData<List<ComputerDeviceEntity>>)_repository.loadComputerDevices();
    }

    private void publishDevices(DataRepository repository) {
        // The synchronous load runs on the calling thread, and postValue hands the result to
        // observers on the main thread.
        List<ComputerDeviceEntity> devices = repository.loadComputerDevicesSync();
        computerDevices.postValue(devices);
    }

    @Nullable
    private DataRepository getRepository() {
        DataRepository repository = null;
        if (repositoryRef != null) {
            repository = repositoryRef.get();
        }

        return repository;
    }

    public MutableLiveData<List<ComputerDeviceEntity>> getObservableComputerDevices() {
        return computerDevices;
    }

    /**
     * If the weak reference has been cleared, insert, remove and postUpdate all do nothing and
     * report no error.
     */
    public void insert(ComputerDeviceEntity device) {
        DataRepository _repository = getRepository();
        if (_repository != null) {
            _repository.insertComputerDevice(device);
            publishDevices(_repository);
        }
    }

    public void postUpdate() {
        DataRepository _repository = getRepository();
        if (_repository != null) {
            publishDevices(_repository);
        }
    }

    public void remove(ComputerDeviceEntity device) {
        DataRepository _repository = getRepository();
        if (_repository != null) {
            _repository.deleteComputerDevices(device);
            publishDevices(_repository);
        }
    }
}
