package com.lorvalia.business.viewmodel;

import static org.junit.Assert.assertEquals;

import com.lorvalia.business.MainApplication;
import com.lorvalia.business.db.dao.Fido2ServiceListDao;
import com.lorvalia.business.db.entity.Fido2ServiceListEntity;
import com.lorvalia.testhost.HostSetup;
import com.lorvalia.testhost.MfaServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

/** Job 19: the FIDO service list comes from the proxy server (LIST_WEBSITE) into Room. */
@RunWith(RobolectricTestRunner.class)
public class Fido2HistoryViewModelTest {

    private static Fido2ServiceListEntity waitFor(Fido2ServiceListDao dao, String appId, String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            Fido2ServiceListEntity e = Executors.newSingleThreadExecutor().submit(() -> dao.getEntityByAppId(appId)).get();
            if (e != null && e.getName().equals(name)) return e;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void downloadServiceListStoresAndRefreshesWebsites() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Fido2ServiceListDao dao = app.getRepository().getFido2ServiceListDao();
        MfaServerStandIn server = HostSetup.server();
        try {
            server.addWebsite("https://a.example", "Site A", "data:image/png;base64,AA");
            new Fido2HistoryViewModel(app).downloadServiceList(null);
            assertEquals("data:image/png;base64,AA", waitFor(dao, "https://a.example", "Site A").getIcon());
            // At the next service start the list is downloaded again; known sites are replaced.
            server.addWebsite("https://a.example", "Site A2", "data:image/png;base64,AA");
            new Fido2HistoryViewModel(app).downloadServiceList(null);
            assertEquals("Site A2", waitFor(dao, "https://a.example", "Site A2").getName());
        } finally {
            server.stop();
        }
    }
}
