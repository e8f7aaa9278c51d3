/*
 * Shows a FIDO2 registration history and keeps a cached "is registered" flag for the app. The
 * history list is a LiveData from the history DAO, fetched once in the constructor. A background
 * thread looks up the stored "Others" service row and writes it to a field that the getter reads;
 * the getter returns a built fallback until that row arrives. Service names and icons come from a
 * server request whose website entries are inserted one at a time into the service list DAO. The
 * registration flag is stored in default SharedPreferences as a count of history rows rather than
 * as a boolean.
 */
package com.lorvalia.business.viewmodel;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lorvalia.business.AppExecutors;
import com.lorvalia.business.MainApplication;
import com.lorvalia.business.db.DataRepository;
import com.lorvalia.business.db.entity.Fido2HistoryJoinEntity;
import com.lorvalia.business.db.entity.Fido2ServiceListEntity;
import com.lorvalia.business.model.GTToken;
import com.lorvalia.business.model.Globals;
import com.lorvalia.business.proxy.Command;
import com.lorvalia.business.proxy.ProxyHandler;
import com.lorvalia.business.proxy.Response;
import com.lorvalia.business.proxy.Utils;
import com.lorvalia.utility.log.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fido2HistoryViewModel extends AndroidViewModel {
    /**
     * appId for history entries with no known service; used both to look up the stored row and as
     * appId and name of the fallback entity.
     */
    public static final String UNKNOWN_SERVICE_ID = "Others";
    /**
     * Key is prefixed with the class name and holds an int count; any value above 0 means
     * registered.
     */
    private static final String PREF_FIDO2_REG_COUNT_KEY = Fido2HistoryViewModel.class.getName() + "_PREF_FIDO2_REG_COUNT";

    private final String tag = Fido2HistoryViewModel.class.getSimpleName();
    private LiveData<List<Fido2HistoryJoinEntity>> historyList;
    /**
     * Null until the background lookup returns, and stays null if no stored row has the "Others"
     * appId.
     */
    private Fido2ServiceListEntity unknownServiceEntity;

    private MainApplication mainApplication;
    private DataRepository repository;

    public Fido2HistoryViewModel(Application application) {
        super(application);
        mainApplication = (MainApplication) application;
        repository = mainApplication.getRepository();
        // The lookup only starts a thread, so the constructor does not wait for it before fetching
        // the history LiveData.
        loadUnknownServiceEntity();
        historyList = repository.getFido2HistoryDao().loadHistoryWithService();
    }

    private void loadUnknownServiceEntity() {
        new Thread() {
            public void run() {
                Logger.log(Logger.LogLevel.Debug, tag, "loadUnknownServiceIcon()...");
                unknownServiceEntity = repository.getFido2ServiceListDao().getEntityByAppId(UNKNOWN_SERVICE_ID);
            };
        }.start();
    }

    /**
     * Static so it can run without a ViewModel instance; it copies the DAO row count into
     * preferences, so 3 history rows store 3 and isFido2Registered then returns true.
     */
    public static void checkFido2RegisteredCountAsync(Application application) {
        new Thread() {
            @Override
            public void run() {
                int regCount = ((MainApplication)application).getRepository().getFido2HistoryDao().getCount();
                Logger.log(Logger.LogLevel.Debug, "Fido2HistoryViewModel", "regCount = " + regCount);
                PreferenceManager.getDefaultSharedPreferences(application).edit()
                        .putInt(PREF_FIDO2_REG_COUNT_KEY, regCount)
                        .apply();
            }
        }.start();
    }

    /**
     * Reads only the cached preference and never queries the database; a missing key defaults to
     * 0, so it reports not registered until a count check or setFido2Registered has written a
     * value.
     */
    public static boolean isFido2Registered(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_FIDO2_REG_COUNT_KEY, 0) > 0;
    }

    /**
     * Writes 1 or 0 in place of the real count; the next checkFido2RegisteredCountAsync replaces
     * it with the actual row count. apply updates the in-memory preferences at once, so the read
     * in the log line already sees the new value.
     */
    public static void setFido2Registered(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_FIDO2_REG_COUNT_KEY, val ? 1 : 0)
                .apply();
        Logger.log(Logger.LogLevel.Error, "Fido2HistoryViewModel", "setFido2Registered = " + isFido2Registered(context));
    }

    /**
     * Runs the request on the executor returned by networkIO(); a null appId sends the request
     * without an appId field.
     */
    public void downloadServiceList(String appId) {
        DownloadServiceListTask task = new DownloadServiceListTask(appId);
        new AppExecutors().networkIO().execute(task);
    }

    public LiveData<List<Fido2HistoryJoinEntity>> getHistoryList() {
        return historyList;
    }

    /**
     * Returns the stored row once the background lookup has set it; otherwise a new fallback
     * entity is built on every call.
     */
    public Fido2ServiceListEntity getUnknownServiceEntity() {
        if (unknownServiceEntity != null)
            return unknownServiceEntity;

        // Fallback entity with a built-in icon when none is stored yet
        Fido2ServiceListEntity entity = new Fido2ServiceListEntity();
        entity.setAppId(UNKNOWN_SERVICE_ID);
        entity.setName(UNKNOWN_SERVICE_ID);
        // The icon is kept as a data URI string with inline base64 PNG bytes.
        entity.setIcon("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACwAAAAsCAYAAAAehFoBAAAAAXNSR0IArs4c6QAAAo9JREFUWAntl79rFEEUx797d7u5RPxBEmJARU6TKmKTgIhFTCH2NqL4H4gWooUWgggWWojY2aZIZZFCDJJCkSAErjEnJidGA4K/Yzhj9nK77vomRbw7dnbnDbuBwEx1M/fmvc9+9/tmd62QBrbRyG0j1g1UA5z1HTMKG4XbFDCWaBMk9alROHVJ2xIW2ubsaXU1xKtfAT6uhdiRBy4cKKC/g51GeYOl+y4xuxLgSsXDzHLQUoyYcX5/HneHnEzA2cAC79obD/ff+4h7a9pLKj851oHhPem2CRv4dtXHzXmvRVXZpIvkrowVUeqyZCHsdRaw8OnAdB1/GWVGe3J4fiI9U7Oa7s47jwUrruvFzwBvqTFdusqaF8IhhxzvzkFXc5bCPU9dLKu5oeUe9DrAj8b/paO7LNwYtHF2n2hR3lDuiFUfWrACpxlWzF/XQpwrN/BoiZIyRyLwCil6ec7DoWmXmTo+XJwwIq/IzxmxwF/WyW8v63j4wcf3plvKKRAXu05n5OPPnBYGpMDCAidn6pinhslyzNVaHzxJtaTAtxY8LGQMK+AeLPo4M9tQtob0lOibcjOxgUzBIzstlEeLG8eeLEasRyr8lbybhWfjQCq/Q4x/SvZzJHAjyNa3MvBJhQaMBO4vWnB0H0UyGoX1xbXkBowEtgn2VF/kXwpl9UM688kqSakulWz9ypo7x3qlOJsZpRGnSeGrh1nvRptJdX4IC14sJdeTAoui94ZsXB8sRB8lOlSSPeLTamLEwcHOZEtIz+Hm3EtuiGffApTps6j6J0Bah0iO+IZ3050csCG+UFSGErBKoq2KibXEVkFw6hhgjlo6sUZhHdU4e4zCHLV0Yo3COqpx9hiFOWrpxP4D9zHEITUCefAAAAAASUVORK5CYII=");
        return entity;
    }

    /**
     * Inner, non-static class so it can use mainApplication, repository and tag from the
     * ViewModel.
     */
    private class DownloadServiceListTask implements Runnable {
        private String serviceId = null;

        public  DownloadServiceListTask(String appId) {
            serviceId = appId;
        }

        @Override
        public void run() {
            try {
                Logger.log(Logger.LogLevel.Debug, tag, "start DownloadServiceListTask ...");
                String userId = Globals.getPreferenceString(mainApplication, "UserId");
                // The request sends the saved UserId and the device's ANDROID_ID as uid.
                String deviceId = Settings.Secure.getString(mainApplication.getContentResolver(), Settings.Secure.ANDROID_ID);

                JSONObject jsonMessage = new JSONObject();
                jsonMessage.put("userId", userId);
                jsonMessage.put("uid", deviceId);
                if (serviceId != null) jsonMessage.put("appId", serviceId);

                // The mail sign key is passed to ProxyHandler as a hex string, or as null when no
                // key is stored.
                byte[] sign_key = GTToken.getInstance(mainApplication).getMailSignKey();
                ProxyHandler proxyHandler = new ProxyHandler(mainApplication, sign_key == null ? null : Utils.byte2Hex(sign_key));
                proxyHandler.doPost(Command.LIST_WEBSITE, jsonMessage.toString(), (respCode, respContent) -> {
                    Logger.log(Logger.LogLevel.Debug, tag, "okhttp respCode: " + respCode);
                    // Any non-zero respCode is logged as a connection failure and nothing is
                    // parsed.
                    if (respCode != 0) {
                        Logger.log(Logger.LogLevel.Error, tag, "RESTful connection error");
                    } else {
                        try {
                            // Gson reads only status and errorCode; the same text is parsed again
                            // with org.json to walk the websites array.
                            Response response = new Gson().fromJson(respContent, Response.class);
                            if (response.status) {
                                JSONObject jsonResponse = new JSONObject(respContent);
                                JSONArray websites = jsonResponse.getJSONArray("websites");
                                Logger.log(Logger.LogLevel.Debug, tag, "WebSite = " + websites.length());
                                // A website missing appId, name or icon makes getString throw,
                                // which stops the loop; rows inserted before it stay in the
                                // database.
                                for (int i = 0; i < websites.length(); i++) {
                                    JSONObject website = websites.getJSONObject(i);
                                    Fido2ServiceListEntity entity = new Fido2ServiceListEntity();
                                    entity.setAppId(website.getString("appId"));
                                    entity.setName(website.getString("name"));
                                    entity.setIcon(website.getString("icon"));
                                    repository.getFido2ServiceListDao().insert(entity);
                                    Logger.log(Logger.LogLevel.Debug, tag, "Insert {appId:" + entity.getAppId() + ", name:" + entity.getName());
                                }
                            } else {
                                Logger.log(Logger.LogLevel.Error, tag, "GTServer return error: " + response.errorCode);
                            }
                        } catch (Exception e) {
                            // Parse and insert failures are printed only; there is no retry.
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // Failures while building or sending the request are printed and the task ends.
                e.printStackTrace();
            }
        }
    }
}
