/*
 * Exercises the Room DAOs through DataRepository. The first test uses an in-memory AppDatabase
 * whose queries run inline on the test thread, and checks ordering, cascade deletes,
 * replace-on-duplicate and a LiveData join. The second test writes a version 1 schema file with
 * plain SQLite, reopens it through AppDatabase.buildDatabase and checks that the old rows survive
 * and the newer tables work. The helpers fill every entity field with fixed values, so only the
 * id, time or name varies between rows.
 */
package com.lorvalia.business.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.room.Room;

import com.lorvalia.business.AppExecutors;
import com.lorvalia.business.db.entity.ComputerDeviceEntity;
import com.lorvalia.business.db.entity.Fido2HistoryEntity;
import com.lorvalia.business.db.entity.Fido2HistoryJoinEntity;
import com.lorvalia.business.db.entity.Fido2ServiceListEntity;
import com.lorvalia.business.db.entity.PairedDeviceReportEntity;
import com.lorvalia.business.db.entity.UnlockHistoryEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

/** The Room DAOs on a real SQLite database opened through AppDatabase. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    /**
     * Only the machine id and the registration date vary; the other fields are fixed test values.
     */
    private static ComputerDeviceEntity device(String id, Date registered) {
        return new ComputerDeviceEntity(id, "HW", "CONTOSO", "alice", "alice", "Acme", "X1", 2, 1, registered, 0);
    }

    private static Fido2ServiceListEntity service(String appId, String name) {
        Fido2ServiceListEntity s = new Fido2ServiceListEntity();
        s.setAppId(appId);
        s.setName(name);
        s.setIcon("data:image/png;base64,AA");
        return s;
    }

    @Test
    public void daosStoreAndQuery() {
        AppDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries().setQueryExecutor(Runnable::run).build();
        DataRepository repository = new DataRepository(db);
        // PC2 is inserted first but registered later (2000 ms against 1000 ms), so getting PC1
        // back shows the "first" device is chosen by registration time, not by insertion order.
        repository.insertComputerDevice(device("PC2", new Date(2000)), device("PC1", new Date(1000)));
        assertEquals("PC1", repository.loadFirstPairedComputerDeviceSync().getMachineId());
        // Two histories at 10 ms and 20 ms: newest first puts the "Failed" row at index 0.
        repository.insertUnlockHistory(new UnlockHistoryEntity("PC1", "", "Success", new Date(10)),
                new UnlockHistoryEntity("PC1", "", "Failed", new Date(20)));
        assertEquals("Failed", repository.loadUnlockHistoriesSync("PC1").get(0).getStatus()); // newest first
        // Deleting the device removes its unlock histories through the foreign key's ON DELETE
        // CASCADE.
        repository.deleteComputerDevices(repository.loadComputerDeviceSync("PC1"));
        assertTrue(repository.loadUnlockHistoriesSync("PC1").isEmpty()); // cascade

        repository.insertPairedDeviceReport(new PairedDeviceReportEntity("alice", "15", "PC2", "X1", "Acme", new Date(5)),
                new PairedDeviceReportEntity("bob", "15", "PC3", "X1", "Acme", new Date(6)));
        assertEquals(2, repository.loadPairedDeviceReportsSync().size());
        // Deleting by the first report's user id leaves only the other user's report.
        repository.deletePairedDeviceReports("alice");
        assertEquals("bob", repository.loadPairedDeviceReportsSync().get(0).getUserId());

        repository.getFido2ServiceListDao().insert(service("app1", "Old"));
        repository.getFido2ServiceListDao().insert(service("app1", "New")); // a repeated download replaces
        // An unknown app id gives null rather than an exception.
        assertNull(repository.getFido2ServiceListDao().getEntityByAppId("app2"));
        Fido2HistoryEntity history = new Fido2HistoryEntity();
        history.setKeyId("key1");
        history.setAppId("app1");
        history.setTs_reg(new Date(7));
        repository.getFido2HistoryDao().insert(history);
        assertEquals(1, repository.getFido2HistoryDao().getCount());
        // Room's LiveData computes only while observed; the empty observer starts it, and idling
        // the main looper delivers the first value.
        LiveData<List<Fido2HistoryJoinEntity>> joined = repository.getFido2HistoryDao().loadHistoryWithService();
        joined.observeForever(list -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // The joined service name "New" confirms that the second insert replaced the first row
        // instead of adding one.
        assertEquals("New", joined.getValue().get(0).serviceEntity.get(0).getName());
        assertEquals(new Date(7), joined.getValue().get(0).historyEntity.getTs_reg());
    }

    /** A version 1 file (before request_serial_no and the report and FIDO tables) opens as version 3. */
    @Test
    public void migratesVersion1To3() throws Exception {
        // The file is written under the name that AppDatabase.buildDatabase is relied on to open,
        // so the builder finds an existing version 1 database.
        java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath("computer-devices-db");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 1 schema has no request_serial_no column and no report or FIDO tables; the
        // migration has to add them.
        v1.execSQL("CREATE TABLE `computer_devices` (`machine_id` TEXT NOT NULL, `hardware_id` TEXT, `domain_name` TEXT, `account_name` TEXT, `user_name` TEXT, `manufacturer` TEXT, `model_name` TEXT, `platform` INTEGER NOT NULL, `mfa_account_info` TEXT, `unlock_mode` INTEGER NOT NULL, `registered_time` INTEGER, `first_unlock_time` INTEGER, `last_active_time` INTEGER, PRIMARY KEY(`machine_id`))");
        v1.execSQL("CREATE TABLE `unlock_histories` (`unlock_time` INTEGER, `machine_id` TEXT, `status` TEXT, `location` TEXT, PRIMARY KEY(`unlock_time`), FOREIGN KEY(`machine_id`) REFERENCES `computer_devices`(`machine_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        v1.execSQL("CREATE INDEX `index_unlock_histories_machine_id` ON `unlock_histories` (`machine_id`)");
        // Only the NOT NULL columns and the domain get values, the least an old row could hold.
        v1.execSQL("INSERT INTO computer_devices (machine_id, domain_name, platform, unlock_mode) VALUES ('OLD', 'CONTOSO', 1, 2)");
        // setVersion writes SQLite's user_version, which Room reads to pick the migrations it must
        // run.
        v1.setVersion(1);
        v1.close();

        AppDatabase db = AppDatabase.buildDatabase(RuntimeEnvironment.getApplication(), new AppExecutors());
        DataRepository repository = new DataRepository(db);
        // get() waits for the task and rethrows a failed assertion wrapped in an
        // ExecutionException, so the test still fails.
        Executors.newSingleThreadExecutor().submit(() -> { // Room refuses the main thread
            ComputerDeviceEntity old = repository.loadComputerDeviceSync("OLD");
            assertEquals("CONTOSO", old.getDomainName());
            // The column added by the migration reads 0 for a row that existed before it.
            assertEquals(0, old.getRequestSerialNo());
            repository.insertPairedDeviceReport(new PairedDeviceReportEntity("alice", "15", "OLD", "X1", "Acme", new Date()));
            // The report table starts empty after migration, so the first generated id is 1.
            assertEquals(1, repository.loadPairedDeviceReportsSync().get(0).getId());
            repository.getFido2ServiceListDao().insert(service("app1", "One"));
            return null;
        }).get();
        db.close();
    }
}
