/*
 * Builds a RecyclerView of settings rows from values in the Api settings store; updateItems
 * rebuilds it on every resume and after each change. Taps reach onSettingsItemSelected through the
 * adapter, which dispatches by row tag to dialogs, other activities, the photo picker, Dropbox
 * authorization or logout. Results that arrive while another activity is in front come over
 * EventBus: edited profiles, picked images and the Facebook result. A lazily created
 * EditProfileInteractor saves profile and avatar changes, and its listener shows a toast and
 * refreshes the rows. Dropbox connection state is written by this fragment's own DropboxListener
 * callbacks.
 */
package com.dorrevex.android.modules.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dorrevex.android.MainActivity;
import com.dorrevex.android.common.ARNav;
import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.BaseFragment;
import com.dorrevex.android.common.OnFragmentInteractionListener;
import com.dorrevex.android.common.dropbox.DropboxListener;
import com.dorrevex.android.common.dropbox.DropboxManager;
import com.dorrevex.android.common.models.ActivityResultEvent;
import com.dorrevex.android.common.models.EditUserProfileEvent;
import com.dorrevex.android.common.models.UpdateUserEvent;
import com.dorrevex.android.core.R;
import com.facebook.login.LoginManager;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionListener;
import com.sytevel.common.stores.ImageStore;
import com.sytevel.models.NavigationEvent;
import com.sytevel.trace.lib.Api;
import com.sytevel.trace.lib.EditProfileInteractor;
import com.sytevel.trace.lib.EditProfileListener;
import com.sytevel.trace.lib.Log;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings list: recording, preferences, account and support rows. Settings are kept in the
 * Api settings store; profile changes made in EditProfileActivity and a picked avatar go to the
 * EditProfileInteractor.
 */
public class SettingsFragment extends BaseFragment implements DropboxListener {

    /**
     * Returned as both the fragment name and its title.
     */
    public final static String TAG = "Settings";

    /**
     * The Facebook screen is started from the activity, so its result comes back as an
     * ActivityResultEvent with this code.
     */
    private static final int REQUEST_CONNECT_FACEBOOK = 4342;

    /**
     * Row tags read by the switch in onSettingsItemSelected; header rows use tag 0, which no case
     * matches.
     */
    private static final int ITEM_USE_TRACE = 1;
    private static final int ITEM_PAIR_TRACE = 2;
    private static final int ITEM_NOTIFICATIONS = 3;
    private static final int ITEM_UNITS = 4;
    private static final int ITEM_MAP_TYPE = 5;
    private static final int ITEM_EDIT_PROFILE = 6;
    private static final int ITEM_PROFILE_PHOTO = 7;
    private static final int ITEM_FACEBOOK = 8;
    private static final int ITEM_DROPBOX = 9;
    private static final int ITEM_CONTACT_SUPPORT = 10;
    private static final int ITEM_LOG_OUT = 11;

    /**
     * Set by newInstance, or from AppConfig in onCreate when the system recreated the fragment
     * without it.
     */
    private Api mApi;
    /**
     * Only newInstance sets this, so after recreation it is null and logout posts its navigation
     * on EventBus instead.
     */
    private OnFragmentInteractionListener mHost;
    /**
     * Created on first use by getEditProfileInteractor, bound to mEditProfileListener.
     */
    private EditProfileInteractor mEditProfileInteractor;
    private RecyclerView mRecyclerView;
    /**
     * Null until the first Dropbox tap, so onResume skips it until then.
     */
    private DropboxManager mDropboxManager;

    /**
     * Both callbacks go through onProfileSaved and differ only in the messages shown.
     */
    private EditProfileListener mEditProfileListener = new EditProfileListener() {
        @Override
        public void onUserUpdated(boolean success) {
            onProfileSaved(success, R.string.settings_profile_updated, R.string.settings_profile_update_failed);
        }

        @Override
        public void onUserAvatarUpdated(boolean success) {
            onProfileSaved(success, R.string.settings_photo_updated, R.string.settings_photo_update_failed);
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SettingsFragment() {
    }

    /**
     * The Api and host are set as fields, not arguments, so a fragment the system recreates has
     * neither; onCreate and logout cover that.
     */
    public static SettingsFragment newInstance(Api api, MainActivity host) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.mApi = api;
        fragment.mHost = host;
        return fragment;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public String getFragmentTitle() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the shared Api when the fragment was not made by newInstance.
        if (mApi == null) {
            mApi = AppConfig.getApiInstance();
        }
        // Registered until destroyed: the profile and the picked photo arrive while another
        // activity is in front and this fragment is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Pairs with the register in onCreate so no events reach a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code and filling its parent; the adapter is set later by updateItems.
        mRecyclerView = new RecyclerView(inflater.getContext());
        mRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRecyclerView.setBackgroundResource(R.color.light_background_color);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return mRecyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the Dropbox authorization, the manager picks up the token.
        if (mDropboxManager != null) {
            mDropboxManager.onResume();
        }
        // Runs on every resume so values changed in other screens show.
        updateItems();
    }

    /**
     * The rows are rebuilt from the stored settings each time, so they show what other screens
     * changed.
     */
    private void updateItems() {
        // Without the view there is nothing to fill, and getString needs the fragment attached to
        // an activity.
        if (mRecyclerView == null || getActivity() == null) {
            return;
        }
        List<SettingsItem> items = new ArrayList<SettingsItem>();

        // Header rows carry tag 0, so taps on them do nothing.
        items.add(new SettingsItem(SettingsItem.VIEW_TYPE_HEADER, getString(R.string.settings_header_recording), 0));
        items.add(checkboxItem(R.string.settings_use_trace, ITEM_USE_TRACE, "use_trace_for_new_session"));
        // The subtitle shows paired or not paired from setting_has_paired_trace.
        items.add(subtitleItem(R.string.settings_trace_device, ITEM_PAIR_TRACE,
                getString(mApi.getSettingBoolForKey("setting_has_paired_trace") ? R.string.settings_paired : R.string.settings_not_paired)));

        items.add(new SettingsItem(SettingsItem.VIEW_TYPE_HEADER, getString(R.string.settings_header_preferences), 0));
        items.add(checkboxItem(R.string.settings_notifications, ITEM_NOTIFICATIONS, "notifications_enabled"));
        items.add(subtitleItem(R.string.settings_units, ITEM_UNITS,
                getString(mApi.isImperial() ? R.string.settings_units_imperial : R.string.settings_units_metric)));
        // Only the snow build draws its maps with the chosen type.
        if (AppConfig.isSnowApp()) {
            // Any value other than "terrain", including an unset one, shows satellite, matching
            // the selection in showMapTypeChooser.
            items.add(subtitleItem(R.string.settings_map_type, ITEM_MAP_TYPE,
                    getString("terrain".equals(mApi.getSettingStringForKey("gmap_view_type")) ? R.string.settings_map_terrain : R.string.settings_map_satellite)));
        }

        items.add(new SettingsItem(SettingsItem.VIEW_TYPE_HEADER, getString(R.string.settings_header_account), 0));
        items.add(new SettingsItem(SettingsItem.VIEW_TYPE_NORMAL, getString(R.string.settings_edit_profile), ITEM_EDIT_PROFILE));
        items.add(new SettingsItem(SettingsItem.VIEW_TYPE_NORMAL, getString(R.string.settings_profile_photo), ITEM_PROFILE_PHOTO));
        items.add(subtitleItem(R.string.settings_facebook, ITEM_FACEBOOK,
                getString(mApi.getSettingBoolForKey("is_facebook_connected") ? R.string.settings_connected : R.string.settings_not_connected)));
        items.add(subtitleItem(R.string.settings_dropbox, ITEM_DROPBOX,
                getString(mApi.getSettingBoolForKey("is_dropbox_connected") ? R.string.settings_connected : R.string.settings_not_connected)));

        items.add(new SettingsItem(SettingsItem.VIEW_TYPE_HEADER, getString(R.string.settings_header_support), 0));
        items.add(new SettingsItem(SettingsItem.VIEW_TYPE_NORMAL, getString(R.string.settings_contact_support), ITEM_CONTACT_SUPPORT));
        // The four-argument row shows the current user's email as its subtitle; currentUser must
        // return a user here.
        items.add(new SettingsItem(SettingsItem.VIEW_TYPE_NORMAL, getString(R.string.settings_log_out),
                mApi.currentUser().getEmail(), ITEM_LOG_OUT));

        // A new adapter each time, so every row reflects the settings just read.
        mRecyclerView.setAdapter(new SettingsListRecyclerViewAdapter(items, this));
    }

    /**
     * The change listener writes the setting as soon as the box toggles, using the key captured
     * here.
     */
    private SettingsItem checkboxItem(int titleId, int tag, final String key) {
        SettingsItem item = new SettingsItem(SettingsItem.VIEW_TYPE_CHECKBOX, getString(titleId), tag);
        item.setValueBool(mApi.getSettingBoolForKey(key));
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.debug("SettingsFragment " + key + " = " + isChecked);
                mApi.setBoolSettingsForKey(key, isChecked);
            }
        });
        return item;
    }

    /**
     * Shows a setting's current value as the row's second line.
     */
    private SettingsItem subtitleItem(int titleId, int tag, String value) {
        SettingsItem item = new SettingsItem(SettingsItem.VIEW_TYPE_SUBTITLE, getString(titleId), tag);
        item.setValueString(value);
        return item;
    }

    /**
     * A long press (or a tap on a header's second title) does the same as a tap.
     */
    public void onSettingsItemSelected(SettingsItem item, boolean longPress) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Checkbox rows and headers fall to default, since checkboxes save through their own
        // listener.
        switch (item.getTag()) {
            case ITEM_PAIR_TRACE:
                ARNav.startTutorialActivity(activity);
                break;
            case ITEM_UNITS:
                showUnitsChooser();
                break;
            case ITEM_MAP_TYPE:
                showMapTypeChooser();
                break;
            case ITEM_EDIT_PROFILE:
                ARNav.startEditProfileActivity(activity);
                break;
            case ITEM_PROFILE_PHOTO:
                pickProfilePhoto();
                break;
            case ITEM_FACEBOOK:
                // The adding_facebook extra is passed to ConnectToFacebookActivity with the
                // request.
                Intent intent = new Intent(activity, ConnectToFacebookActivity.class);
                intent.putExtra("adding_facebook", true);
                activity.startActivityForResult(intent, REQUEST_CONNECT_FACEBOOK);
                break;
            case ITEM_DROPBOX:
                onDropboxSelected();
                break;
            case ITEM_CONTACT_SUPPORT:
                ARNav.startContactSupportActivity(activity);
                break;
            case ITEM_LOG_OUT:
                confirmLogout();
                break;
            default:
                break;
        }
    }

    /**
     * Index 0 is imperial and 1 metric, matching the checked index; picking metric gives which 1,
     * so "metric" is stored under settings_units and also passed to the interactor's setUnits.
     */
    private void showUnitsChooser() {
        final String[] units = {"imperial", "metric"};
        String[] labels = {getString(R.string.settings_units_imperial), getString(R.string.settings_units_metric)};
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_units)
                .setSingleChoiceItems(labels, mApi.isImperial() ? 0 : 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mApi.setStringSettingForKey("settings_units", units[which]);
                        getEditProfileInteractor().setUnits(units[which]);
                        dialog.dismiss();
                        updateItems();
                    }
                })
                .show();
    }

    /**
     * Index 0 is satellite and 1 terrain; the checked index uses the same "terrain" test as
     * updateItems.
     */
    private void showMapTypeChooser() {
        final String[] types = {"satellite", "terrain"};
        String[] labels = {getString(R.string.settings_map_satellite), getString(R.string.settings_map_terrain)};
        int selected = "terrain".equals(mApi.getSettingStringForKey("gmap_view_type")) ? 1 : 0;
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_map_type)
                .setSingleChoiceItems(labels, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mApi.setStringSettingForKey("gmap_view_type", types[which]);
                        dialog.dismiss();
                        updateItems();
                    }
                })
                .show();
    }

    /**
     * The picker is started from the activity, so MainActivity gets the result under
     * ACTIVITY_RESULT_PICK_IMAGE and posts it as an ActivityResultEvent.
     */
    private void pickProfilePhoto() {
        // READ_EXTERNAL_STORAGE exists as a runtime check only from Jelly Bean, so older devices
        // go straight to the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Asks for the permission and comes back here once it is granted.
            Dexter.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionListener() {
                @Override
                public void onPermissionGranted(String permission) {
                    // Runs this method again, and this time the permission check passes and the
                    // picker opens.
                    pickProfilePhoto();
                }

                @Override
                public void onPermissionDenied(String permission) {

                }

                @Override
                public void onPermissionRationaleShouldBeShown(String permission, PermissionToken token) {
                    // Goes on with the request without showing an explanation first.
                    token.continuePermissionRequest();
                }
            });
            return;
        }
        // Opens the system picker on external images; the chosen image comes back as a content Uri
        // in the result intent.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getActivity().startActivityForResult(photoPickerIntent, MainActivity.ACTIVITY_RESULT_PICK_IMAGE);
    }

    private void onDropboxSelected() {
        // When connected, a confirmation disconnects; otherwise authorization starts and its
        // result arrives through the DropboxListener callbacks.
        if (mApi.getSettingBoolForKey("is_dropbox_connected")) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.settings_dropbox)
                    .setMessage(R.string.settings_dropbox_disconnect)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unauthorizes, clears the flag and the stored token, then rebuilds so
                            // the row reads not connected.
                            getDropboxManager().unauthorize();
                            mApi.setBoolSettingsForKey("is_dropbox_connected", false);
                            mApi.setStringSettingForKey("dropbox_token", "");
                            updateItems();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            try {
                getDropboxManager().authorize();
            } catch (IllegalStateException ex) {
                // The manifest lacks Dropbox's AuthActivity for this app key.
                Log.error("SettingsFragment dropbox authorize " + ex.getMessage());
                onAuthorizationFailed();
            }
        }
    }

    /**
     * Made once, so one listener receives all profile and avatar results.
     */
    private EditProfileInteractor getEditProfileInteractor() {
        if (mEditProfileInteractor == null) {
            mEditProfileInteractor = mApi.createEditProfileInteractor(mEditProfileListener);
        }
        return mEditProfileInteractor;
    }

    /**
     * Built on the first Dropbox tap from the application context and the dropbox_app_key string;
     * the listener is set once here.
     */
    private DropboxManager getDropboxManager() {
        if (mDropboxManager == null) {
            mDropboxManager = DropboxManager.getInstance(getActivity().getApplicationContext(),
                    getString(R.string.dropbox_app_key));
            mDropboxManager.setDropboxListener(this);
        }
        return mDropboxManager;
    }

    @Override
    public void onAuthorizationStart() {
        Log.debug("SettingsFragment dropbox authorization started");
    }

    @Override
    public void onAuthorizationComplete(String token) {
        // The token is stored before the flag, then the rows are rebuilt to show connected.
        mApi.setStringSettingForKey("dropbox_token", token);
        mApi.setBoolSettingsForKey("is_dropbox_connected", true);
        updateItems();
    }

    @Override
    public void onAuthorizationFailed() {
        // The callback may arrive when the fragment is no longer attached; then no toast is shown.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.settings_dropbox_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmLogout() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_log_out)
                .setMessage(R.string.settings_log_out_confirm)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Logs out of the Api, then of Facebook, then sends the app to /welcome through the host, or
     * on EventBus when there is no host.
     */
    private void logout() {
        Log.debug("SettingsFragment logout");
        mApi.logout();
        LoginManager.getInstance().logOut();
        NavigationEvent event = new NavigationEvent().path("/welcome").build();
        if (mHost != null) {
            mHost.onFragmentInteraction(this, event.getUri());
        } else {
            EventBus.getDefault().post(event);
        }
    }

    /**
     * The profile saved in EditProfileActivity.
     */
    public void onEventMainThread(EditUserProfileEvent event) {
        // Nothing is saved when the event carries no user.
        if (event.getUserUpdated() != null) {
            getEditProfileInteractor().updateUser(event.getUserUpdated());
        }
    }

    public void onEventMainThread(ActivityResultEvent event) {
        // A cancelled pick or a result without a Uri is ignored. For the Facebook request any
        // result just rebuilds the rows, since the connected state is read from the settings.
        if (event.getRequestCode() == MainActivity.ACTIVITY_RESULT_PICK_IMAGE) {
            if (event.getResultCode() == Activity.RESULT_OK && event.getData() != null
                    && event.getData().getData() != null) {
                updateAvatar(event.getData().getData());
            }
        } else if (event.getRequestCode() == REQUEST_CONNECT_FACEBOOK) {
            updateItems();
        }
    }

    /**
     * Scales the picked photo, writes it as a JPEG file and sends that file as the new avatar.
     */
    private void updateAvatar(Uri selectedImage) {
        if (getActivity() == null) {
            return;
        }
        try {
            // ImageStore.scaleImage is asked for 600 by 600; a null bitmap ends here with nothing
            // sent and no toast.
            Bitmap scaledBitmap = ImageStore.scaleImage(getActivity(), selectedImage, 600, 600);
            if (scaledBitmap != null) {
                // The time in the name keeps each avatar file in the cache directory distinct.
                File avatarFile = new File(getActivity().getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream fos = new FileOutputStream(avatarFile);
                // JPEG at quality 80; the stream is closed before the path is handed on so the
                // file is complete.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
                getEditProfileInteractor().updateUserAvatar(mApi.currentUser(), avatarFile.getAbsolutePath());
            }
        } catch (Exception e) {
            // Any failure while scaling, writing or sending is logged and shown as the photo
            // failure toast.
            Log.error("SettingsFragment avatar " + e.getMessage());
            Toast.makeText(getActivity(), R.string.settings_photo_update_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void onProfileSaved(boolean success, int successId, int failedId) {
        if (success) {
            // On success other screens are told to reload this user by id.
            EventBus.getDefault().post(new UpdateUserEvent(mApi.currentUser().getUserId()));
        }
        if (getActivity() != null) {
            Toast.makeText(getActivity(), success ? successId : failedId, Toast.LENGTH_SHORT).show();
        }
        // Rebuilds the rows; updateItems does nothing when the fragment is detached.
        updateItems();
    }
}
