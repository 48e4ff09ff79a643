// Stand-in for the Facebook SDK because it is not served here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        private Factory() {
        }

        /**
         * Login results are delivered by LoginManager itself, so no activity result is ever
         * handled here.
         */
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false, unlike the Facebook SDK, whose manager hands login results to
                    // the registered callbacks.
                    return false;
                }
            };
        }
    }
}
