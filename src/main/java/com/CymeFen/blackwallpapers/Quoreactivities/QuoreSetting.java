/*
 * Settings screen that hosts SettingFragment, a PreferenceFragment, in R.id.container. On first
 * creation the fragment is added with a back-stack entry, and onBackPressed uses that entry count
 * to decide when to finish the activity. A purchase-success dialog is built whose OK button
 * restarts the app at QuoreMain. onQueryPremiumFinished reloads the fragment by detaching and
 * reattaching it. The fragment acts as its own listener: clicks open feedback, share, rate, the
 * wallpaper folder, the remove-ads page or clear the cache, and the notification switch is saved
 * through PrefHelper.
 */
package com.CymeFen.blackwallpapers.Quoreactivities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.CymeFen.blackwallpapers.QuoreController;
import com.CymeFen.blackwallpapers.Quoreutil.PrefHelper;
import com.CymeFen.blackwallpapers.Quoreutil.QuoreUtils;
import com.CymeFen.blackwallpapers.Quoreutil.StorageHelper;
import com.CymeFen.blackwallpapers.R;

public class QuoreSetting extends AppCompatActivity {

    /**
     * Tag under which the fragment is added, so reloadFragment can find it again.
     */
    public static final String FRAGMENT_TAG_SETTING = "settings";
    public static final String TAG = "QuoreSetting";

    private Toolbar toolbar;

    private AlertDialog alertDialog;

    public static void start(Context context) {
        context.startActivity(new Intent(context, QuoreSetting.class));
    }

    /**
     * The success flag is not consulted; the fragment is reloaded in either case.
     */
    void onQueryPremiumFinished(boolean isQueriedPremiumSuccessfully) {
        reloadFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ");
        setContentView(R.layout.quore_setting);

        toolbar = findViewById(R.id.toolbar);
        setupToolbar();

        //replace the activity content with the SettingsFragment; a recreated activity has it back
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .replace(R.id.container,
                            new SettingFragment(),
                            FRAGMENT_TAG_SETTING)
                    .addToBackStack("Settings")
                    .commit();

        // Built once here. OK dismisses the dialog and then calls restart.
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.message_purchase_success_title)
                .setMessage(R.string.message_purchase_restart_required)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        restart();
                    }
                })
                .create();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up arrow is routed through onBackPressed, so the back-stack check below applies to
            // it too.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Actions n BackPressed

    @Override
    public void onBackPressed() {
        // While the settings fragment is shown, its addToBackStack entry is the only one. Popping
        // it would leave the container empty, so the activity finishes instead;
        // super.onBackPressed still runs afterwards.
        if (getFragmentManager().getBackStackEntryCount() == 1)
            finish();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: " + requestCode);
        Log.i(TAG, "onActivityResult: " + resultCode);
        // Only request code 7 with RESULT_OK is looked at; the returned path is read but not kept.
        if (resultCode == RESULT_OK && requestCode == 7) {
            data.getData().getPath();
        }
    }

    /**
     * Makes the toolbar the action bar, then sets its icon, the "Settings" title and the up arrow.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.drawable.ic_settings_black_24dp);
        }
        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Detaching and reattaching in one transaction tears down and rebuilds the fragment's view, so
     * onCreateView runs again and re-reads the summaries. An IllegalStateException, such as one
     * from committing after the state is saved, is only logged.
     */
    private void reloadFragment() {
        try {
            Fragment settingFragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_SETTING);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.detach(settingFragment);
            transaction.attach(settingFragment);
            transaction.commit();
        } catch (IllegalStateException e) {
            Log.d(TAG, "onResponse: " + e.getMessage());
        }
    }

    /**
     * Starts QuoreMain and finishes this activity and every activity below it with the same
     * affinity, so the app comes back as a fresh task.
     */
    private void restart() {
        Intent intent = new Intent(this, QuoreMain.class);
        startActivity(intent);
        ActivityCompat.finishAffinity(this);
    }

    /**
     * Loads preference_setting in onCreate and wires its listeners in onCreateView. Every click
     * handler returns false.
     */
    public static class SettingFragment extends PreferenceFragment implements
            Preference.OnPreferenceClickListener,
            Preference.OnPreferenceChangeListener {

        // define keys as we set them in xml preference
        private final String KEY_CACHE = "Pref.Key.Cache";
        /**
         * These strings must match the keys in the preference XML. They are final fields with
         * constant initialisers, which makes them constant variables that onPreferenceClick can
         * use as switch case labels.
         */
        private final String KEY_FEEDBACK = "Pref.Key.Feedback";
        private final String KEY_NOTIFICATION = "Pref.Key.Notification";
        private final String KEY_PARENT = "Pref.Key.Holder";
        private final String KEY_RATE = "Pref.Key.Rate";
        private final String KEY_RECOMMEND = "Pref.Key.Recommend";
        private final String KEY_REMOVE_ADS = "Pref.Key.Remove_Ads";
        private final String KEY_STORAGE = "Pref.Key.Storage";
        private final String KEY_VERSION = "Pref.Key.Version";


        /**
         * Read once from PrefHelper when the fragment is created.
         */
        private boolean savedToSdCard;

        /**
         * Set in onCreateView; used as the storage summary and as the folder to open on a storage
         * click.
         */
        private String albumPath;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_setting);
            savedToSdCard = PrefHelper.getInstance(getActivity()).savedOnSdCard();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.preference_list_fragment, container, false);

            QuoreController.getPrefHelper(getActivity()).isNotificationOn();
            // The album directory is named by R.string.directory_name, and its absolute path is
            // what the user sees and opens.
            albumPath = StorageHelper.getAlbum(getActivity(),
                    getResources().getString(R.string.directory_name)).getAbsolutePath();

            Preference feedbackPref = findPreference(KEY_FEEDBACK);
            Preference recommendPref = findPreference(KEY_RECOMMEND);
            Preference storagePref = findPreference(KEY_STORAGE);
            // Click listeners go to feedback, recommend, cache, remove-ads, rate and storage; the
            // notification switch gets the change listener.
            Preference cachePref = findPreference(KEY_CACHE);
            Preference removeAdsPref = findPreference(KEY_REMOVE_ADS);
            Preference ratePref = findPreference(KEY_RATE);
            recommendPref.setOnPreferenceClickListener(this);
            feedbackPref.setOnPreferenceClickListener(this);
            cachePref.setOnPreferenceClickListener(this);
            removeAdsPref.setOnPreferenceClickListener(this);
            ratePref.setOnPreferenceClickListener(this);
            storagePref.setOnPreferenceClickListener(this);
            // Only the notification switch gets a change listener; its new value reaches
            // onPreferenceChange.
            findPreference(KEY_NOTIFICATION).setOnPreferenceChangeListener(this);

            storagePref.setSummary(albumPath);
            feedbackPref.setSummary(R.string.summary_feedback);
            recommendPref.setSummary(R.string.summary_recommend);
            // The version summary is fixed text, not read from the package.
            findPreference(KEY_VERSION).setSummary("3.0");
            ratePref.setSummary(R.string.summary_rate);

            return root;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returning false from each case reports the click as not consumed, so the default
            // preference handling still runs.
            String key = preference.getKey();
            switch (key) {
                case KEY_FEEDBACK: {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://feedback.example"));
                    startActivity(browserIntent);
                    return false;
                }
                case KEY_RECOMMEND: {
                    QuoreUtils.shareApp(getActivity(), getString(R.string.app_label));
                    return false;
                }
                case KEY_RATE: {
                    QuoreUtils.launchMarket(getActivity());
                    return false;
                }
                // open the wallpapers folder in a file manager, if one can handle it
                case KEY_STORAGE: {
                    // The folder intent is started only if some installed activity resolves it;
                    // otherwise the click does nothing.
                    Uri selectedUri = Uri.parse(albumPath);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(selectedUri, "resource/folder");
                    if (intent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null)
                        startActivity(intent);
                    return false;
                }
                case KEY_REMOVE_ADS: {
                    // If no activity can open the page, a toast is shown instead of letting
                    // ActivityNotFoundException crash the screen.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Developer"));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), "you_don_t_have_google_play_installed_or_internet_connection", Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
                // shows a message if the cache can't be cleared on this device
                case KEY_CACHE: {
                    // Clears the cache only when StorageHelper reports it can be cleared;
                    // otherwise a short toast explains that it is not available.
                    if (StorageHelper.canClearCache(getActivity())) {
                        StorageHelper.clearCache(getActivity());
                    } else {
                        Toast.makeText(getActivity(), R.string.message_cache_not_available, Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
                default:
                    return false;
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The switch preference delivers a Boolean. For example, turning it off stores false
            // through PrefHelper and shows the "off" toast. Returning true lets the preference
            // keep and persist the new value.
            boolean state = (boolean) newValue; // will the switch be on (true) or off
            QuoreController.getPrefHelper(getActivity()).setNotificationState(state);
            if (state) {
                Toast.makeText(getActivity(), R.string.message_notification_on, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.message_notification_off, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    }
}
