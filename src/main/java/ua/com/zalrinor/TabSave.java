package ua.com.zalrinor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import static ua.com.zalrinor.MainActivity.FContactList;
import static ua.com.zalrinor.MainActivity.FContactMap;
import static ua.com.zalrinor.MainActivity.FContext;
import static ua.com.zalrinor.MainActivity.FVCFMap;
import static ua.com.zalrinor.MainActivity.tabSave;

/**
 * Static fields are shared by every instance and are overwritten by each onCreateView, so code
 * that reads them works on the views of whichever instance created its view last.
 */
public class TabSave extends Fragment {

    /**
     * Label-opening animations; openMainFab starts numbers 1 to 4 on the speed dial labels in
     * order, so the labels appear one after another.
     */
    private Animation anim_tv_open1;
    private Animation anim_tv_open2;
    private Animation anim_tv_open3;
    private Animation anim_tv_open4;
    private Animation anim_tv_open5;
    private ConstraintLayout constraintLayout;
    private ContactListAdapter contactListAdapter;
    private InputMethodManager inputMethodManager;

    /**
     * Supplies the certificate bytes that checkSignature compares with the installed package's
     * signature; a null result makes checkSignature exit the process.
     */
    private native byte[] bytesFromJNI(); // C-функция

    /**
     * Parses the bytes as an X.509 certificate and builds a text block of subject, issuer, serial
     * number and the MD5, SHA-1 and SHA-256 fingerprints, each written by bytesToString. Null
     * input gives the literal text "null", bytes that fail to parse give an empty string because
     * the CertificateException is caught before anything is appended, and if a digest algorithm is
     * missing the lines after the failing one are left out. checkSignature compares two of these
     * strings, so equal text means equal certificate fields and digests.
     */
    private String getInfoFromBytes(byte[] certBytes) {

        StringBuilder output = new StringBuilder();
        // Returned only for null input, so a null certificate never yields an empty string.
        String result_string = "null";

        if (certBytes == null) {
            return result_string;
        }

        ByteArrayInputStream certStream = new ByteArrayInputStream(certBytes);
        try {
            // Parsing reads from the same byte array that the digests below are computed over, so
            // the fingerprints describe exactly the encoded certificate.
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(certStream);

            output.append("Certificate subject: ").append(cert.getSubjectDN()).append("\n");
            output.append("Certificate issuer: ").append(cert.getIssuerDN()).append("\n");
            output.append("Certificate serial number: ").append(cert.getSerialNumber()).append("\n");

            try {
                // Each digest is computed over the whole encoded certificate in one update call,
                // then digest() finishes it; reset only readies the object again.
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(certBytes);
                byte[] md5cert = md5.digest();
                md5.reset();
                output.append("MD5: ").append(bytesToString(md5cert)).append("\n");

                // In the standard Java providers "SHA" names SHA-1, matching the label written on
                // the next line.
                MessageDigest sha = MessageDigest.getInstance("SHA");
                sha.update(certBytes);
                byte[] digest = sha.digest();
                sha.reset();
                output.append("SHA1: ").append(bytesToString(digest)).append("\n");

                MessageDigest sha2 = MessageDigest.getInstance("SHA256");
                sha2.update(certBytes);
                byte[] digest2 = sha2.digest();
                output.append("SHA256: ").append(bytesToString(digest2)).append("\n");
                sha2.reset();

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Ends the block with an empty line after the last fingerprint.
            output.append("\n");
        } catch (CertificateException ignored) {
        }
        return output.toString();
    }

    /**
     * Turns bytes into lower-case two-digit hex pairs joined by colons; for example {0x0A, 0xFF}
     * becomes "0a:ff", and an empty array gives an empty string.
     */
    private String bytesToString(byte[] buff) {

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < buff.length; i++) {
            // The 0xFF mask stops sign extension, so byte -1 prints as "ff" and not "ffffffff"; a
            // single hex digit such as "a" gets a leading zero.
            if (Integer.toHexString(0xFF & buff[i]).length() == 1) {
                result.append("0").append(Integer.toHexString(0xFF & buff[i]));
            } else {
                result.append(Integer.toHexString(0xFF & buff[i]));
            }
            // The colon goes after every byte but the last, so the output has no trailing
            // separator.
            if (buff.length - 1 != i) {
                result.append(":");
            }
        }
        return result.toString();
    }

    /**
     * Reads the package's own signatures with GET_SIGNATURES and compares the text of the first
     * one with the text of the native certificate bytes. The process is ended with System.exit(0)
     * when the texts differ, when the package info could not be read, when it lists no signatures,
     * or when the native method returns null. getContext() is used without a check, so this needs
     * an attached fragment.
     */
    public void checkSignature() {

        // Получаем информацию о собственном пакете
        PackageInfo systeminfo = null;
        try {
            systeminfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The native bytes are fetched even when the package lookup failed; the combined check
        // below then takes the exit branch.
        byte[] bytes = bytesFromJNI();
        if (systeminfo != null && systeminfo.signatures.length > 0 && bytes != null) {
            // Only the first signature entry is compared; any further signers are not looked at.
            String installed = getInfoFromBytes(systeminfo.signatures[0].toByteArray());
            String inside = getInfoFromBytes(bytes);
            if (!installed.equals(inside)) {
                Toast.makeText(FContext, "THIS IS CRACKED APK!", Toast.LENGTH_LONG);

                Log.d("MY_LOGS", "THIS IS CRACKED APK!");
                // System.exit stops the whole app process, not only this fragment or its activity.
                System.exit(0);
            }
        } else {
            Log.d("MY_LOGS", "No data. Exiting...");
            System.exit(0);
        }
    }

    public static final int CANTACTLIST_LOAD = 54;
    public static final int CANTACTLIST_RELOAD = 55;
    /**
     * Explicit intent for ContactService, built in onCreateView together with serviceConnection.
     */
    public static Intent serviceIntent;
    public static ServiceConnection serviceConnection;
    /**
     * Set and cleared only by the onServiceConnected and onServiceDisconnected callbacks of
     * serviceConnection.
     */
    public static boolean isServiceConnected = false;
    public static ExpandableListView lvContacts;
    public static ContactListAdapterExp contactListAdapterExp;
    public static ProgressBar pbLoadContacts;
    public static ConstraintLayout clSelectContacts;
    public static TextView tvCheckAll;
    public static TextView tvCheckCount;
    public static CheckBox chbCheckAll;
    public static TextView tvGotoPermission;
    public static FloatingActionButton fabMain;
    public static FloatingActionButton fabQRCode;
    public static FloatingActionButton fabSaveCloud;
    public static FloatingActionButton fabSaveSD;
    public static FloatingActionButton fabSaveMem;
    public static FloatingActionButton fabCopyToBuffer;
    public static FloatingActionButton fabShare;
    public static FloatingActionButton fabDelete;
    public static FloatingActionButton fabDelete2;

    public static TextView tvFabQRCode;
    public static TextView tvFabSaveCloud;
    public static TextView tvFabSaveSD;
    public static TextView tvFabSaveMem;
    public static TextView tvFabCopyToBuffer;
    public static TextView tvFabShare;
    public static TextView tvFabDelete;
    public static TextView tvFabDelete2;
    /**
     * Full-screen overlay made visible while the speed dial or one of the action dialogs is open
     * and hidden when they close.
     */
    static View shadowView;
    /**
     * Ad load pacing: canADWork allows a new request only at 0, a successful load sets it to 1,
     * and the next loadInterstitialAD call with it at loadAdMAX puts it back to 0.
     * showInterstitialAd sets it to 0 after a show.
     */
    public static short loadADCount = 0;
    /**
     * Counts showInterstitialAd calls that did not show an ad; canShow returns true once it
     * reaches showAttemptsMAX and puts it back to 0.
     */
    public static int showAttempts = 0;
    public static Animation anim_fab_close;
    public static Animation anim_fab_close2;
    public static Animation anim_fab_close3;
    public static Animation anim_fab_open;
    public static Animation anim_fab_open2;
    public static Animation anim_anticlock_rotate_fab;
    public static Animation anim_clock_rotate_fab;
    /**
     * With both limits at 1, one extra loadInterstitialAD call clears a blocked counter and one
     * recorded miss lets the next ready ad show.
     */
    public static final short loadAdMAX = 1;
    public static final short showAttemptsMAX = 1;
    public static RelativeLayout fabsLayout;
    static SearchView FSearchView;
    SearchView.SearchAutoComplete FsearchAutoComplete;
    static ViewPager FViewPager;
    static ViewPagerAdapter Fadapter;
    /**
     * Guards openMainFab and closeMainFab so a second open or close in a row does nothing.
     */
    static Boolean isMainFabOpen = false;
    /**
     * When true, the speed dial animates and enables fabDelete2 and tvFabDelete2 in place of
     * fabDelete and tvFabDelete; both pairs run the same delete listener.
     */
    public static boolean fabs_mode2 = false;
    public static Animation anim_tv_open;
    public static Animation anim_tv_close;
    public static Animation anim_tv_close2;
    public static Animation anim_tv_close3;
    public static Animation anim_rotate_full;
    /**
     * Read and cleared by onResume, which then loads contacts if needReload is still set.
     */
    public static boolean is_contact_permissions_just_granted = false;

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() { // NOT USED
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();
            return false;
        }
    };

    /**
     * Touching the permission hint label asks MainActivity to request the contacts permissions.
     * The listener runs for each touch event it gets, and returning false lets the view handle the
     * event as well.
     */
    private View.OnTouchListener onTextViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            MainActivity.requestForContactsPermission(getActivity());
            return false;
        }
    };

    /**
     * A new interstitial request is allowed only while the pacing counter is zero.
     */
    public static boolean canADWork() {
        return loadADCount == 0;
    }

    /**
     * Has a side effect: a true result also puts showAttempts back to 0, so each true result uses
     * up the recorded misses.
     */
    public static boolean canShow() {
        if (showAttempts >= showAttemptsMAX) {
            showAttempts = 0;
            return true;
        } else {
            return false;
        }
    }

    int NATIVE_CACHE_SIZE = 1;
    long NATIVE_AD_LIFETIME = 30000;   // полмин.
    int NATIVE_MAX_LOAD_ATTEMPTS = 3;
    /**
     * Set only in onAdLoaded and cleared after each show or failed load, so non-null means a
     * loaded ad that has not been shown yet.
     */
    public InterstitialAd mInterstitialAd;
    public boolean isInterstitialLoaded = false;
    /**
     * Kept true from the request until onAdLoaded or onAdFailedToLoad, so a second request is not
     * started while one is pending.
     */
    public boolean isInterstitialLoadInProgress = false;
    /**
     * When true at load time, onAdLoaded shows the ad at once and skips the showAttempts pacing.
     */
    public boolean needShowInterstitialafterLoad = false;
    public FrameLayout adContainer;
    public NativeAdHeaderManager_v2 nativeAdManager;
    public boolean updateInProgress = false;

    public static TabSave newInstance() { // create new instance of TabSave.class
        return new TabSave();
    }

    /**
     * Builds the dialog on MainActivity.tabSave's activity, so that reference must point at an
     * attached fragment. The window background is transparent and the dim amount is zero because
     * shadowView supplies the darkening; this method shows the overlay but does not hide it.
     */
    public void showToolTip() {
        dlgToolTip dlg_ToolTip = new dlgToolTip(MainActivity.tabSave.getActivity());
        dlg_ToolTip.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg_ToolTip.getWindow().setDimAmount(0.0f);
        shadowView.setVisibility(View.VISIBLE);
        dlg_ToolTip.show();
    }

    /**
     * Returns at once when remote config turns interstitials off. Otherwise it first steps the
     * pacing counter, then asks for a new ad only if none is loaded, none is pending and the
     * counter is 0. The result arrives later in the callbacks: success stores the ad and sets the
     * counter to 1, failure clears every ad flag so the next call can try again. The full-screen
     * callbacks show the deletion message once, after the ad is shown, dismissed or fails to show,
     * if a delete has run.
     */
    public void loadInterstitialAD(Activity activity) {
        // Синхронизация с удаленной конфигурацией
        if (!RemoteConfigManager.isInterstitialEnabled()) {
            return;
        }
        Log.e("MY_LOGS", "ATTEMPT " + loadADCount + " LOADING AD. CanLoad=" + canADWork());
        // Trace: counter 1 with loadAdMAX 1 is not below the limit, so it goes back to 0 and the
        // request check below passes; at 0 the counter is left alone.
        if (loadADCount > 0) {
            if (loadADCount < loadAdMAX) {
                loadADCount++;
            } else {
                loadADCount = 0;
            }
        }
        if (!isInterstitialLoaded && !isInterstitialLoadInProgress && canADWork()) {
            isInterstitialLoadInProgress = true;
            Log.d("MY_LOGS", "LOADING... ");
            // Request a new ad
            AdRequest adRequest = new AdRequest.Builder().build();
            // Drops any earlier ad before the request, so a stale ad cannot be shown while the new
            // one loads.
            this.mInterstitialAd = null;
            this.isInterstitialLoaded = false;
            // The ad unit id comes from string resources, and the callback is bound to the
            // activity passed in.
            InterstitialAd.load(activity,
                    FContext.getResources().getString(R.string.id_ad_interstitial),
                    adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            Log.i("MY_LOGS", "interstitialAd LOADED");
                            isInterstitialLoadInProgress = false;
                            // Moves the counter from 0 to 1, which blocks new requests until the
                            // next loadInterstitialAD or a show resets it.
                            loadADCount++;
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdClicked() {
                                    super.onAdClicked();
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    Log.d("MY_LOGS", "The ad was dismissed.");
                                    super.onAdDismissedFullScreenContent();

                                    // was_delete is set by the delete dialog's Yes button; the
                                    // message is shown here, and was_delete cleared, so it appears
                                    // once after the ad rather than under it.
                                    if (was_delete) {
                                        CharSequence label = MainActivity.FContext.getResources().getText(R.string.key_msg_deletion_complete);
                                        // The snackbar anchors on the lv_local_backups view found
                                        // in tabSave's activity window, so that view must exist
                                        // there.
                                        Snackbar.make(MainActivity.tabSave.getActivity().getWindow().getDecorView().findViewById(R.id.lv_local_backups), label, Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        was_delete = false;
                                    }

                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                    Log.e("MY_LOGS", "The ad failed to show.");
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    if (was_delete) {
                                        CharSequence label = MainActivity.FContext.getResources().getText(R.string.key_msg_deletion_complete);
                                        Snackbar.make(MainActivity.tabSave.getActivity().getWindow().getDecorView().findViewById(R.id.lv_local_backups), label, Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        was_delete = false;
                                    }
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    Log.d("MY_LOGS", "The ad was shown.");
                                    super.onAdShowedFullScreenContent();
                                    if (was_delete) {
                                        CharSequence label = MainActivity.FContext.getResources().getText(R.string.key_msg_deletion_complete);
                                        Snackbar.make(MainActivity.tabSave.getActivity().getWindow().getDecorView().findViewById(R.id.lv_local_backups), label, Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        was_delete = false;
                                    }
                                }

                                @Override
                                public void onAdImpression() {
                                    super.onAdImpression();
                                }
                            });
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.
                            TabSave.this.mInterstitialAd = interstitialAd;
                            // From here the ad counts as ready for showInterstitialAd and the copy
                            // action.
                            isInterstitialLoaded = true;
                            // A pending show request is served immediately, and the ad reference
                            // is dropped right after because an interstitial can be shown only
                            // once.
                            if (needShowInterstitialafterLoad) {
                                Log.e("MY_LOGS", "NEED SHOW interstitialAd. Trying to show..");
                                mInterstitialAd.show(TabSave.this.getActivity());
                                showAttempts = 0;
                                needShowInterstitialafterLoad = false;
                                TabSave.this.mInterstitialAd = null;
                                isInterstitialLoaded = false;
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            super.onAdFailedToLoad(adError);
                            Log.e("MY_LOGS", "interstitialAd FAILED TO LOAD");
                            // All flags are cleared, so the next loadInterstitialAD call can
                            // request again once the counter allows it.
                            TabSave.this.mInterstitialAd = null;
                            isInterstitialLoaded = false;
                            isInterstitialLoadInProgress = false;
                            needShowInterstitialafterLoad = false;
                            // A failed load still shows the deletion message, so a delete is
                            // confirmed even without an ad.
                            if (was_delete) {
                                CharSequence label = MainActivity.FContext.getResources().getText(R.string.key_msg_deletion_complete);
                                Snackbar.make(MainActivity.tabSave.getActivity().getWindow().getDecorView().findViewById(R.id.lv_local_backups), label, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                was_delete = false;
                            }
                        }
                    });

        }
    }

    /**
     * Shows the ad only when one is loaded and canShow agrees; after a show the ad is dropped and
     * both counters go back to 0, which lets the next loadInterstitialAD request a fresh ad.
     * Otherwise the call is recorded as a miss in showAttempts. Trace with a ready ad:
     * showAttempts 0 makes canShow false, so the miss raises it to 1, and the next call with the
     * ad still ready shows it.
     */
    public void showInterstitialAd() {
        Log.d("MY_LOGS", "showAttempts=" + showAttempts);
        if (mInterstitialAd != null && isInterstitialLoaded && canShow()) {
            Log.d("MY_LOGS", "The interstitial ad is ready. Trying to show..");
            needShowInterstitialafterLoad = false;
            mInterstitialAd.show(TabSave.this.getActivity());
            mInterstitialAd = null;
            isInterstitialLoaded = false;
            loadADCount = 0;
            showAttempts = 0;
        } else {
            // Only logging differs between these cases; each path that does not show ends in the
            // miss count below.
            if (mInterstitialAd == null && canADWork()) {
                Log.d("MY_LOGS", "The interstitial ad is NOT ready.");
            }
            Log.d("MY_LOGS", "The interstitial ad wasn't ready yet.");
            showAttempts++;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Inflates the layout and binds the static views, starts the ads chain, builds the service
     * intent and connection, prepares the list, hides the selection controls until contacts load,
     * loads the animations and wires every listener. Since the fields are static, each call
     * replaces the references left by any earlier view.
     */
    @SuppressLint("MissingInflatedId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.tab_save_v6_8, container, false);

        Log.d("MY_LOGS", "TabSave.onCreate()");

        // initialize views
        // initialized main fab button, speed dial item buttons and their appropriate labels
        fabMain = rootView.findViewById(R.id.fab_contacts_main);
        fabQRCode = rootView.findViewById(R.id.fab_contacts_save);
        tvFabQRCode = rootView.findViewById(R.id.tv_contacts_save);
        fabCopyToBuffer = rootView.findViewById(R.id.fab_contacts_copytobuffer);
        tvFabCopyToBuffer = rootView.findViewById(R.id.tv_contacts_copytobuffer);
        fabShare = rootView.findViewById(R.id.fab_contacts_share);
        tvFabShare = rootView.findViewById(R.id.tv_contacts_share);
        fabDelete = rootView.findViewById(R.id.fab_contacts_share_file);
        tvFabDelete = rootView.findViewById(R.id.tv_contacts_share_file);
        fabDelete2 = rootView.findViewById(R.id.fab_contacts_share_file2);
        tvFabDelete2 = rootView.findViewById(R.id.tv_contacts_share_file2);

        // register test device for ads
        AdSettings.addTestDevice("850a874f-c6b2-4ae3-b457-cef0e57b7580"); // TEST

        // ads initialization
        List<String> testDeviceIds = Arrays.asList("850a874f-c6b2-4ae3-b457-cef0e57b7580");
        // Marks one device identifier as a test device for both ad SDKs before MobileAds is
        // initialized, so requests from that device receive test ads.
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        // Initialization completes asynchronously; the callback records it in MainActivity, then
        // starts remote config, whose callbacks create the native ad header manager.
        MobileAds.initialize(MainActivity.FContext, status -> {
            MainActivity.isMobileAdsInitialized = true;
            Log.d("MY_LOGS", "MobileAds initialized");

            // This runs in the async initialization callback: a fragment detached by then has no
            // ad container, and its successor starts the ads itself.
            if (getActivity() == null) return;
            // The native ad container is looked up in the activity's layout, not in this
            // fragment's rootView.
            adContainer = getActivity().findViewById(R.id.native_ad_container);

            // Both outcomes start the native manager when native ads are enabled; onError uses
            // whatever config values RemoteConfigManager currently holds.
            RemoteConfigManager.init(MainActivity.FContext, new RemoteConfigManager.OnRemoteConfigReadyListener() {
                @Override
                public void onReady() {
                    Log.d("MY_LOGS", "RemoteConfig готов, запускаем рекламу");

                    if (RemoteConfigManager.isNativeEnabled()) {
                        try {
                            // Goes through MainActivity.tabSave instead of this; a null activity
                            // or container raises an exception that the catch below swallows, so
                            // ads just stay off.
                            tabSave.nativeAdManager = new NativeAdHeaderManager_v2(tabSave.getActivity().getApplicationContext(), tabSave.adContainer, RemoteConfigManager.remoteConfig, MainActivity.prefsManager);
                            if (MainActivity.debug_mode) Log.d("MY_LOGS", "Native started");
                        } catch (Exception e) {
                            if (MainActivity.debug_mode)
                                Log.e("MY_LOGS", "Unable to start Native", e);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    // при ошибке конфига запускаем рекламу с текущими данными
                    Log.e("MY_LOGS", "Ошибка RemoteConfig: " + e.getMessage());
                    if (RemoteConfigManager.isNativeEnabled()) {
                        try {
                            tabSave.nativeAdManager = new NativeAdHeaderManager_v2(tabSave.getActivity().getApplicationContext(), tabSave.adContainer, RemoteConfigManager.remoteConfig, MainActivity.prefsManager);
                            if (MainActivity.debug_mode) Log.d("MY_LOGS", "Native started");
                        } catch (Exception e2) {
                            if (MainActivity.debug_mode)
                                Log.e("MY_LOGS", "Unable to start Native", e2);
                        }
                    }
                }
            });

        });

        // initialization of control elements and objects (ListView, ProgressBars, icons and labels)
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Explicit component plus an action string; the intent is only built here, and
        // serviceConnection tracks whether a bind has connected.
        serviceIntent = new Intent(getContext(), ContactService.class);
        serviceIntent.setAction("ua.com.zalrinor.ContactService");

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                isServiceConnected = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                isServiceConnected = false;
            }
        };

        lvContacts = rootView.findViewById(R.id.lv_contacts);
        // No dividers and no group arrows; the row layouts from the adapter draw the list on their
        // own.
        lvContacts.setDivider(null);
        lvContacts.setGroupIndicator(null);
        pbLoadContacts = rootView.findViewById(R.id.progress_bar_save_tab);
        // Kept hidden until onResume starts a load; LoadContactsTask hides it again when the list
        // is ready.
        pbLoadContacts.setVisibility(View.GONE);
        chbCheckAll = rootView.findViewById(R.id.chb_check_all_contacts);
        tvCheckAll = rootView.findViewById(R.id.tv_check_all_contacts);
        tvCheckCount = rootView.findViewById(R.id.tv_check_contact_count);
        shadowView = rootView.findViewById(R.id.shadowView_save);
        constraintLayout = rootView.findViewById(R.id.cl_tab_save);
        clSelectContacts = rootView.findViewById(R.id.cl_select_contacts);
        // enable nested scrolling for the contacts list
        ViewCompat.setNestedScrollingEnabled(lvContacts, true);
        tvGotoPermission = rootView.findViewById(R.id.tv_goto_contacts_permission);
        // Hidden at start; LoadContactsTask hides it again after a successful load.
        tvGotoPermission.setVisibility(View.INVISIBLE);
        tvGotoPermission.setOnTouchListener(onTextViewTouchListener);
        //hide controll elements on start
        chbCheckAll.setVisibility(View.INVISIBLE);
        tvCheckAll.setVisibility(View.INVISIBLE);
        tvCheckCount.setVisibility(View.INVISIBLE);
        clSelectContacts.setVisibility(View.GONE);
        // anims etc
        anim_fab_close = AnimationUtils.loadAnimation(getContext(), R.anim.fab_close);
        anim_fab_close2 = AnimationUtils.loadAnimation(getContext(), R.anim.fab_close2);
        anim_fab_close3 = AnimationUtils.loadAnimation(getContext(), R.anim.fab_close3);
        anim_fab_open = AnimationUtils.loadAnimation(getContext(), R.anim.fab_open);
        // A second Animation object from the same fab_open resource, used for fabDelete2 so it
        // does not share an instance with the other buttons.
        anim_fab_open2 = AnimationUtils.loadAnimation(getContext(), R.anim.fab_open);
        anim_clock_rotate_fab = AnimationUtils.loadAnimation(getContext(), R.anim.fab_rotate_clock);
        anim_anticlock_rotate_fab = AnimationUtils.loadAnimation(getContext(), R.anim.fab_rotate_anticlock);
        anim_tv_open = AnimationUtils.loadAnimation(getContext(), R.anim.tv_open);
        anim_tv_close = AnimationUtils.loadAnimation(getContext(), R.anim.tv_close);
        anim_tv_close2 = AnimationUtils.loadAnimation(getContext(), R.anim.tv_close2);
        anim_tv_close3 = AnimationUtils.loadAnimation(getContext(), R.anim.tv_close3);
        anim_rotate_full = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_full);
        anim_tv_open1 = AnimationUtils.loadAnimation(getContext(), R.anim.tv_open1);
        anim_tv_open2 = AnimationUtils.loadAnimation(getContext(), R.anim.tv_open2);
        anim_tv_open3 = AnimationUtils.loadAnimation(getContext(), R.anim.tv_open3);
        anim_tv_open4 = AnimationUtils.loadAnimation(getContext(), R.anim.tv_open4);
        anim_tv_open5 = AnimationUtils.loadAnimation(getContext(), R.anim.tv_open5);
// set click listeners for all buttons
        fabMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isMainFabOpen) {
                    shadowView.setVisibility(View.VISIBLE);
                    openMainFab();
                } else {
                    closeMainFab();
                    shadowView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Needs exactly one checked contact. It starts an ad load, builds the VCF map, opens the
        // QR dialog, and tries to show the ad when the dialog is dismissed by either button or by
        // backing out.
        View.OnClickListener qrcode_fab_click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMainFab();
                if (ContactHelper.getCheckedContacts(FContactList).size() == 1) {
                    // show interstitial AD
                    loadInterstitialAD(getActivity());
                    ContactHelper.buildVCFMap();
                    dlgQRCode dlg_QRCode = new dlgQRCode(MainActivity.tabSave.getActivity());
                    dlg_QRCode.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dlg_QRCode.getWindow().setDimAmount(0.0f);
                    shadowView.setVisibility(View.VISIBLE);
                    dlg_QRCode.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            showInterstitialAd();
                            shadowView.setVisibility(View.INVISIBLE);
                        }
                    });
                    dlg_QRCode.show();
                    // The QR code encodes the text of FVCFMap, so buildVCFMap must run first, as
                    // it does above.
                    dlg_QRCode.qrImage.setImageBitmap(QRHelper.generateQRCode2(FVCFMap.toString(), dlg_QRCode.qrImage));
                    Button btnYes = dlg_QRCode.findViewById(R.id.btn_yes_yesno_dlg);
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            shadowView.setVisibility(View.INVISIBLE);
                            dlg_QRCode.dismiss();
                        }
                    });
                    Button btnNo = dlg_QRCode.findViewById(R.id.btn_no_yesno_dlg);
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing its own listener keeps a second tap from acting again;
                            // dismiss then runs the dismiss listener, which tries the ad and hides
                            // the overlay.
                            btnNo.setOnClickListener(null);
                            dlg_QRCode.dismiss();
                        }
                    });
                } else {
                    // Zero or several checked contacts end here with a hint to pick one.
                    CharSequence label = getResources().getText(R.string.choose_one_contact);
                    Snackbar.make(view, label, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            }
        };

        // Builds the contact map before checking the selection. With at least one checked contact,
        // it shows a ready ad or starts a load if none is pending, then copies the map's text and
        // confirms with a snackbar.
        View.OnClickListener copytobuffer_fab_click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMainFab();
                ContactHelper.buildContactMap();
                CharSequence label = getResources().getText(R.string.key_contacts_copied_to_clipboard);
                if (ContactHelper.getCheckedContacts(FContactList).size() > 0) {
                    if (isInterstitialLoaded && mInterstitialAd != null) {
                        Log.d("MY_LOGS", "Trying to SHOW Interstitial");
                        showInterstitialAd();
                    } else if (!isInterstitialLoadInProgress) {
                        loadInterstitialAD(TabSave.this.getActivity());
                    }
                    // The clipboard gets FContactMap.toString(), built by buildContactMap above.
                    copyToClipboard(FContactMap.toString());
                    Snackbar.make(view, label, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else {
                    CharSequence nothing_is_selected_label = getResources().getText(R.string.key_nothing_is_selected);
                    Snackbar.make(view, nothing_is_selected_label, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            }
        };

        // Opens a format dialog for the checked contacts; the VCF button writes and sends a file,
        // and the text button sends the contact map through the system chooser. The ad load starts
        // now and is tried on dismiss.
        View.OnClickListener share_fab_click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMainFab();
                if (ContactHelper.getCheckedContacts(FContactList).size() > 0) {
                    loadInterstitialAD(getActivity());
                    dlgShare dlg_Share = new dlgShare(MainActivity.tabSave.getActivity());
                    dlg_Share.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dlg_Share.getWindow().setDimAmount(0.0f);
                    shadowView.setVisibility(View.VISIBLE);
                    dlg_Share.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            showInterstitialAd();
                            shadowView.setVisibility(View.INVISIBLE);
                        }
                    });
                    dlg_Share.show();
                    TextView tvCaption = dlg_Share.findViewById(R.id.tv_share_dlg_caption);
                    tvCaption.setText(R.string.choose_format);
                    Button btnVCF = dlg_Share.findViewById(R.id.btn_vcf_file_share_dlg);
                    btnVCF.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContactHelper.buildVCFMap();
                            // buildVCFMap fills FVCFMap first, then a file is generated from it
                            // and handed to FileHelper to send.
                            FileHelper.sendVcfFile(getContext(), FileHelper.generateVcfFile(getContext(), FVCFMap));
                            shadowView.setVisibility(View.INVISIBLE);
                            dlg_Share.dismiss();
                            btnVCF.setOnClickListener(null);
                        }
                    });
                    Button btnText = dlg_Share.findViewById(R.id.btn_text_share_dlg);
                    btnText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // shareAsText reads FContactMap, so it must be built before the call.
                            ContactHelper.buildContactMap();
                            shareAsText();
                            btnText.setOnClickListener(null);
                            dlg_Share.dismiss();
                        }
                    });

                } else {
                    CharSequence label = getResources().getText(R.string.key_nothing_is_selected);
                    // Anchors on the fragment's root view rather than on the tapped button.
                    Snackbar.make(getView(), label, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            }
        };

        // This listener runs the delete-from-phonebook flow, and it is attached to both the
        // delete and delete2 controls.
        View.OnClickListener delete_from_phone_fab_click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirms with a yes/no dialog before anything is deleted; the ad is loaded now
                // and tried when the dialog closes.
                closeMainFab();
                if (ContactHelper.getCheckedContacts(FContactList).size() > 0) {
                    // show interstitial AD
                    loadInterstitialAD(getActivity());
                    dlgYesNo dlg = new dlgYesNo(MainActivity.tabSave.getActivity());
                    dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dlg.getWindow().setDimAmount(0.0f);
                    shadowView.setVisibility(View.VISIBLE);
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            showInterstitialAd();
                            shadowView.setVisibility(View.INVISIBLE);
                        }
                    });
                    dlg.show();
                    TextView tvCaption = dlg.findViewById(R.id.tv_yesno_dlg_caption);
                    tvCaption.setText(R.string.key_confirm_deletion);
                    Button btnYes = dlg.findViewById(R.id.btn_yes_yesno_dlg);
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            shadowView.setVisibility(View.INVISIBLE);
                            dlg.dismiss();
                            // The progress bar shows while ContactHelper deletes the checked
                            // contacts from the phonebook.
                            pbLoadContacts.setVisibility(View.VISIBLE);
                            ContactHelper.deleteContactsFromPhonebook(true);
                            btnYes.setOnClickListener(null);
                            // Read by the interstitial callbacks, which show the deletion message
                            // once and clear the flag.
                            was_delete = true;
                        }
                    });
                    Button btnNo = dlg.findViewById(R.id.btn_no_yesno_dlg);

                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            btnNo.setOnClickListener(null);
                            dlg.dismiss();
                        }
                    });
                } else {
                    CharSequence nothing_is_selected_label = getResources().getText(R.string.key_nothing_is_selected);
                    Snackbar.make(view, nothing_is_selected_label, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            }
        };

        // Each action is bound to both its button and its text label, so tapping either runs the
        // same code.
        fabQRCode.setOnClickListener(qrcode_fab_click_listener);
        tvFabQRCode.setOnClickListener(qrcode_fab_click_listener);
        fabCopyToBuffer.setOnClickListener(copytobuffer_fab_click_listener);
        tvFabCopyToBuffer.setOnClickListener(copytobuffer_fab_click_listener);
        fabShare.setOnClickListener(share_fab_click_listener);
        tvFabShare.setOnClickListener(share_fab_click_listener);
        fabDelete.setOnClickListener(delete_from_phone_fab_click_listener);
        tvFabDelete.setOnClickListener(delete_from_phone_fab_click_listener);
        fabDelete2.setOnClickListener(delete_from_phone_fab_click_listener);
        tvFabDelete2.setOnClickListener(delete_from_phone_fab_click_listener);

        // Child views of the rows cannot take focus, which leaves row clicks to the list itself.
        lvContacts.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Returning false keeps the list's normal touch and scroll handling.
        lvContacts.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            }
        });
        lvContacts.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Applies the checkbox state to every contact and refreshes the counter, written as "
        // checked / total"; for example 3 of 10 checked gives "  3 / 10".
        chbCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMainFab();
                setCheckedAllContacts(chbCheckAll.isChecked());
                String countText = "  " + Integer.toString(ContactHelper.getCheckedCount(
                        FContactList)) + " / " + Integer.toString(FContactList.size());
                tvCheckCount.setText(countText);
            }
        });
        // added onTouchListeners for Checkboxes and labels - turn on/off selection of all items
        View.OnTouchListener chb_check_all_ontouch_listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                closeMainFab();
                // no click
                chbCheckAll.setChecked(!chbCheckAll.isChecked());
                setCheckedAllContacts(chbCheckAll.isChecked());
                String countText = "  " + Integer.toString(ContactHelper.getCheckedCount(
                        FContactList)) + " / " + Integer.toString(FContactList.size());
                tvCheckCount.setText(countText);
                return false;
            }
        };
        tvCheckAll.setOnTouchListener(chb_check_all_ontouch_listener);
        tvCheckCount.setOnTouchListener(chb_check_all_ontouch_listener);
        // Any touch on the selection bar closes an open speed dial and lets the touch go on.
        clSelectContacts.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                closeMainFab();
                return false;
            }
        });
        return rootView;
    }

    public static final int STORAGE_PERMISSION_REQUEST_CODE = 131;

    /**
     * Sends the text of FContactMap with the subject "<label>: " through a chooser. It is launched
     * with startActivityForResult so that onActivityResult runs when the user returns, which tries
     * the interstitial.
     */
    public void shareAsText() {
        CharSequence title_text = getResources().getText(R.string.key_send_in_text);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title_text + ": ");
        sendIntent.putExtra(Intent.EXTRA_TEXT, FContactMap.toString());
        sendIntent.setType("text/plain");
        // The chooser title reuses the same string resource as the subject.
        Intent chooser = Intent.createChooser(sendIntent, title_text);

        // The chooser is shown only if some activity can handle the send intent.
        if (sendIntent.resolveActivity(Objects.requireNonNull(getActivity()).getPackageManager()) != null) {
            startActivityForResult(chooser, 0);
        }
    }

    /**
     * Request code handled in onActivityResult for a folder picked through the document tree
     * picker.
     */
    public static final int REQUEST_CODE_WRITE_TO_SDCARD_FOLDER = 201;

    /**
     * Tries the interstitial on every result, whatever the request code or outcome. For an OK
     * folder-picker result, it resolves the root document of the picked tree, passes it to
     * TabBackup.getPath, and takes persistable read and write permission on the tree so access
     * lasts across restarts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        showInterstitialAd();

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_WRITE_TO_SDCARD_FOLDER) {
                if (resultData != null) {
                    Uri documentUri = resultData.getData();
                    // Combining the tree Uri with its own tree document id gives the Uri of the
                    // picked folder's root document.
                    final Uri docuri = DocumentsContract.buildDocumentUriUsingTree(
                            documentUri,
                            DocumentsContract.getTreeDocumentId(documentUri)
                    );
                    TabBackup.getPath(getContext(), docuri);
                    Activity activity = getActivity();
                    activity.grantUriPermission(activity.getPackageName(), documentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Persistable permission can be taken only for flags the picker granted, here
                    // read and write.
                    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    activity.getContentResolver().takePersistableUriPermission(documentUri, takeFlags);
                }
            }
        }
    }

    /**
     * With both contacts permissions, it records the current contact count as the observer's
     * baseline and registers the observer for the whole contacts Uri, including descendants, so a
     * change to any contact notifies it. Without permissions nothing is registered here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (checkAlreadyhaveContactPermissions(getContext())) {
            mContactCount = getContactCount();

            getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
        }
    }

    /**
     * True only if both READ_CONTACTS and WRITE_CONTACTS are granted; either one missing gives
     * false.
     */
    public static boolean checkAlreadyhaveContactPermissions(Context context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        int result2 = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS);
        return result == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Starts true so the first onResume with permissions loads the list; LoadContactsTask clears
     * it and the observer sets it again.
     */
    public static boolean needReload = true;
    public static boolean was_delete = false; // show deletion message after the ad

    /**
     * After a fresh permission grant, it loads if needReload is set and clears the grant flag in
     * both cases. Otherwise it reloads only when permissions are held and the observer has asked
     * for a reload. The progress bar is shown before the task starts.
     */
    @Override
    public void onResume() {
        // if contact permissions are just granted
        if (is_contact_permissions_just_granted) {
            if (needReload) {
                pbLoadContacts.setVisibility(View.VISIBLE);
                LoadContacts();
            }
            is_contact_permissions_just_granted = false;
        } else {
            // just refresh contact list
            if (checkAlreadyhaveContactPermissions(getContext()) && needReload) {
                pbLoadContacts.setVisibility(View.VISIBLE);
                LoadContacts();
            }
        }
        super.onResume();
    }

    /**
     * Does nothing until the adapter exists, meaning until the first load has finished; then it
     * marks every contact and redraws both the rows and the adapter data.
     */
    public void setCheckedAllContacts(boolean is_checked) {
        // check all contacts
        if (contactListAdapterExp != null) {
            ContactHelper.setCheckAllContacts(FContactList, is_checked);
            lvContacts.invalidateViews();
            contactListAdapterExp.notifyDataSetChanged();
        }
    }

    // create header
    View createHeader(String label) {
        // Inflated with a null parent, so the header is not attached to any view when returned.
        return getLayoutInflater().inflate(R.layout.contacts_header, null);
    }

    /**
     * Shows the speed dial: the overlay appears, the list and the bars beneath are disabled, the
     * action buttons animate in and become clickable, and the labels open one after another.
     * fabs_mode2 chooses which delete button and label take part.
     */
    private void openMainFab() {
        // open main fab - show other speed dial buttons
        if (!isMainFabOpen) {
            shadowView.setVisibility(View.VISIBLE);
            lvContacts.setEnabled(false);
            constraintLayout.setEnabled(false);
            clSelectContacts.setEnabled(false);
            fabQRCode.startAnimation(anim_fab_open);
            fabShare.startAnimation(anim_fab_open);
            fabCopyToBuffer.startAnimation(anim_fab_open);

            if (fabs_mode2) {
                fabDelete2.startAnimation(anim_fab_open2);
            } else {
                fabDelete.startAnimation(anim_fab_open);
            }

            // The main button rotates clockwise when opening; closeMainFab rotates it back the
            // other way.
            fabMain.startAnimation(anim_clock_rotate_fab);
            fabQRCode.setClickable(true);
            fabCopyToBuffer.setClickable(true);
            fabShare.setClickable(true);
            if (fabs_mode2) {
                fabDelete2.setClickable(true);
            } else {
                fabDelete.setClickable(true);
            }
            if (fabs_mode2) {
                tvFabDelete2.setClickable(true);
            } else {
                tvFabDelete.setClickable(true);
            }
            tvFabCopyToBuffer.setClickable(true);
            tvFabQRCode.setClickable(true);
            tvFabShare.setClickable(true);
            tvFabQRCode.startAnimation(anim_tv_open1);
            tvFabCopyToBuffer.startAnimation(anim_tv_open2);
            tvFabShare.startAnimation(anim_tv_open3);
            if (fabs_mode2) {
                tvFabDelete2.startAnimation(anim_tv_open4);
            } else {
                tvFabDelete.startAnimation(anim_tv_open4);
            }

            // Set last, once every view is in the open state.
            isMainFabOpen = true;
        }
    }

    /**
     * Returns at once when already closed, which lets each action handler and touch listener call
     * it first without checking. It disables both delete pairs whatever fabs_mode2 holds and gives
     * back input to the list and the bars beneath.
     */
    void closeMainFab() { // close speed dials
        if (isMainFabOpen) {
            // Asks the layout to measure and redraw before the close animations start.
            constraintLayout.requestLayout();
            constraintLayout.invalidate();
            tvFabQRCode.startAnimation(anim_tv_close);
            tvFabCopyToBuffer.startAnimation(anim_tv_close);
            tvFabShare.startAnimation(anim_tv_close);
            if (fabs_mode2) {
                tvFabDelete2.startAnimation(anim_tv_close3);
            } else {
                tvFabDelete.startAnimation(anim_tv_close2);
            }
            fabQRCode.startAnimation(anim_fab_close);
            fabCopyToBuffer.startAnimation(anim_fab_close);
            fabShare.startAnimation(anim_fab_close);
            if (fabs_mode2) {
                fabDelete2.startAnimation(anim_fab_close3);
            } else {
                fabDelete.startAnimation(anim_fab_close2);
            }
            fabMain.startAnimation(anim_anticlock_rotate_fab);
            fabQRCode.setClickable(false);
            fabCopyToBuffer.setClickable(false);
            fabShare.setClickable(false);
            fabDelete.setClickable(false);
            fabDelete2.setClickable(false);
            tvFabDelete.setClickable(false);
            tvFabDelete2.setClickable(false);
            tvFabCopyToBuffer.setClickable(false);
            tvFabQRCode.setClickable(false);
            tvFabShare.setClickable(false);
            // Hides the overlay directly, so callers that also hide it only repeat this.
            shadowView.setVisibility(View.INVISIBLE);
            lvContacts.setEnabled(true);
            constraintLayout.setEnabled(true);
            clSelectContacts.setEnabled(true);
            isMainFabOpen = false;
        }
    }

    // read contacts, remove duplicates and set a new adapter
    public void loadListData() {
        // The helper is built around the current list, and its results replace FContactList.
        ContactHelper contact_helper = new ContactHelper(getContext(), FContactList);
        FContactList = contact_helper.readContactList();
        FContactList = contact_helper.doUniqeContactsData(FContactList);
        final List<Contact> contacts = FContactList;
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contactListAdapterExp = new ContactListAdapterExp(getContext(), contacts);
                lvContacts.setAdapter(contactListAdapterExp);
            }
        });
    }

    /**
     * Runs on the background thread like loadListData, but it reuses the adapter through setData
     * and collapses every group that was expanded. When no adapter exists yet, it builds one as
     * loadListData does.
     */
    public void reloadListData() {
        // re-read contacts, remove duplicates and refresh the adapter on the main thread; from an
        // empty list readContactList reads the phonebook afresh, and it is a new one, as the
        // adapter shows the old one until then
        FContactList = new ArrayList<>();
        FContactList = ContactHelper.readContactList();
        FContactList = ContactHelper.doUniqeContactsData(FContactList);
        final List<Contact> contacts = FContactList;
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contactListAdapterExp != null) {
                    contactListAdapterExp.setData(contacts, getContext());
                    contactListAdapterExp.notifyDataSetChanged();
                    contactListAdapterExp.notifyDataSetInvalidated();
                    // Bounded by the new list's size, which is the adapter's group count after
                    // setData.
                    for (int i = 0; i < contacts.size(); i++) {
                        if (lvContacts.isGroupExpanded(i)) {
                            lvContacts.collapseGroup(i);
                        }
                    }
                    lvContacts.invalidateViews();
                } else {
                    contactListAdapterExp = new ContactListAdapterExp(getContext(), contacts);
                    lvContacts.setAdapter(contactListAdapterExp);
                }
            }
        });
    }

    /**
     * Collapses every group up to the size of FContactList; it needs lvContacts bound and the
     * adapter's groups to match that list.
     */
    public static void collapseList() {
        int c = FContactList.size();
        for (int i = 0; i < c; i++) {
            lvContacts.collapseGroup(i);
        }
    }


    /**
     * Contact count at the last check; onActivityCreated sets it and the observer updates it on
     * each change.
     */
    public static int mContactCount;

// The observer:

    public static final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (checkAlreadyhaveContactPermissions(FContext)) {
                // The user inserted, deleted, or updated a contact.
                // Query the Contacts table for the current number of contacts:
                int count = getContactCount();
                if (count < mContactCount) {
                    // A contact was deleted.
                    needReload = true;
                } else if (count == mContactCount) {
                    // A contact was updated, but the total number of contacts
                    // is unchanged.
                    needReload = true;
                } else {
                    // A new contact was added.
                    needReload = true;
                }
                // Update the contact count:
                mContactCount = count;
            }
        }
    };

// Query the Contacts table for the total number of contacts.

    public static int getContactCount() {
        if (checkAlreadyhaveContactPermissions(FContext)) {
            Cursor cursor = null;
            try {
                cursor = FContext.getContentResolver()
                        .query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

                if (cursor != null) {
                    return cursor.getCount();
                } else {
                    return 0;
                }
            } catch (Exception e) {
                // counted as no contacts
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    /**
     * Starts a new background load; callers show the progress bar first, and the task hides it
     * when done.
     */
    public void LoadContacts() {
        new LoadContactsTask().execute();
    }

    /**
     * Inner AsyncTask, so it keeps a reference to the fragment for its whole run. The background
     * step reads the list and posts the control updates; onPostExecute then refreshes the
     * select-all state and the counter, shows the main button, and may show the tooltip.
     */
    class LoadContactsTask extends AsyncTask<Void, Integer, Void> { // класс задачи
        @Override
        protected Void doInBackground(Void... params) { // задание для фонового выполнения
            // The first load builds a new adapter, and later loads reuse it through
            // reloadListData. Both read the contacts here and set the list on the main thread.
            if (!ContactHelper.isContactsLoaded()) {
                loadListData();
            } else {

                reloadListData();

            }
            // Views may be changed only on the main thread, so these updates are posted from the
            // background.
            requireActivity().runOnUiThread(new Runnable() { //for main thread
                @Override
                public void run() {
                    tvGotoPermission.setVisibility(View.INVISIBLE);
                    chbCheckAll.setVisibility(View.VISIBLE);
                    tvCheckAll.setVisibility(View.VISIBLE);
                    tvCheckCount.setVisibility(View.VISIBLE);
                    clSelectContacts.setVisibility(View.VISIBLE);
                    // Lets MainActivity rebuild its search data from the new list.
                    MainActivity.doReloadSearchData();
                    // Cleared only after a successful read; a later observer change sets it again.
                    needReload = false;
                    pbLoadContacts.setVisibility(View.GONE);
                }
            });
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) { // выполнение проценатов

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) { // после выполнения задачи
            // The list was read in doInBackground, so these counts are the reloaded list's.
            chbCheckAll.setChecked(ContactHelper.isAllContatsChecked(FContactList));
            String countText = "  " + Integer.toString(ContactHelper.getCheckedCount(
                    FContactList)) + " / " + Integer.toString(FContactList.size());
            tvCheckCount.setText(countText);

            fabMain.setVisibility(View.VISIBLE);
            // The tooltip preference is checked after each load, so the tooltip can appear on
            // reloads too while it is enabled.
            final boolean showToolTip = PrefsManager.isShowTooltipOnStart();
            if (showToolTip) {
                showToolTip();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Puts the text on the system clipboard as a plain-text clip labelled "Contacts"; getActivity
     * must be non-null.
     */
    public void copyToClipboard(String textToCopy) {
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("Contacts", textToCopy);
        clipboardManager.setPrimaryClip(data);
    }

    /**
     * Returns the distance in dp from the view's bottom edge to the bottom of the display, using
     * system display metrics. Example: top at 1800 px, height 100 px and a 2000 px display give
     * 100 px, which at density 2.5 is 40 dp; a view reaching past the display gives a negative
     * value.
     */
    public static float distanceToScreenBottom(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location); // Получаем координаты элемента

        // Находим нижнюю границу элемента
        int bottomY = location[1] + view.getHeight();

        // Получаем высоту экрана
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

        // Вычисляем дистанцию до низа экрана
        int distancePx = screenHeight - bottomY;

        // Конвертируем в dp для точности на разных устройствах
        float density = Resources.getSystem().getDisplayMetrics().density;
        // An int divided by a float density gives a float result, so fractions of a dp are kept.
        return distancePx / density;
    }

    /**
     * Returns the dp gap from the bottom of view1 to the top of view2, negative when they overlap.
     * Example: view1 at y 300 with height 100 ends at 400, view2 starts at 460, giving 60 px,
     * which at density 3 is 20 dp.
     */
    public static float getVerticalDistance(View view1, View view2) {
        int[] location1 = new int[2];
        int[] location2 = new int[2];

        view1.getLocationOnScreen(location1); // Получаем координаты первого элемента
        view2.getLocationOnScreen(location2); // Получаем координаты второго элемента

        // Нижняя граница первого элемента
        int bottomY1 = location1[1] + view1.getHeight();

        // Верхняя граница второго элемента
        int topY2 = location2[1];

        // Вычисляем вертикальное расстояние между ними
        int distancePx = topY2 - bottomY1;

        // Конвертируем в dp для точности на разных устройствах
        float density = Resources.getSystem().getDisplayMetrics().density;
        return distancePx / density;
    }

    // unregister the contacts observer when the fragment is destroyed
    @Override
    public void onDestroy() {
        super.onDestroy();

        getContext().getContentResolver()
                .unregisterContentObserver(mObserver);
    }

}
