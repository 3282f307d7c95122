/*
 * Gives the account framework an authenticator for a sign-in-free account type. No overridden
 * operation builds a result bundle, so no add-account, credential or token flow can start from
 * here.
 */
package com.torrenia.englishdost2.background;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * Authenticator of the sync account. The account has no password or token (ActivityStartup adds
 * it explicitly), so there is nothing to authenticate: every request answers null.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    public Authenticator(Context context) {
        // The context goes to the framework base class, which supplies the binder that
        // AuthenticatorService hands out.
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // No token exists for this account, so callers asking for one get a null bundle.
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
