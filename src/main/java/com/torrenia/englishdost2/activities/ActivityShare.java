/*
 * Offers several ways to invite or share the app, each started from a View handler. Most handlers
 * build a tracked short link through createInviteLink, tagged with their channel name, and fall
 * back to the playstore_url string when no link comes back. That link is appended to invite_text
 * or used as a deep link. onCreate initialises the Facebook SDK before creating the ShareDialog,
 * which the Facebook handlers need. onActivityResult reports whether a Google invite was sent.
 */
package com.torrenia.englishdost2.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.media.ScoreTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusShare;

import io.branch.referral.BranchShortLinkBuilder;

public class ActivityShare extends ActivityBase {


    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * onActivityResult matches on this code; onClickGoogleShare starts with its own code.
     */
    int inviteRequestCode = 0;
    /**
     * onActivityResult does nothing beyond logging for results carrying this code.
     */
    int plusShareRequestCode = 1;
    String logTag = "ACTIVITY_SHARE";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Must precede creating the ShareDialog and any call to the Facebook share or invite
        // classes.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
    }


    public void onClickGoogle(View view){
        try {
            // Availability is read first, but the network check decides before it in the chain
            // below.
            int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if(!isNetworkAvailable()){
                Toast.makeText(this,"No internet connection", Toast.LENGTH_SHORT).show();
            }else if(availability != ConnectionResult.SUCCESS){
                GooglePlayServicesUtil.getErrorDialog(availability, this, -1).show();
            }
            else {

                String userId = new ScoreTracker().getUserId(this);
                String level = "lastUnlockedLevel";
                String shareLink = createInviteLink("GOOGLE", userId,level);
                String shareMessage = getString(R.string.invite_text);
                // A null result means no short link was produced, so the plain store address
                // becomes the deep link.
                if (shareLink==null){
                    shareLink = getString(R.string.playstore_url);
                }
                Intent intent = new com.google.android.gms.appinvite.AppInviteInvitation.IntentBuilder("Invite your friends")
                        .setMessage(shareMessage).setDeepLink(Uri.parse(shareLink))
                        .build();
                startActivityForResult(intent, inviteRequestCode);
            }
        }catch(Exception e){
            // Any failure in this flow, including from the invite builder, is only logged and the
            // user sees nothing.
            getLogger().logException(e);
        }
    }


    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode,resultCode,intent);
        Log.d(logTag,"onActivityResult: requestCode="+requestCode+
                ", resultCode="+resultCode);
        if(requestCode == inviteRequestCode){
            if(resultCode == RESULT_OK){
                // The returned invitation ids are not kept; only the success is logged.
                com.google.android.gms.appinvite.AppInviteInvitation.getInvitationIds(resultCode,intent);
                Log.d(logTag,"invitation sent");
            }
            else{
                Toast.makeText(this,"Failed to send Invite ",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     *
     * Sends the link to whatsapp. (User needs to have whatsapp to use this)
     */
    public void onClickWhatsapp(View view){
        String userId = new ScoreTracker().getUserId(this);
        String level = "lastUnlockedLevel";
        String shareLink = createInviteLink("WHATSAPP", userId,level);
        String shareMessage = getString(R.string.invite_text);
        // Text and link are joined directly, so any separator must come from the end of
        // invite_text.
        shareMessage += shareLink != null ? shareLink : getString(R.string.playstore_url);
        Uri  uri = Uri.parse("android.resource://" + getPackageName() + "/drawable/" + "share");
        Intent whatsappIntent = new Intent();
        whatsappIntent.setAction(Intent.ACTION_SEND);
        // Limiting the intent to this package makes startActivity throw ActivityNotFoundException
        // when it is missing, which the catch below turns into a toast.
        whatsappIntent.setPackage("com.whatsapp");
        whatsappIntent.putExtra(Intent.EXTRA_TEXT,shareMessage);
        whatsappIntent.setType("text/plain");
        whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(whatsappIntent);
        }catch (android.content.ActivityNotFoundException e)
        {
            Toast.makeText(this,"WhatsApp not Installed",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the link by SMS
     */
    public void onClickSMS(View view) {
        String userId = new ScoreTracker().getUserId(this);
        String level = "lastUnlockedLevel";
        String shareLink = createInviteLink("SMS", userId, level);
        String shareMessage = getString(R.string.invite_text);
        shareMessage += shareLink != null ? shareLink : getString(R.string.playstore_url);
        // getDefaultSmsPackage exists only from API 19, so older devices take the sms: branch.
        if (Build.VERSION.SDK_INT >= 19) { // At least KitKat
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            if (defaultSmsPackageName != null)// Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
            {
                sendIntent.setPackage(defaultSmsPackageName);
            }
            try {
                startActivity(sendIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No SMS app found", Toast.LENGTH_SHORT).show();
            }
        } else // Older versions use the sms: URI
        {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            // An sms: URI without a number lets the user choose recipients, while sms_body
            // prefills the message text.
            smsIntent.setData(Uri.parse("sms:"));
            smsIntent.putExtra("sms_body", shareMessage);
            try {
                startActivity(smsIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No SMS app found", Toast.LENGTH_SHORT).show();
            }
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickFB(View view){
        String userid = new ScoreTracker().getUserId(this);
        String level = "lastUnlockedLevel";
        String shareLink = createInviteLink("FB", userid, level);
        // No link fallback applies here, and when canShow is false the click does nothing.
        if(!isNetworkAvailable())
            Toast.makeText(this,"No internet connection", Toast.LENGTH_SHORT).show();
        else if(AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(shareLink)
                    .setPreviewImageUrl("https://drive.google.com/file/d/0B5p5VPAbPlR8aVpSeGhteW1BdUk/view?usp=sharing")
                    .build();
            AppInviteDialog.show(this,content);
        }
    }

    /**
     * Shares fixed text and a fixed URL, with no tracked link, and starts with
     * plusShareRequestCode.
     */
    public void onClickGoogleShare(View view){
        Intent shareIntent = new PlusShare.Builder(this)
                .setType("text/plain")
                .setText("Try English Dost app")
                .setContentUrl(Uri.parse("https://developers.google.com/+/"))
                .getIntent();

        startActivityForResult(shareIntent, plusShareRequestCode);
    }

    public void onClickFBShare(View view){
        // When the dialog cannot show link content, the click silently does nothing.
        if(ShareDialog.canShow(ShareLinkContent.class)){
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle("English Dost")
                    .setContentDescription("My English Dost score is 1500.Can you beat me?")
                    .setContentUrl(Uri.parse("https://fb.me/944270352278348"))
                    .setImageUrl(Uri.parse("https://lh5.ggpht.com/QrQ2EFqJOpobCp3-jvOLYkW9L7hDoMuOZ1jNtDaIMWlW8TyKZWXkIwMQTyB7wxL5Qg=w170"))
                    .build();
            shareDialog.show(linkContent);
        }
    }


    /**
     * Passes the medium, the level key, the user id and a fixed message to BranchShortLinkBuilder. Every caller passes
     * the literal key "lastUnlockedLevel", not a level value.
     */
    String createInviteLink(String medium,String userId, String levelKey){
        // Callers handle a null from getShortUrl by substituting the store URL, except onClickFB,
        // which passes it on unchanged.
        BranchShortLinkBuilder shortLink = new BranchShortLinkBuilder(this);
        return shortLink
                .setFeature("APP_INVITE")
                .setChannel(medium)
                .setStage(levelKey)
                .addParameters("user", userId)
                .addParameters("message","hello there with short url")
                .getShortUrl();
    }
}
