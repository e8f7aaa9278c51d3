/*
 * Gives the app one access point to AppDatabase's DAOs. The device list is exposed as a
 * MediatorLiveData fed from the DAO's observable loadAll query. Every other method forwards
 * straight to a DAO call: the Sync variants return plain values on the calling thread, and the two
 * FIDO2 DAOs are handed out as they are.
 */
package com.lorvalia.business.db;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.lorvalia.business.db.dao.Fido2HistoryDao;
import com.lorvalia.business.db.dao.Fido2ServiceListDao;
import com.lorvalia.business.db.entity.ComputerDeviceEntity;
import com.lorvalia.business.db.entity.PairedDeviceReportEntity;
import com.lorvalia.business.db.entity.UnlockHistoryEntity;

import java.util.List;

public class DataRepository {
    /**
     * The process-wide instance that getInstance sets.
     */
    private static DataRepository instance;

    private final AppDatabase database;
    private MediatorLiveData<List<ComputerDeviceEntity>> computerDevices;

    /**
     * Subscribes to loadAll once, for the whole life of the repository. Each emitted list is
     * forwarded only when getDatabaseCreated() already holds a value, so lists that arrive earlier
     * are dropped rather than queued.
     */
    public DataRepository(final AppDatabase database) {
        this.database = database;
        computerDevices = new MediatorLiveData<>();
        computerDevices.addSource(this.database.computerDeviceDao().loadAll(),
                productEntities -> {
                    if (this.database.getDatabaseCreated().getValue() != null) {
                        computerDevices.postValue(productEntities);
                    }
                });
    }

    /**
     * Only the call that creates the instance uses the database argument; later calls return the
     * existing repository whatever they pass.
     */
    public static DataRepository getInstance(final AppDatabase database) {
        if (instance == null) {
            synchronized (DataRepository.class) {
                if (instance == null) {
                    instance = new DataRepository(database);
                }
            }
        }
        return instance;
    }

    public LiveData<List<ComputerDeviceEntity>> loadComputerDevices() {
        return computerDevices;
    }

    /**
     * Runs the query on the calling thread and returns the list directly, unlike the observable
     * loadComputerDevices.
     */
    public List<ComputerDeviceEntity> loadComputerDevicesSync() {
        return database.computerDeviceDao().loadAllSync();
    }

    public LiveData<ComputerDeviceEntity> loadComputerDevice(String id) {
        return database.computerDeviceDao().loadComputerDevice(id);
    }

    public ComputerDeviceEntity loadComputerDeviceSync(String id) {
        return database.computerDeviceDao().loadComputerDeviceSync(id);
    }

    public ComputerDeviceEntity loadFirstUnlockedComputerDeviceSync() {
        return database.computerDeviceDao().loadFirstUnlockedComputerDeviceSync();
    }

    public ComputerDeviceEntity loadFirstPairedComputerDeviceSync() {
        return database.computerDeviceDao().loadFirstPairedComputerDeviceSync();
    }

    public LiveData<List<UnlockHistoryEntity>> loadUnlockHistories(String id) {
        return database.unlockHistoryDao().loadUnlockHistories(id);
    }

    public List<UnlockHistoryEntity> loadUnlockHistoriesSync(String id) {
        return database.unlockHistoryDao().loadUnlockHistoriesSync(id);
    }

    public List<PairedDeviceReportEntity> loadPairedDeviceReportsSync() {
        return database.pairedDeviceReportDao().loadAllSync();
    }

    public void insertComputerDevice(ComputerDeviceEntity... entity) {
        database.computerDeviceDao().insertAll(entity);
    }

    public void updateComputerDevices(List<ComputerDeviceEntity> entity) {
        database.computerDeviceDao().updateAll(entity);
    }

    public void updateComputerDevices(ComputerDeviceEntity... entity) {
        database.computerDeviceDao().updateAll(entity);
    }

    public void deleteComputerDevices(List<ComputerDeviceEntity> entity) {
        database.computerDeviceDao().deleteAll(entity);
    }

    public void deleteComputerDevices(ComputerDeviceEntity... entity) {
        database.computerDeviceDao().deleteAll(entity);
    }

    public void insertUnlockHistory(UnlockHistoryEntity... entity) {
        database.unlockHistoryDao().insertAll(entity);
    }

    public void insertPairedDeviceReport(PairedDeviceReportEntity... pairedDeviceReport) {
        database.pairedDeviceReportDao().insertAll(pairedDeviceReport);
    }

    /**
     * Finds the reports for userName with one DAO query, then deletes exactly those entities in a
     * second call.
     */
    public void deletePairedDeviceReports(String userName) {
        List<PairedDeviceReportEntity> entities = database.pairedDeviceReportDao().loadPairedDeviceReportsSync(userName);
        database.pairedDeviceReportDao().deleteAll(entities);
    }

    public void deletePairedDeviceReports(PairedDeviceReportEntity... pairedDeviceReport) {
        database.pairedDeviceReportDao().deleteAll(pairedDeviceReport);
    }

    /**
     * Hands callers the FIDO2 DAOs themselves, since this class has no wrapper methods for those
     * tables.
     */
    public Fido2ServiceListDao getFido2ServiceListDao() {
        return database.fido2ServiceListDao();
    }

    public Fido2HistoryDao getFido2HistoryDao() {
        return database.fido2RegHistoryDao();
    }
}
