/*
 * Shows the app's settings as a dialog-styled fragment whose content is a RecyclerView built in
 * code. buildContentView asks buildAdapter for the rows and attaches itemClickListener, which
 * turns a row id into a web link, a screen or a version tap. The foreground-service row's switch
 * stores the preference and then binds to MainService to apply it. A static instance, set in
 * onCreateView and cleared in onDestroyView, lets setForegroundSwitch update that switch from
 * outside. The host activity's settings menu item is hidden while the view lives and shown again,
 * with the delete item hidden, when it is destroyed.
 */
package com.lorvalia.business.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalia.business.MainService;
import com.lorvalia.business.Preferences;
import com.lorvalia.business.R;
import com.lorvalia.business.Utils;
import com.lorvalia.utility.log.Logger;

public class SettingFragment extends DialogFragment {

    public static final String TAG = "SettingFragment";

    /**
     * Set in onCreateView and cleared in onDestroyView. Null means there is no live list to refresh.
     */
    private static SettingFragment instance = null;
    private SettingListAdapter listAdapter;
    /**
     * The foreground-service row, kept so setForegroundSwitch can change its defaultState and
     * rebind it.
     */
    private SettingItem foregroundItem = null;

    /**
     * clickCount and lastClickTime carry the state of rapid taps on the version row from one
     * handleVersionTap call to the next.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;


    /**
     * Receives the id given to addItem for the tapped normal row. The two link rows set uri and
     * share the ACTION_VIEW launch below. The welcome and version rows act directly and leave uri
     * null. Any other id, such as the switch row's, only logs.
     */
    private SettingListAdapter.OnItemClickListener itemClickListener = new SettingListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int itemId) {
            Logger.i(TAG,"onItemClick = "+itemId);
            String uri = null;
            switch (itemId) {
                case 0x7FFE100A:
                    uri = getString(R.string.uri_faq);
                    break;
                case 0x7FFE100B:
                    openWelcomeScreen();
                    break;
                case 0x7FFE100D:
                    uri = getString(R.string.uri_software_licenses);
                    break;
                case 0x7FFE100E:
                    handleVersionTap();
                    break;
            }

            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            }
        }
    };

    /**
     * A tap more than 700 ms after the previous one restarts the count at 0, and a quicker one
     * adds 1, so the log file is sent from the second quick tap on. Example: taps at 0, 500 and
     * 900 ms give counts 0, 1 and 2 and send twice; a further tap at 2000 ms resets the count to 0
     * and sends nothing.
     */
    private void handleVersionTap() {
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime > 700) {
            clickCount = 0;
        } else {
            clickCount++;
            Logger.d(TAG, "click count = " + clickCount);
        }
        lastClickTime = clickTime;

        if (clickCount >= 1) {
            Logger.sendLogFile(getActivity());
        }
    }

    private SettingListAdapter buildAdapter() {
        Activity activity = (MainActivity) getActivity();
        SettingListAdapter adapter = new SettingListAdapter();
        adapter.addHeader(Utils.rebrandStringIfHaveTalreLio(getString(R.string.setting_about_app),getString(R.string.app_name)));

        // add foreground service switch and help links
        foregroundItem = adapter.addItem(0x7FFE100F, getString(R.string.setting_forground_service_icon));
        // The switch starts from the stored preference, and toggling it calls
        // setForegroundServiceEnabled with the new state.
        final boolean foregroundServiceState = Preferences.isForegroundServiceEnabled(getContext());
        foregroundItem.setSwitchListener(foregroundServiceState,new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean enabled) {
                Logger.d(TAG,"iconSwitch_onClicked, enabled = "+enabled);
                setForegroundServiceEnabled(enabled);
            }
        });
        adapter.addItem(0x7FFE100A, getString(R.string.setting_help_center));
        adapter.addItem(0x7FFE100B, getString(R.string.setting_starting_guide));
        adapter.addItem(0x7FFE100D, getString(R.string.setting_software_licenses));

        // add version
        adapter.addHeader(getString(R.string.setting_version));
        // Kept as the row title if the package lookup throws; otherwise it is replaced by the
        // installed versionName.
        String version = "x.x.x.x";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        // The colour is non-zero, so SettingListAdapter uses it in place of the default black
        // title.
        adapter.addItem(0x7FFE100E, version).setTitleColor(Color.rgb(0, 122, 255));

        // add footer
        adapter.addFooter(getString(R.string.copyright));
        return adapter;
    }

    private void openWelcomeScreen() {
        Logger.i(TAG, "WelcomeActivity : From Settings");
        Intent intent = new Intent(getActivity(), WelcomeActivity.class);
        startActivity(intent);
    }

    /**
     * Creates a new adapter on each call and stores it in listAdapter, which setForegroundSwitch
     * later refreshes.
     */
    private View buildContentView() {
        Context context = getActivity();
        listAdapter = buildAdapter();
        listAdapter.setOnItemClickListener(itemClickListener);

        ConstraintLayout rootView = new ConstraintLayout(context);
        // Both views get ids because ConstraintSet refers to views only by id.
        rootView.setId(0x7FFE1000);
        rootView.setBackgroundColor(Color.rgb(244, 245, 247));
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RecyclerView listView = new RecyclerView(context);
        listView.setId(0x7FFE1001);
        listView.setAdapter(listAdapter);
        listView.addItemDecoration(new RecyclerViewItemDecoration(context));
        listView.setLayoutManager(new LinearLayoutManager(context.getApplicationContext()));
        rootView.addView(listView);

        // Pins the list to all four edges of the root so it fills the whole fragment.
        ConstraintSet rootCS = new ConstraintSet();
        rootCS.connect(listView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        rootCS.connect(listView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        rootCS.connect(listView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        rootCS.connect(listView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        rootCS.applyTo(rootView);

        return rootView;
    }

    private void showMessageDialog(String title, String message) {
        Theme.newMaterialDialogBuilder(getContext())
                .title(title)
                .content(message)
                .positiveText(R.string.btn_got_it)
                .build()
                .show();
    }

    /**
     * The preference is written before binding, so it is already stored when the service is
     * reached. BIND_AUTO_CREATE starts the service if it is not running. The connection is
     * released right after setServiceForeground, and the warning dialog follows only when the
     * feature was switched off.
     */
    private void setForegroundServiceEnabled(final boolean enabled) {
        Preferences.setForegroundServiceEnable(getContext(),enabled); // 1、 set the enable
        final Context context = getContext();
        context.bindService(new Intent(context, MainService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.d(TAG, "onServiceConnected()... " + name);
                MainService mainService = ((MainService.MyBinder) service).getService();
                // 2、stop/start the foreground service
                mainService.setServiceForeground(null);
                context.unbindService(this);
                if (!enabled) {
                    String title = getContext().getString(R.string.setting_warning_foregournd_service_title);
                    String content = SettingFragment.this.getContext().getString(R.string.setting_warning_foreground_service);
                    showMessageDialog(title,content);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.d(TAG, "onServiceDisconnected()... " + name);
            }
        },Context.BIND_AUTO_CREATE);
    }

    /**
     * Can be called from outside the fragment. The preference is always stored, but the visible
     * switch changes only while a view exists. defaultState is set and the list rebound on the UI
     * thread; because bind clears the switch listener before setChecked, this does not call
     * setForegroundServiceEnabled again.
     */
    public static void setForegroundSwitch(Context context, final boolean enabled) {
        Preferences.setForegroundServiceEnable(context, enabled);
        if (instance != null) {
            instance.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance.foregroundItem.defaultState = enabled;
                    instance.listAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Replaces the host's action-bar icon with an up arrow and the settings title, and hides the
     * host's settings menu item while this screen shows.
     */
    void setupActionBar() {
        MainActivity mainActivity = (MainActivity) getActivity();
        ActionBar mActionBar = mainActivity.getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setIcon(null);
            mActionBar.setDisplayUseLogoEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(R.string.setting_title);
        }
        mainActivity.showSettingMenuItem(false);
    }

    /**
     * setRetainInstance keeps this fragment across configuration changes, so instance and the
     * action bar are set up in onCreateView, which runs again for each new view.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        setStyle(STYLE_NORMAL, R.style.DialogLightTheme);
    }

    /**
     * The host builds its menu after a configuration change, so the settings item is hidden again
     * here.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ((MainActivity) getActivity()).showSettingMenuItem(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // instance is assigned only after the content view and listAdapter exist, so
        // setForegroundSwitch does not reach a list that is still being built.
        View view = buildContentView();
        instance = this;
        setupActionBar();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes setupActionBar's menu change and clears instance, so setForegroundSwitch stops
        // touching the destroyed list.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showSettingMenuItem(true);
        mainActivity.showDeleteMenuItem(false);
        instance = null;
        Logger.d(TAG, "onDestroyView");
    }
}
