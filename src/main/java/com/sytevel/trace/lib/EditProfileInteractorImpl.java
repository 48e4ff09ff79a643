/*
 * Sends profile changes for the logged-in user. updateUserAvatar uploads the image file as
 * multipart. updateUser posts the form fields. Both end in userCall, which parses the returned
 * user, makes it the current user in ApiImpl when the ids match, and only then tells the listener
 * about success or failure. setUnits writes the local units setting, which isImperial reads before
 * the account's units.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Edits the current user's profile (POST users/self) and avatar (multipart users/self/avatar),
 * and the units setting.
 */
public class EditProfileInteractorImpl extends EditProfileInteractor {

    private final ApiImpl mApi;
    private final EditProfileListener mListener;
    private final RestClient mRest;

    EditProfileInteractorImpl(ApiImpl api, EditProfileListener listener) {
        mApi = api;
        mListener = listener;
        mRest = new RestClient(api, null);
    }

    @Override
    public User getUser() {
        return null;
    }

    @Override
    public String getUnits() {
        return null;
    }

    @Override
    public void updateUser(User user) {
        // The User holds milliseconds; the service takes seconds
        long dateOfBirth = user.getDateOfBirth() / 1000;
        // params sends null fields as empty strings rather than leaving them out; the numbers go
        // as decimal text.
        HashMap<String, String> params = ApiImpl.params(
                "email", user.getEmail(),
                "first_name", user.getFirstName(),
                "last_name", user.getLastName(),
                "sport", user.getSport(),
                "units", user.getUnits(),
                "gender", user.getGender(),
                "weight", String.valueOf(user.getWeight()),
                "date_of_birth", String.valueOf(dateOfBirth),
                "home_location_id", String.valueOf(user.getHomeLocationId()),
                "bio", user.getBio(),
                "equipment", user.getEquipment());
        mRest.post("users/self", params, userCall(false));
    }

    @Override
    public void updateUserAvatar(User user, String localImagePath) {
        HashMap<String, String> files = new HashMap<String, String>();
        files.put("avatar", localImagePath);
        mRest.upload("users/self/avatar", null, files, userCall(true));
    }

    /**
     * Each request gets its own result slot, so two requests in flight do not share a parsed user.
     */
    private RestClient.Call userCall(final boolean avatar) {
        final User[] updated = new User[1];
        return new RestClient.Call() {
            @Override
            void parse(JsonObject data) {
                JsonObject o = JsonMappers.obj(data, "user");
                if (o != null) {
                    updated[0] = JsonMappers.user(o, 0);
                }
            }

            @Override
            void done(boolean success) {
                // A success without a "user" object still reaches the listener as a success, but
                // the current user is not refreshed.
                if (success && updated[0] != null) {
                    mApi.updateCurrentUserIfMe(updated[0]);
                }
                // The listener may be null; the current user is still updated before this check.
                if (mListener == null) {
                    return;
                }
                if (avatar) {
                    mListener.onUserAvatarUpdated(success);
                } else {
                    mListener.onUserUpdated(success);
                }
            }
        };
    }

    @Override
    public void setUnits(String units) {
        // Writes the same key isImperial reads first, so this choice overrides the account's
        // units.
        mApi.setStringSettingForKey(Api.SETTING_UNITS, units);
    }

    @Override
    public void forceStop() {
    }
}
