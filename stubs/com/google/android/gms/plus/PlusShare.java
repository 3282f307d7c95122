// Stand-in for Google+ sharing (com.google.android.gms.plus.PlusShare), written for this
// project: not the vendor's code. The builder makes a plain ACTION_SEND Intent whose text ends
// with the content URL.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

    public static class Builder {
        private String type;
        private CharSequence text;
        private Uri contentUrl;

        public Builder(Activity activity) {
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Intent getIntent() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            String body = text == null ? "" : text.toString();
            if (contentUrl != null) {
                body = body.isEmpty() ? contentUrl.toString() : body + " " + contentUrl;
            }
            intent.putExtra(Intent.EXTRA_TEXT, body);
            return intent;
        }
    }
}
