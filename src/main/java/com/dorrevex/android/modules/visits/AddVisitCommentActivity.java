/*
 * Every exit ends in one completion step guarded by the finished flag: the done button, skip, the
 * up arrow, back, or the activity being destroyed while finishing. That step runs at most once per
 * screen, and either queues an UploadComment with the upload commands or only releases the held
 * upload. In recording mode, both paths allow the upload to complete. In share mode, the
 * allow-complete flag is never touched. A picked photo is scaled, saved as a JPEG in the outbox
 * and sent by its path.
 */
package com.dorrevex.android.modules.visits;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.service.UploadService;
import com.dorrevex.android.core.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionListener;
import com.sytevel.common.stores.ImageStore;
import com.sytevel.core.util.SDCardController;
import com.sytevel.trace.lib.Log;
import com.sytevel.trace.lib.UploadComment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shown when a phone recording has been prepared for upload ("data_file" is the prepared file),
 * or to comment on a stored session ("data_file" is "share" and "visit_id" the session). The
 * comment, photo, equipment and share flags go to UploadService, and for a recording the upload
 * is then allowed to complete.
 */
public class AddVisitCommentActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Matches the gallery pick's result in onActivityResult.
     */
    private static final int PHOTO_REQUEST_CODE = 467;

    /**
     * A prepared recording's path, the literal "share", or null when the extra is missing; passed
     * unchanged into UploadComment.
     */
    private String dataFile;
    /**
     * 0 when the intent carries no visit_id.
     */
    private long visitId;
    /**
     * True only in share mode; then done and releaseUpload leave the allow-complete flag and the
     * all-done command alone.
     */
    private boolean isShare;
    /**
     * Absolute path of the saved JPEG, null until a photo is saved; a non-null path by itself is
     * enough for done to send a comment.
     */
    private String imageFile;
    /**
     * Set by whichever of done or onDestroy runs first, so later clicks, back presses or the
     * destroy callback do nothing more.
     */
    private boolean finished = false;

    private EditText editComment;
    private EditText editEquipment;
    private CheckBox checkFacebook;
    private CheckBox checkTwitter;
    private ImageView imgPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_visit_comment);
        setTitle(R.string.add_comment_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.add_comment_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A missing data_file gives null, which leaves isShare false and the screen in recording
        // mode.
        dataFile = getIntent().getStringExtra("data_file");
        visitId = getIntent().getLongExtra("visit_id", 0);
        isShare = "share".equals(dataFile);

        editComment = (EditText) findViewById(R.id.edit_comment);
        editEquipment = (EditText) findViewById(R.id.edit_equipment);
        checkFacebook = (CheckBox) findViewById(R.id.cb_share_facebook);
        checkTwitter = (CheckBox) findViewById(R.id.cb_share_twitter);
        imgPhoto = (ImageView) findViewById(R.id.img_photo);

        // Prefilled from the current user's profile; it goes out only together with a comment,
        // photo or share flag.
        editEquipment.setText(AppConfig.getApiInstance().currentUser().getEquipment());

        ((Button) findViewById(R.id.btn_add_photo)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_done)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_skip)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Done sends what was entered; skip, like the up arrow and back, leaves without sending
        // but still releases the upload.
        int id = view.getId();
        if (id == R.id.btn_add_photo) {
            onAddPhotoPressed();
        } else if (id == R.id.btn_done) {
            done(true);
        } else if (id == R.id.btn_skip) {
            done(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as skip instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            done(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called; done(false) finishes the activity itself after releasing the
        // upload.
        done(false);
    }

    @Override
    protected void onDestroy() {
        // Closed in any other way, the upload must not keep waiting for a comment. A rebuild
        // after a configuration change is not finishing and keeps it waiting.
        if (!finished && isFinishing()) {
            finished = true;
            releaseUpload();
        }
        super.onDestroy();
    }

    /**
     * Sends the comment if anything was entered, then lets the upload finish.
     */
    private void done(boolean send) {
        // Guards against a second call, such as a double tap, queuing the comment or commands
        // twice.
        if (finished) {
            return;
        }
        finished = true;

        // Trimmed, so a comment of only spaces counts as empty.
        String comment = editComment.getText().toString().trim();
        String equipment = editEquipment.getText().toString().trim();
        boolean shareFacebook = checkFacebook.isChecked();
        boolean shareTwitter = checkTwitter.isChecked();

        // Equipment alone never triggers a send: pressing done with only equipment filled in takes
        // the else branch and just releases the upload. Skip passes send false and never sends,
        // even with text entered.
        if (send && (!TextUtils.isEmpty(comment) || imageFile != null || shareFacebook || shareTwitter)) {
            UploadComment uploadComment = new UploadComment(0, dataFile, imageFile, comment, equipment,
                    shareFacebook, shareTwitter, visitId);
            UploadService.sendUploadComment(this, uploadComment);
            // Set before the upload command, so the run it starts may complete after posting the
            // comment.
            if (!isShare) {
                UploadService.setAllowComplete(this, true);
            }
            // The upload run posts the queued comment to its session, then completes.
            UploadService.sendUploadCommand(this);
            // RESULT_OK tells the caller a comment was queued; RESULT_CANCELED means nothing was.
            setResult(RESULT_OK);
        } else {
            releaseUpload();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * LocationService held the upload back until the comment was given. Without a comment the
     * upload may complete at once.
     */
    private void releaseUpload() {
        // Share mode skips both calls; only a recording's upload waits on this screen.
        if (!isShare) {
            UploadService.setAllowComplete(this, true);
            UploadService.sendAllDoneCommand(this);
        }
    }

    private void onAddPhotoPressed() {
        // READ_EXTERNAL_STORAGE exists from Jelly Bean up; on older devices the picker opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Asks for the permission and comes back here once it is granted.
            Dexter.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionListener() {
                @Override
                public void onPermissionGranted(String permission) {
                    // Re-entering now passes the permission check and opens the picker.
                    onAddPhotoPressed();
                }

                @Override
                public void onPermissionDenied(String permission) {

                }

                @Override
                public void onPermissionRationaleShouldBeShown(String permission, PermissionToken token) {
                    // Continues straight to the system request without showing a rationale first.
                    token.continuePermissionRequest();
                }
            });
            return;
        }
        // Picks from the shared image collection; the result returns under PHOTO_REQUEST_CODE.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, PHOTO_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or empty result leaves any earlier photo and imageFile in place.
        if (requestCode == PHOTO_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            if (selectedImage != null) {
                setPhoto(selectedImage);
            }
        }
    }

    /**
     * The photo is scaled and written to the outbox as a JPEG, next to the session it goes with.
     */
    private void setPhoto(Uri selectedImage) {
        try {
            // A null bitmap leaves the previous photo and imageFile unchanged.
            Bitmap scaledBitmap = ImageStore.scaleImage(this, selectedImage, 600, 600);
            if (scaledBitmap != null) {
                // Named by the current time in ms, so each pick writes a new file.
                File bmFile = new File(SDCardController.getOutboxDirectoryPath(this) + "/" + System.currentTimeMillis() + ".jpg");
                FileOutputStream fos = new FileOutputStream(bmFile);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
                // Assigned only after the stream closes, so a failed write keeps the earlier path.
                imageFile = bmFile.getAbsolutePath();
                imgPhoto.setImageBitmap(scaledBitmap);
                imgPhoto.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any failure, including a write error, is logged and the screen goes on without this
            // photo.
            Log.error("AddVisitCommentActivity photo " + e.getMessage());
        }
    }
}
