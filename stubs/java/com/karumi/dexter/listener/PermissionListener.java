// Stand-in for Dexter (its String-callback API) because it is not served here.
package com.karumi.dexter.listener;

import com.karumi.dexter.PermissionToken;

public interface PermissionListener {

    void onPermissionGranted(String permission);

    void onPermissionDenied(String permission);

    void onPermissionRationaleShouldBeShown(String permission, PermissionToken token);
}
