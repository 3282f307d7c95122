// Stand-in for the Branch deep-linking SDK (io.branch.referral.Branch), written for this project:
// not the vendor's code. No server: initSession answers at once, and the referring parameters
// are the query parameters of the launch Uri (an empty JSONObject when it has none).
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    private static final Branch INSTANCE = new Branch();

    public static Branch getInstance() {
        return INSTANCE;
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        if (data != null && data.isHierarchical()) {
            try {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        if (callback != null) {
            callback.onInitFinished(params, null);
        }
        return true;
    }
}
