// Stand-in for the Branch SDK's BranchShortLinkBuilder, written for this project: not the
// vendor's code. No link server: the "short" link is the app's own scheme with the feature,
// channel, stage and parameters URL-encoded into its query.
package io.branch.referral;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class BranchShortLinkBuilder {

    private final Context context;
    private final Map<String, String> query = new LinkedHashMap<String, String>();

    public BranchShortLinkBuilder(Context context) {
        this.context = context;
    }

    public BranchShortLinkBuilder setFeature(String feature) {
        query.put("feature", feature);
        return this;
    }

    public BranchShortLinkBuilder setChannel(String channel) {
        query.put("channel", channel);
        return this;
    }

    public BranchShortLinkBuilder setStage(String stage) {
        query.put("stage", stage);
        return this;
    }

    public BranchShortLinkBuilder addParameters(String key, String value) {
        query.put(key, value);
        return this;
    }

    public String getShortUrl() {
        Uri.Builder link = new Uri.Builder().scheme(context.getPackageName()).authority("link");
        for (Map.Entry<String, String> entry : query.entrySet()) {
            link.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return link.build().toString();
    }
}
