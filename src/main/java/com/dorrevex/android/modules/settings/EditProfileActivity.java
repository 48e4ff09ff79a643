/*
 * Lets the user edit the current user's profile and posts the edited copy on the default EventBus.
 * onResume looks up the views, wires clicks and a weight watcher, and fills the form from
 * currentUser. updateForm redraws weight, birth date and units from the weight and dob fields and
 * the stored units setting. The units, sport, gender and birth-date choosers update those fields
 * and redraw. saveForm then builds a new User from the form plus the untouched values of the
 * current user. Weight is held in grams, shown in pounds or kilograms, and converted back to grams
 * on save.
 */
package com.dorrevex.android.modules.settings;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.EditUserProfileEvent;
import com.dorrevex.android.core.R;
import com.sytevel.common.stores.ARAnalytics;
import com.sytevel.common.stores.ValueHelper;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.User;
import com.sytevel.util.SubSportSelectDialog;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;

public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener{

    EditText txtBio, txtEquipment, txtFirstName, txtLastName;
    TextView txtDob, txtUnits, txtSport, txtGender;
    /**
     * Selected sport; saveForm stores only its key.
     */
    Sport sport;
    /**
     * Weight in grams, taken from the user and redrawn by updateForm.
     */
    Double weight;
    EditText txtWeight;
    /**
     * Birth date; saveForm stores its millisecond time.
     */
    Date dob;
    Boolean unitsChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);
        setTitle("Edit Profile");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Edit Profile");
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ARAnalytics.track(this, "PAGE_EDIT_PROFILE");

        // The sport row is made visible only for the snow app; otherwise it keeps the layout's
        // visibility.
        if (AppConfig.isSnowApp())
            findViewById(R.id.ep_sport_type_layout).setVisibility(View.VISIBLE);

        // Views are looked up and the form refilled on every resume, so edits not yet saved are
        // replaced by the current user's values whenever the screen comes back.
        txtFirstName = (EditText) findViewById(R.id.txt_first_name);
        txtLastName = (EditText) findViewById(R.id.txt_last_name);
        txtWeight = (EditText) findViewById(R.id.txt_weight);
        txtDob = (TextView) findViewById(R.id.txt_dob);
        txtUnits = (TextView) findViewById(R.id.txt_units);
        txtSport = (TextView) findViewById(R.id.txt_sport);
        txtGender = (TextView) findViewById(R.id.txt_gender);

        txtBio = (EditText) findViewById(R.id.txt_bio);
        txtEquipment = (EditText) findViewById(R.id.txt_equipment);

        Button saveButton = (Button) findViewById(R.id.btn_save);
        Button cancelButton = (Button) findViewById(R.id.btn_cancel);

        txtUnits.setOnClickListener(this);
        txtSport.setOnClickListener(this);
        txtGender.setOnClickListener(this);
        txtDob.setOnClickListener(this);
        // On every text change the weight text is parsed again and kept in grams. Pounds are
        // multiplied by 453.592 and kilograms by 1000, e.g. 150 lb gives 68038.8 and 70 kg gives
        // 70000. Text that does not parse leaves the previous value.
        txtWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String ws = s.toString();
                try {
                    double w = Double.parseDouble(ws);
                    if (AppConfig.getApiInstance().isImperial()) {
                        w = w * 453.592;
                    } else {
                        w = w * 1000;
                    }
                    weight = w;
                } catch (Exception ignored) {

                }
            }
        });
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        User user = AppConfig.getApiInstance().currentUser();

        txtFirstName.setText(user.getFirstName());
        txtLastName.setText(user.getLastName());

        // If the lookup gives a sport with an empty name, a Sport is built from the user's sport
        // key so the row still shows text.
        sport = AppConfig.getApiInstance().sportByKey(user.getSport());
        if (TextUtils.isEmpty(sport.getName())) {
            sport = new Sport(ValueHelper.upcaseFirstLetter(user.getSport()), user.getSport());
        }

        txtSport.setText(sport.getName());
        txtGender.setText(user.getGender());

        txtBio.setText(user.getBio());
        txtEquipment.setText(user.getEquipment());

        weight = user.getWeight();
        // The stored birth date is treated as epoch milliseconds.
        dob = new Date(user.getDateOfBirth());

        // Must come after weight and dob are set, since updateForm reads both.
        updateForm();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every item is reported as handled; only the up arrow acts, and it finishes without
        // saving.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Reads the units setting each time, so after the units chooser writes it, the gram weight is
     * shown again in the new unit.
     */
    public void updateForm()
    {
        // Setting this text also runs the weight watcher on the formatted text.
        txtWeight.setText(TraceUnitConverter.formatValue(weight, "weight",
                AppConfig.getApiInstance().isImperial(), false));

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dob.getTime());

        int month = cal.get(Calendar.MONTH);
        ++month; // Calendar months are zero-based

        // Shown as month/day/year without padding, e.g. 5 March 1990 (MONTH 2) gives 3/5/1990.
        txtDob.setText(month + "/" + cal.get(Calendar.DAY_OF_MONTH) + "/" + cal.get(Calendar.YEAR));

        if (AppConfig.getApiInstance().isImperial()) {
            txtUnits.setText("Miles and pounds");
        } else {
            txtUnits.setText("Kilometers and kilograms");
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.txt_units) {
            showUnitsChooser();
        } else if (id == R.id.txt_sport) {
            showSportChooser();
        } else if (id == R.id.txt_gender) {
            showGenderChooser();
        } else if (id == R.id.txt_dob) {
            showDobChooser();
        } else if (id == R.id.btn_save) {
            saveForm();
        } else if (id == R.id.btn_cancel) {
            finish();
        }
    }

    private void saveForm() {
        boolean isImperial;

        // The units setting is chosen by the label text, which must match the strings used in
        // showUnitsChooser and updateForm; any other text counts as metric.
        if (txtUnits.getText().toString().equalsIgnoreCase("Miles and pounds")) {
            AppConfig.getApiInstance().setStringSettingForKey("settings_units", "imperial");
            isImperial = true;
        } else {
            AppConfig.getApiInstance().setStringSettingForKey("settings_units", "metric");
            isImperial = false;
        }

        User user = AppConfig.getApiInstance().currentUser();
        // Read back after the write above, so it holds imperial or metric.
        String units = AppConfig.getApiInstance().getSettingStringForKey("settings_units");

        // If the weight text does not parse, no event is posted and the screen stays open with an
        // error shown on the weight field.
        try {
            // Parsed again from the visible text rather than taken from the watcher's field, e.g.
            // 150 in imperial becomes 68038.8 grams.
            Double weight = Double.parseDouble(txtWeight.getText().toString());
            if (isImperial) {
                weight = weight * 453.592;
            } else {
                weight = weight * 1000;
            }
            // Names, sport key, units, gender, weight, birth date, bio and equipment come from the
            // form; every other value is copied from the current user.
            User updatedUser = new User(user.getUserId(), user.getEmail(), txtFirstName.getText().toString(),
                    txtLastName.getText().toString(), user.getAvatarUrl(), sport.getKey(), units,
                    txtGender.getText().toString(), true, user.getPremium(), weight,
                     dob.getTime(), user.getHomeLocationId(),user.getHomeLocationTitle(),user.getFollowerCount(),
                    user.getFollowingCount(), txtBio.getText().toString(), txtEquipment.getText().toString(),user.getInviteCode(),user.getIsFollowed());



            EventBus.getDefault().post(new EditUserProfileEvent(updatedUser));

        } catch (NumberFormatException e) {
            txtWeight.setError("Weight must be a number");
            return;
        } catch(Exception ignored) {

        }
        finish();
    }

    private void showUnitsChooser()
    {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        final String[] myList = {"Miles and pounds", "Kilometers and kilograms"};
        final ArrayAdapter<String> dlgAdapter =
                new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, myList);

        // Preselects the row matching the current units setting; index 0 if nothing matches.
        int selected = 0;
        boolean isImperial = AppConfig.getApiInstance().isImperial();
        for (int i = 0; i < myList.length; i++) {
            if ((myList[i].equalsIgnoreCase("Miles and pounds") && isImperial)
                    || (myList[i].equalsIgnoreCase("Kilometers and kilograms") && !isImperial)) {
                selected = i;
                break;
            }
        }

        // A choice writes the units setting at once, before Save, then redraws so the weight field
        // shows the new unit.
        dlg.setSingleChoiceItems(dlgAdapter, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String type = dlgAdapter.getItem(item);
                if (type.equalsIgnoreCase("Miles and pounds")) {
                    AppConfig.getApiInstance().setStringSettingForKey("settings_units", "imperial");
                } else {
                    AppConfig.getApiInstance().setStringSettingForKey("settings_units", "metric");
                }

                txtUnits.setText(type);
                unitsChanged = true;
                updateForm();
                dialog.dismiss();
            }
        });

        dlg.setTitle("Choose Units");
        dlg.show();
    }

    private void showSportChooser()
    {
        final SubSportSelectDialog dialog = new SubSportSelectDialog(this);

        // Only the snow app loads its own key and name arrays; otherwise the dialog keeps its own
        // list.
        if (AppConfig.isSnowApp()) {
            dialog.setListValues(R.array.snow_sport_keys, R.array.snow_sport_names);
        }
        dialog.setSubSportKey(sport.getKey());
        dialog.setCancelCallback(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The chosen name and key become the current sport, which saveForm stores by key.
        dialog.setResultCallback(new SubSportSelectDialog.ValueChosen() {
            @Override
            public void onValueChosen(String subSportName, String subSportKey) {
                sport = new Sport(subSportName, subSportKey);
                txtSport.setText(subSportName);
            }
        });
        dialog.show();
    }

    private void showDobChooser() {
        // The picker opens on the current birth date; its months are zero-based like Calendar's,
        // so the values pass through unchanged.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dob.getTime());

        DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar cal = Calendar.getInstance();
                // Hour and minute are set to zero; seconds and milliseconds keep the current
                // time's values.
                cal.set(year, month, day, 0, 0);
                try {
                    dob = new Date(cal.getTimeInMillis());
                } catch(Exception e) {
                    e.printStackTrace();
                }

                updateForm();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        dlg.setTitle("Choose Date of Birth");
        dlg.show();
    }

    private void showGenderChooser() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        final String[] myList = {"Male", "Female"};
        final ArrayAdapter<String> dlgAdapter =
                new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, myList);

        int selected = 0;
        // The match ignores case, so a stored lower-case gender selects its row; with no match,
        // Male stays selected.
        for (int i = 0; i < myList.length; i++) {
            if (myList[i].equalsIgnoreCase(txtGender.getText().toString())) {
                selected = i;
                break;
            }
        }

        dlg.setSingleChoiceItems(dlgAdapter, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String type = dlgAdapter.getItem(item);
                try {
                    // Stored in lower case, e.g. Female becomes female, and saveForm sends it that
                    // way.
                    txtGender.setText(type.toLowerCase());
                } catch(Exception e) {
                    e.printStackTrace();
                }
                updateForm();
                dialog.dismiss();
            }
        });

        dlg.setTitle("Choose Gender");
        dlg.show();
    }
}
