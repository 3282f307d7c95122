// Stand-in for Google Play services' App Invites (com.google.android.gms.appinvite.
// AppInviteInvitation), written for this project: not the vendor's code. The builder makes an
// Intent that carries the title, message and deep link; the ids come back as an extra of the
// result Intent.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {

    static final String ACTION_INVITE = "com.google.android.gms.appinvite.stand_in.INVITE";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_DEEP_LINK = "deepLink";
    static final String EXTRA_INVITATION_IDS = "invitationIds";

    /** The ids of the sent invitations, or an empty array when the result carries none. */
    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = result == null ? null : result.getStringArrayExtra(EXTRA_INVITATION_IDS);
        return ids == null ? new String[0] : ids;
    }

    public static final class IntentBuilder {
        private final Intent intent = new Intent(ACTION_INVITE);

        public IntentBuilder(CharSequence title) {
            intent.putExtra(EXTRA_TITLE, title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra(EXTRA_MESSAGE, message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra(EXTRA_DEEP_LINK, deepLink);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
