/*
 * Opens a support email when the email text view is tapped. The email is pre-filled with a
 * subject, a block of device and app diagnostics, and a zip of the trace log files attached as a
 * stream. All of this work happens inside the click listener set up in onCreate. The options menu
 * inflates a menu resource and treats its settings item as handled without doing anything.
 */
package com.dorrevex.android.modules.sync;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.sytevel.core.util.SDCardController;
import com.sytevel.trace.lib.User;

public class ContactSupport extends Activity {
    TextView txtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_support);

        txtEmail = (TextView) findViewById(R.id.txt_email);

        txtEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps. Because
                // setData runs after setType it clears the type, so matching goes by the mailto
                // URI.
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setType("message/rfc822");
                i.setData(Uri.parse("mailto:help@mail.example"));
                i.putExtra(Intent.EXTRA_EMAIL, "help@mail.example");
                i.putExtra(Intent.EXTRA_SUBJECT, "Trace VIP Support Android");

                // Both stay empty strings if the package lookup fails, so the body then reads "APP
                // VERSION:  ()".
                String versionName = ""; String versionCode = "";
                try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    versionCode = "" + (getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String zipPath = getString(R.string.root_dir);
                zipPath = SDCardController.compressTraceLogFiles(ContactSupport.this);
                zipPath = SDCardController.getLogsDirectoryPath(ContactSupport.this) + "/" + zipPath;

                User user = AppConfig.getApiInstance().currentUser();
                String traceVersion = AppConfig.getApiInstance().getSettingStringForKey("trace_firmware_version");
                // A missing or empty firmware version setting is shown as "unknown" rather than
                // blank.
                if (TextUtils.isEmpty(traceVersion)) traceVersion = "unknown";

                // Four leading newlines put the diagnostics below an empty area at the top of the
                // body.
                String message = "\n\n\n\n";
                message += "TRACE VERSION: " + traceVersion + "\n";
                message += "MODEL: " + android.os.Build.MODEL + "\n";
                message += "MANUFACTURER: " + android.os.Build.MANUFACTURER + "\n";
                message += "OS: " +  android.os.Build.VERSION.RELEASE + "\n";
                message += "APP VERSION: " + versionName + " (" + versionCode + ")\n";
                // The user ID line is left out when currentUser() returns null.
                if (user != null)
                    message += "USER ID: " + user.getUserId() + "\n";
                message += "\n";

                i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + zipPath));
                i.putExtra( Intent.EXTRA_TEXT   , message);
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact_support, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action; every other item falls through to the
        // Activity default.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
