package com.km.life.dinosaur.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dexati.adclient.AdManager;
import com.dexati.adclient.CrossPromotion;
import com.dexati.adclient.model.AdInfo;
import com.km.life.dinosaur.R;

public class StarterActivity extends Activity {
    /**
     * These three arrays are parallel: entry i of each describes the same app. The icons array in
     * onCreate must keep the same order and length of 11.
     */
    private static String[] appNames;
    private static String[] appPackages;
    private static String[] appTitles;
    private ImageView facebookButton;
    final String referrerParam;
    private ImageView snapchatButton;
    private ImageView twitterButton;
    private ImageView whatsappButton;

    static {
        appNames = new String[]{"callerlocation", "lickiceream", "catcaller", "catinphone", "treadmill", "babyboy", "magiccoin", "elephant", "lionprank", "snakephone", "cutpaste"};
        appTitles = new String[]{"Caller Location", "Lick Icream Prank", "Cat Caller", "Cat in Phone", "Treadmill Simulator", "Talking Baby", "Magic Coin Prank", "Talking Elephant", "Lion In Phone", "Snake in Phone", "Cut Paste Photos"};
        appPackages = new String[]{"com.mah.calldetailscreen", "com.prankdesk.lickicecreamprank", "com.km.pranks.catcall", "com.prankdesk.catinphone", "com.prankdesk.treadmill", "com.km.life.babyboy", "com.prankdesk.magiccoin", "com.km.life.realelephant", "com.prankdesk.lionInPhonePrank", "com.prankdesk.snakeprank", "com.km.cutpaste.util"};
    }

    public StarterActivity() {
        // Percent-encoded because it sits inside the shared link's query string. Each share
        // appends its channel, e.g. "facebook" decodes to
        // utm_source=socialsharehome&utm_medium=facebook.
        this.referrerParam = "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3D";
    }

    private void showPromoAd() {
        AdInfo promoAd = new AdInfo();
        promoAd.setImageResource((int) R.drawable.catinphonead2);
        promoAd.setMarketUrl("market://details?id=com.prankdesk.catinphone");
        promoAd.setPackageName("com.prankdesk.catinphone");
        promoAd.setImageName("catinphonead2");
        AdManager.init(this, getApplication(), promoAd, false);
    }

    private void shareApp() {
        Intent intent = new Intent("android.intent.action.SEND");
        String packageName = getPackageName();
        intent.setType("text/plain");
        // The generic share goes through the system chooser with the channel "genericshare". The
        // text starts with a space, as in the other shares.
        String str = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + packageName + this.referrerParam + "genericshare";
        intent.putExtra("android.intent.extra.TEXT", " " + str);
        startActivity(Intent.createChooser(intent, getString(R.string.lbl_share_img)));
    }

    public void updateShareButtons() {
        this.facebookButton = (ImageView) findViewById(R.id.imgView_facebook);
        this.twitterButton = (ImageView) findViewById(R.id.imgView_twitter);
        this.whatsappButton = (ImageView) findViewById(R.id.imgView_whatsapp);
        this.snapchatButton = (ImageView) findViewById(R.id.imgView_snapchat);
        // 0 is View.VISIBLE and 8 is View.GONE, so a missing app's button takes up no room in the
        // layout.
        if (isFacebookInstalled().booleanValue()) {
            this.facebookButton.setVisibility(0);
        } else {
            this.facebookButton.setVisibility(8);
        }
        if (isTwitterInstalled().booleanValue()) {
            this.twitterButton.setVisibility(0);
        } else {
            this.twitterButton.setVisibility(8);
        }
        if (isWhatsappInstalled().booleanValue()) {
            this.whatsappButton.setVisibility(0);
        } else {
            this.whatsappButton.setVisibility(8);
        }
        if (isSnapchatInstalled().booleanValue()) {
            this.snapchatButton.setVisibility(0);
        } else {
            this.snapchatButton.setVisibility(8);
        }
    }

    public Boolean isFacebookInstalled() {
        PackageManager packageManager = getPackageManager();
        Boolean valueOf = Boolean.valueOf(false);
        try {
            // Only whether the package exists matters here. NameNotFoundException means the app is
            // not installed, so false is returned.
            packageManager.getPackageInfo("com.facebook.katana", 1);
            Log.v("KM", "Facebook app installed");
            valueOf = Boolean.valueOf(true);
            return valueOf;
        } catch (PackageManager.NameNotFoundException e) {
            return valueOf;
        }
    }

    public void shareToFacebook() {
        Intent intent = new Intent("android.intent.action.SEND");
        String packageName = getPackageName();
        intent.setType("text/plain");
        String str = getString(R.string.share_link) + packageName + this.referrerParam + "facebook";
        intent.putExtra("android.intent.extra.TEXT", " " + str);
        // Pins the intent to the first handler whose package starts with the app's id. If none
        // matches, the intent stays unpinned and the system picks the handler.
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, 0)) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                intent.setPackage(resolveInfo.activityInfo.packageName);
                break;
            }
        }
        startActivity(intent);
    }

    public Boolean isTwitterInstalled() {
        PackageManager packageManager = getPackageManager();
        Boolean valueOf = Boolean.valueOf(false);
        try {
            packageManager.getPackageInfo("com.twitter.android", 1);
            return Boolean.valueOf(true);
        } catch (PackageManager.NameNotFoundException e) {
            return valueOf;
        }
    }

    public void shareToTwitter() {
        Intent intent = new Intent("android.intent.action.SEND");
        String packageName = getPackageName();
        intent.setType("text/plain");
        String str = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + packageName;
        str = getString(R.string.share_link) + packageName + this.referrerParam + "twitter";
        // Unlike the other shares, the Twitter text has no leading space and no "shared by"
        // prefix.
        intent.putExtra("android.intent.extra.TEXT", str);
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, 0)) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                intent.setPackage(resolveInfo.activityInfo.packageName);
                break;
            }
        }
        startActivity(intent);
    }

    public Boolean isWhatsappInstalled() {
        PackageManager packageManager = getPackageManager();
        Boolean valueOf = Boolean.valueOf(false);
        try {
            packageManager.getPackageInfo("com.whatsapp", 1);
            return Boolean.valueOf(true);
        } catch (PackageManager.NameNotFoundException e) {
            return valueOf;
        }
    }

    public void shareToWhatsapp() {
        Intent intent = new Intent("android.intent.action.SEND");
        String packageName = getPackageName();
        intent.setType("text/plain");
        String str = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + packageName + this.referrerParam + "whatsapp";
        intent.putExtra("android.intent.extra.TEXT", " " + str);
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, 0)) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.whatsapp")) {
                intent.setPackage(resolveInfo.activityInfo.packageName);
                break;
            }
        }
        startActivity(intent);
    }

    public Boolean isSnapchatInstalled() {
        PackageManager packageManager = getPackageManager();
        Boolean valueOf = Boolean.valueOf(false);
        try {
            packageManager.getPackageInfo("com.snapchat.android", 1);
            return Boolean.valueOf(true);
        } catch (PackageManager.NameNotFoundException e) {
            return valueOf;
        }
    }

    public void shareToSnapchat() {
        Intent intent = new Intent("android.intent.action.SEND");
        String packageName = getPackageName();
        intent.setType("text/plain");
        String str = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + packageName + this.referrerParam + "snapchat";
        intent.putExtra("android.intent.extra.TEXT", " " + str);
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, 0)) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.snapchat.android")) {
                intent.setPackage(resolveInfo.activityInfo.packageName);
                break;
            }
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // When an exit ad is ready, back shows it instead of leaving the activity.
        if (AdManager.isExitAdReady(getApplication())) {
            AdManager.showExitAd((Activity) this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.starter);
        showPromoAd();
        LinearLayout layout = (LinearLayout) findViewById(R.id.adViewBottom);
        Integer[] icons = new Integer[]{Integer.valueOf(R.drawable.callerlocation), Integer.valueOf(R.drawable.icecream), Integer.valueOf(R.drawable.catcaller), Integer.valueOf(R.drawable.catinphone), Integer.valueOf(R.drawable.treadmill), Integer.valueOf(R.drawable.babyboy), Integer.valueOf(R.drawable.magiccoin), Integer.valueOf(R.drawable.elephant), Integer.valueOf(R.drawable.lionprank), Integer.valueOf(R.drawable.snakephone), Integer.valueOf(R.drawable.cutpaste)};
        // The name, title, package and icon arrays are read together by index.
        CrossPromotion.showApps(getApplication(), layout, 6, appNames, appTitles, appPackages, icons);
        updateShareButtons();
    }

    /**
     * Dispatches by the clicked view's id, and any other id is ignored.
     */
    public void onShareClick(View view) {
        switch (view.getId()) {
            case R.id.imgView_facebook:
                shareToFacebook();
                return;
            case R.id.imgView_share:
                shareApp();
                return;
            case R.id.imgView_snapchat:
                shareToSnapchat();
                return;
            case R.id.imgView_twitter:
                shareToTwitter();
                return;
            case R.id.imgView_whatsapp:
                shareToWhatsapp();
                return;
            default:
                return;
        }
    }

    public void onTalkingDinosaur(View view) {
        // Opens the TalkingDinosaur screen on top of this one.
        startActivity(new Intent(this, TalkingDinosaur.class));
    }
}
