// Stand-in for Dexter (its String-callback API) because it is not served here.
package com.karumi.dexter;

public interface PermissionToken {

    void continuePermissionRequest();
}
