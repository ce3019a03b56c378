/*
 * Shows the backup files found in a chosen folder as a checkable list, and lets the user restore,
 * share or delete the checked ones from a floating button that expands into three sub-buttons.
 * Loading depends on storage permission. onActivityCreated either loads at once through
 * LoadBackupsTask and loadListData, or requests permission, and onRequestPermissionsResult then
 * loads or shows a prompt. Much of the state is static and shared with other classes: the view
 * fields here, MainActivity.FLocalBackups and currentFolder, and the check marks kept through
 * BackupHelper. Opening the restore screen or the folder browser starts loading an interstitial
 * ad, and onActivityResult shows it once its call counter reaches interstitialFrequency, then
 * re-reads the folder if a new one was chosen.
 */
package ua.com.zalrinor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class TabBackup extends Fragment {

    // FAB Rotation
    private Float FabRotation = 0f;

    public Float getFabRotation() {
        return FabRotation;
    }

    public void setFabRotation(Float FabRotation) {
        this.FabRotation = FabRotation;
    }

    // Views and widgets
    public BottomNavigationView navigationView;
    public ConstraintLayout clSelectLocalBackups;
    public RelativeLayout relativeLayout;
    /**
     * These view fields are static so that static methods and other classes can reach them, and
     * each onCreateView call overwrites them with the views it has just inflated.
     */
    static public ListView lvLocalBackups;
    static public TextView tvFolderContent;
    private ImageButton ibCurrentFolder;
    static public TextView tvCurrentFolder;
    private ImageButton ibRefresh;
    static public CheckBox chbAllChecked;
    /**
     * Stays null until loadListData runs, which is why the refresh and folder-result paths check
     * it before calling notifyDataSetChanged.
     */
    static public BackupListAdapter backupListAdapter;
    static public View shadowView;
    static public FloatingActionButton fabMain;
    static public FloatingActionButton fabRestore;
    private TextView tvFabRestore;
    static public FloatingActionButton fabShare;
    private TextView tvFabShare;
    static public FloatingActionButton fabDelete;
    private TextView tvFabDelete;
    /**
     * Made visible only when permission is denied; touching it asks for permission again.
     */
    static public TextView tvGotoStoragePermissions;

    // FAB Animations
    private Animation anim_fab_close;
    private Animation anim_fab_open;
    private Animation anim_clock_rotate_fab;
    private Animation anim_anticlock_rotate_fab;
    private Animation anim_tv_open;
    private Animation anim_tv_close;
    private Animation anim_rotate_full;
    private Animation anim_tv_open1;
    private Animation anim_tv_open2;
    private Animation anim_tv_open3;

    static public ViewPagerAdapter Fadapter;
    static public ViewPager FViewPager;
    public InputMethodManager inputMethodManager;
    private BottomAppBar bottomAppBar;

    // Search
    static public SearchView FSearchView;
    SearchView.SearchAutoComplete FsearchAutoComplete;
    public SubTabLocalBackups frLocalBackupsFragment;
    public SDCardBackups frSDCardBackupsFragment;
    public CloudBackups frCloudBackupsFragment;
    /**
     * Set true by LoadBackupsTask only after a successful load, and set false when permission is
     * denied. It stops onActivityCreated and onRequestPermissionsResult from loading twice, and it
     * decides whether onActivityResult shows the main button. It is static, so it outlives a
     * single fragment instance.
     */
    static public boolean isLocalBackupsLoaded = false;
    static public boolean isSDCardBackupsLoaded = false;

    // Tab-Indexes Managment
    public List<TabIndexes> indexes;

    //True when fab is open
    static Boolean isMainFabOpen = false;
    public UpdateLocalBackupsTask updateLocalBackupsTask;
    /**
     * Created in onActivityCreated and cancelled in onDestroyView, so a new one exists for each
     * view.
     */
    public Timer timer;
    /**
     * Read by onOptionsItemSelected to switch pages.
     */
    static public ViewPager viewPager;

    /**
     * Code 101 is used when BrowseFilesActivity is launched, and its result is read from the
     * "current_folder" extra. Code 102 is handled in onActivityResult as a result that carries a
     * document tree URI.
     */
    public final static int REQUEST_CODE_SHOOSEFILEDLG_FOR_API28_OR_LOWER = 101;
    public final static int REQUEST_CODE_SHOOSEFILEDLG_FOR_API29_OR_HIHGER = 102;
    /**
     * Passed when RestoreActivity is started. onActivityResult has no case for it, but its result
     * still moves the ad counter and resets the contact selection.
     */
    static public int RESTORE_ACTIVITY_REQUEST = 201;

    /**
     * This field and isInterstitialLoaded are changed together: both are cleared when a load
     * starts or fails, both are set on success, and both are cleared again once the ad is shown.
     */
    public InterstitialAd mInterstitialAd;
    public boolean isInterstitialLoaded = false;

    public static TabBackup newInstance() {
        return new TabBackup();
    }

    /**
     * When true, the next onResume reloads the backups and clears the flag.
     */
    public static boolean is_storage_permissions_just_granted = false;

    /**
     * Counts onActivityResult calls since the last interstitial was shown, and goes back to 0 each
     * time one is shown.
     */
    public static int onActivityResultCount = 0;

    /**
     * The counter keeps growing while no ad is ready. With a frequency of 3 and an ad that
     * finishes loading only before the fifth result, the ad is shown on the fifth call and the
     * count restarts from 0.
     */
    public static int interstitialFrequency = 1; // Determines after how many onActivityResult calls an interstitial is shown

    public TabBackup() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Loads a fresh interstitial and shows it as soon as loading finishes, with no counter or
     * frequency check, and without touching this fragment's ad fields. A failed load is only
     * logged. The ad unit id is read through MainActivity.FContext, so that context must be set
     * before this is called.
     */
    static public void loadAndShowInterstitialAD(final Activity activity) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, MainActivity.FContext.getResources().getString(R.string.id_ad_interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                Log.i("MY_LOGS", "interstitialAd LOADED");
                Log.e("MY_LOGS", "interstitialAd INFO:"+interstitialAd.getResponseInfo());
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d("MY_LOGS", "The ad was dismissed.");
                        super.onAdDismissedFullScreenContent();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.e("MY_LOGS", "The ad failed to show.");
                        super.onAdFailedToShowFullScreenContent(adError);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("MY_LOGS", "The ad was shown.");
                        super.onAdShowedFullScreenContent();
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }
                });
                // Shown on the activity captured when the load began, at whatever moment the load
                // completes.
                interstitialAd.show(activity);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.i("MY_LOGS", "interstitialAd FAILED TO LOAD");
                Log.e("MY_LOGS", "interstitialAd INFO:"+loadAdError.getResponseInfo());
            }
        });
    }

    /**
     * Starts loading an interstitial that is kept for later rather than shown. onActivityResult
     * shows it once both fields are set and the counter allows it.
     */
    public void loadInterstitialAD(final Activity activity) {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The old ad is dropped before the request goes out, so a stale one cannot be shown while
        // the new one is still loading.
        mInterstitialAd = null;
        isInterstitialLoaded = false;
        InterstitialAd.load(activity, MainActivity.FContext.getResources().getString(R.string.id_ad_interstitial), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        Log.i("MY_LOGS", "interstitialAd LOADED");
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("MY_LOGS", "The ad was dismissed.");
                                super.onAdDismissedFullScreenContent();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.e("MY_LOGS", "The ad failed to show.");
                                super.onAdFailedToShowFullScreenContent(adError);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d("MY_LOGS", "The ad was shown.");
                                super.onAdShowedFullScreenContent();
                            }

                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();
                            }
                        });
                        // Both fields are assigned only after the content callback is attached, so
                        // onActivityResult never sees an ad without its callback.
                        mInterstitialAd = interstitialAd;
                        isInterstitialLoaded = true;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.e("MY_LOGS", "interstitialAd FAILED TO LOAD");
                        mInterstitialAd = null;
                        isInterstitialLoaded = false;
                    }
                });
    }

    /**
     * Finds the banner in the activity's current layout and requests an ad for it. Any exception
     * from loadAd, including one caused by the view not being found, is caught and logged instead
     * of crashing.
     */
    static public void initBannerAd(Activity activity) {
        // Ads
        AdView mAdView = activity.findViewById(R.id.adTabBackup);
        AdRequest adRequest = new AdRequest.Builder().build();
        try {
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            Log.e("MY_LOGS", "Unable to load Banner (tab backup)");
        }
    }

    /**
     * Looks up every view into the fields, hides the folder buttons until a load succeeds,
     * attaches the list listeners and then builds the expandable button menu. Loading itself
     * starts later, in onActivityCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tab_backups_localmem_v9_13, null);

        lvLocalBackups = view.findViewById(R.id.lv_local_backups);
        lvLocalBackups.setDivider(null);
        chbAllChecked = view.findViewById(R.id.chb_check_all_local_backups);

        ibCurrentFolder = view.findViewById(R.id.ib_local_backups_folder);
        // Both folder buttons stay hidden until LoadBackupsTask makes them visible, so the folder
        // cannot be browsed or refreshed before the list exists.
        ibCurrentFolder.setVisibility(View.INVISIBLE);
        ibRefresh = view.findViewById(R.id.ib_local_backups_folder_refresh);
        ibRefresh.setVisibility(View.INVISIBLE);
        tvCurrentFolder = view.findViewById(R.id.tv_local_backups_location);
        // MainActivity.currentFolder must already be non-null here.
        tvCurrentFolder.setText(MainActivity.currentFolder.toString());
        relativeLayout = view.findViewById(R.id.rl_local_backups);
        ViewCompat.setNestedScrollingEnabled(lvLocalBackups, true);
        tvFolderContent = view.findViewById(R.id.tv_select_all_backups);
        clSelectLocalBackups = view.findViewById(R.id.cl_select_local_backups);

        tvGotoStoragePermissions = view.findViewById(R.id.tv_goto_storage_permission);
        tvGotoStoragePermissions.setVisibility(View.INVISIBLE);
        // The listener is a field initialised when the fragment is constructed, so it already
        // exists at this point.
        tvGotoStoragePermissions.setOnTouchListener(onTextViewTouchListener);


        chbAllChecked.setVisibility(View.VISIBLE);
        tvFolderContent.setVisibility(View.VISIBLE);
        tvCurrentFolder.setVisibility(View.VISIBLE);

        // Must run after the views above are assigned, because it dereferences the list, the check
        // box, both folder buttons, the content label and the selection row.
        setListeners();

        // ----------------- FAB functional ------------------------------

        shadowView = view.findViewById(R.id.shadowView_backups);

        fabMain = view.findViewById(R.id.fab_backups_main);
        fabRestore = view.findViewById(R.id.fab_backups_backup);
        tvFabRestore = view.findViewById(R.id.tv_backups_backup);
        fabShare = view.findViewById(R.id.fab_backups_share);
        tvFabShare = view.findViewById(R.id.tv_backups_share);
        fabDelete = view.findViewById(R.id.fab_backups_delete);
        tvFabDelete = view.findViewById(R.id.tv_backups_delete);

        anim_fab_close = AnimationUtils.loadAnimation(getContext(), R.anim.fab_close);
        anim_fab_open = AnimationUtils.loadAnimation(getContext(), R.anim.fab_open);
        anim_clock_rotate_fab = AnimationUtils.loadAnimation(getContext(), R.anim.fab_rotate_clock);
        anim_anticlock_rotate_fab = AnimationUtils.loadAnimation(getContext(), R.anim.fab_rotate_anticlock);
        anim_tv_open = AnimationUtils.loadAnimation(getContext(), R.anim.tv_open);
        anim_tv_close = AnimationUtils.loadAnimation(getContext(), R.anim.tv_close);
        anim_rotate_full = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_full);
        anim_tv_open1 = AnimationUtils.loadAnimation(getContext(), R.anim.tv_open1);
        anim_tv_open2 = AnimationUtils.loadAnimation(getContext(), R.anim.tv_open2);
        anim_tv_open3 = AnimationUtils.loadAnimation(getContext(), R.anim.tv_open3);

        // Hides only the shadow and returns false so the touch carries on. isMainFabOpen and the
        // sub-buttons are left as they are.
        shadowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                shadowView.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        // fabMain Click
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

        // fabRestore or tvFabRestore Click
        View.OnClickListener onFabRestoreClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMainFab();
                // Starts the restore screen with the checked backups.
                if(BackupHelper.someBackupIsChecked()) {

                    startRestoreActivity2(BackupHelper.getCheckedBackups(), 0);
                } else {
                    Snackbar.make(view, getResources().getText(R.string.key_nothing_is_selected), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        };
        fabRestore.setOnClickListener(onFabRestoreClick);
        tvFabRestore.setOnClickListener(onFabRestoreClick);

        // fabShare (btnFabShare) or tvFabShare Click
        View.OnClickListener onFabShareClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMainFab();
                if(BackupHelper.someBackupIsChecked()) {
                    List<Uri> ListUri = new ArrayList<Uri>();

                    String subjectShareFile = getResources().getText(R.string.key_copy_of_contacts) + " " +
                            getResources().getText(R.string.key_on) + " " + Build.BRAND + " " + Build.MODEL;
                    // Several checked backups take the plural subject.
                    if (BackupHelper.getCheckedBackups().size() > 1)
                        subjectShareFile = getResources().getText(R.string.key_copies_of_contacts) + " " +
                                getResources().getText(R.string.key_on) + " " + Build.BRAND + " " + Build.MODEL;

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectShareFile + ": ");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.key_tab_contacts) + ": ");
                    // Walks the whole shared backup list rather than getCheckedBackups, so the
                    // attachments follow the list order.
                    for (int i=0; i< MainActivity.FLocalBackups.size(); i++)
                        if (MainActivity.FLocalBackups.get(i).isChecked()) {
                            File backupFile = new File(MainActivity.FLocalBackups.get(i).getPath());
                            // FileProvider turns the file path into a content URI. It throws
                            // IllegalArgumentException for a file outside the paths configured for
                            // that authority.
                            Uri fileUri = FileProvider.getUriForFile(MainActivity.FContext, "com.facebook.ads.provider", backupFile);
                            ListUri.add(fileUri);
                        }
                    sendIntent.putExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) ListUri);
                    // These grant flags let the receiving app open the URIs without storage
                    // permission of its own.
                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent shareIntent = Intent.createChooser(sendIntent, "Отправка файлов");
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Resolves the inner send intent, not the chooser, so nothing starts, and
                    // nothing is shown, when no installed app accepts a multiple send.
                    if (sendIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivity(shareIntent);
                    }
                } else {
                    Snackbar.make(view,getResources().getText(R.string.key_nothing_is_selected), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        };
        fabShare.setOnClickListener(onFabShareClick);
        tvFabShare.setOnClickListener(onFabShareClick);

        // fabDelete (btnFabDelete) or tvFabDelete Click
        View.OnClickListener onFabDeleteClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMainFab();
                if(BackupHelper.someBackupIsChecked()) {
                    dlgYesNo dialog = new dlgYesNo(getActivity());


                    // A transparent window with no dimming leaves shadowView as the only dimming
                    // behind the dialog.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().setDimAmount(0f);
                    shadowView.setVisibility(View.VISIBLE);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            shadowView.setVisibility(View.INVISIBLE);
                        }
                    });
                    // Views are looked up after show, because a dialog that sets its layout in
                    // onCreate has no views before it is first shown.
                    dialog.show();
                    TextView tvCaption = dialog.findViewById(R.id.tv_yesno_dlg_caption);
                    tvCaption.setText(R.string.key_confirm_deletion);

                    Button yes = dialog.findViewById(R.id.btn_yes_yesno_dlg);
                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CharSequence msg;
                            // The boolean from FileHelper only picks which message is shown; the
                            // list is refreshed either way.
                            if (FileHelper.deleteCheckedLocalBackups())
                                msg = MainActivity.FContext.getResources().getText(R.string.key_msg_deletion_complete);
                            else
                                msg = MainActivity.FContext.getResources().getText(R.string.key_unable_to_delete_file);

                            // The Snackbar is anchored to the backup list in the activity window,
                            // not to the tapped button, which belongs to the dialog that is about
                            // to close.
                            Snackbar.make(getActivity().getWindow().getDecorView().findViewById(R.id.lv_local_backups), msg, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            backupListAdapter.notifyDataSetChanged();
                            chbAllChecked.setChecked(false);
                            // Clearing the listener before dismissing stops a second quick tap
                            // from running the deletion again.
                            yes.setOnClickListener(null);
                            dialog.dismiss();
                        }});

                    Button no = dialog.findViewById(R.id.btn_no_yesno_dlg);
                    no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            no.setOnClickListener(null);
                            dialog.dismiss();
                        }});
                } else {
                    Snackbar.make(view,getResources().getText(R.string.key_nothing_is_selected), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        };
        fabDelete.setOnClickListener(onFabDeleteClick);
        tvFabDelete.setOnClickListener(onFabDeleteClick);

        bottomAppBar = view.findViewById( R.id.backups_bottomAppBar );

        return view;
    }

    /**
     * Returns true only when both read and write are granted. It is static and takes a Context so
     * that getBackupsCount can call it without a fragment.
     */
    public static boolean checkAlreadyhaveStoragePermissions(Context context) {
        // Verify that all required storage permissions have been granted.
        Log.d("MY_LOGS", "CHECKING STORAGE PERMISSIONS.");
        int readResult = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeResult = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if((readResult== PackageManager.PERMISSION_GRANTED)&&(writeResult== PackageManager.PERMISSION_GRANTED)) {
            Log.d("MY_LOGS", "STORAGE PERMISSIONS ARE ALREDY GRANTED.");
            return true;
        } else {
            Log.d("MY_LOGS", "THERE IS NO GRANRED STORAGE PERMISSIONS.");
            return false;
        }
    }

    public final static int STORAGE_PERMISSION_REQUEST_CODE = 141;

    /**
     * Uses the fragment's own requestPermissions, so the answer comes back to this fragment's
     * onRequestPermissionsResult with code 141.
     */
    public void requestForStoragePermissions() {
        Log.d("MY_LOGS", "REQUESTING STORAGE PERMISSION...");
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        requestPermissions(permissions, STORAGE_PERMISSION_REQUEST_CODE);
    }

    /**
     * True only when the rationale flag is set for both permissions. The flag is false before the
     * first request and after the user picks "don't ask again".
     */
    private boolean shouldShowRequestStoragePermissionsRationale() {
        return shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            Log.d("MY_LOGS", "STORAGE_PERMISSION_REQUEST_CODE !!!");
            // Only the first result, the read permission, decides the branch. An empty array,
            // which Android delivers when the request is interrupted, counts as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Permission request was denied.
                Log.d("MY_LOGS", "STORAGE PERMISSION ARE NOT GRANTED.");
                // Clears the loaded flag and hides every list control and the main button, so none
                // of the actions can run without access.
                isLocalBackupsLoaded = false;
                tvGotoStoragePermissions.setVisibility(View.VISIBLE);
                chbAllChecked.setVisibility(View.INVISIBLE);
                tvFolderContent.setVisibility(View.INVISIBLE);
                tvCurrentFolder.setVisibility(View.GONE);
                fabMain.setVisibility(View.INVISIBLE);
                ibCurrentFolder.setVisibility(View.INVISIBLE);
                ibRefresh.setVisibility(View.INVISIBLE);

                // Check if we should show an explanation
                if (shouldShowRequestStoragePermissionsRationale()) {
                    Log.d("MY_LOGS", "Storage Permissions DENIED");
                    tvGotoStoragePermissions.setText(R.string.key_goto_storage_permissions);
                } else {
                    Log.d("MY_LOGS", "Storage Permissions DENIED PERMANENTLY !");
                    tvGotoStoragePermissions.setText(R.string.key_goto_storage_permissions_denyed2);
                }
            } else {
                // Permission was granted.
                Log.d("MY_LOGS", "STORAGE PERMISSIONS ARE GRANTED NOW.");
                Log.d("MY_LOGS", "LOADING BACKUP DATA");
                // Skips the load when the list was already filled, for example by an earlier
                // grant.
                if(!isLocalBackupsLoaded)
                    LoadBackups();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Passes the contacts in a Bundle under "Contacts", wrapped in the "BUNDLE" extra. The cast
     * requires a serialisable list implementation such as ArrayList; any other kind fails with
     * ClassCastException.
     */
    public void startRestoreActivity(List<Contact> FContactsToRestore, int mergeMode) {
        Intent restoreActivityIntent = new Intent(getContext(), RestoreActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("Contacts",(Serializable) FContactsToRestore);
        restoreActivityIntent.putExtra("BUNDLE", args);
        restoreActivityIntent.putExtra("merge", mergeMode);
        startActivityForResult(restoreActivityIntent, RESTORE_ACTIVITY_REQUEST);
    }

    /**
     * Starts loading an interstitial if none is held, so that it may be ready by the time the
     * restore screen returns and onActivityResult runs. Only file paths are sent, under
     * "fileNames". The cast holds because the list is built as an ArrayList.
     */
    public void startRestoreActivity2(List<Backup> backupsToRestore, int mergeMode) {
        if(mInterstitialAd==null && !isInterstitialLoaded)
            loadInterstitialAD(getActivity());

        Intent restoreActivityIntent = new Intent(getContext(), RestoreActivity.class);
        // Prepares list with the paths of files for restoring
        List<String> filenames = new ArrayList<String>();
        int backupsToRestoreCount = backupsToRestore.size();
        for (int i=0; i < backupsToRestoreCount; i++){
            filenames.add(backupsToRestore.get(i).getPath());
        }

        // Passes List of strings as extra to the new activity
        restoreActivityIntent.putExtra("fileNames", (ArrayList<String>) filenames);
        restoreActivityIntent.putExtra("merge", mergeMode);
        startActivityForResult(restoreActivityIntent, RESTORE_ACTIVITY_REQUEST);
    }

    @Override
    public void onResume() {
        // Reloads once after a grant that happened away from this fragment, then clears the flag
        // so later resumes do not reload.
        if(is_storage_permissions_just_granted) {
            LoadBackups();
            is_storage_permissions_just_granted = false;
        }
        super.onResume();
    }

    /**
     * A new timer is made for each view, to match the cancel in onDestroyView. A missing
     * permission leads to a request whose answer arrives in onRequestPermissionsResult.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        timer = new Timer();
        if(checkAlreadyhaveStoragePermissions(getContext())) {
            if(!isLocalBackupsLoaded)
                LoadBackups();
        } else {
            requestForStoragePermissions();
        }
    }



    /**
     * Turns a document URI from the external storage provider into a file path; any other URI
     * gives null. For the primary volume, document id "primary:Backups" gives the external storage
     * directory plus "/Backups/". Another volume, such as "1234-ABCD:Backups", gives
     * "/storage/1234-ABCD/Backups" with no trailing slash.
     */
    public static String getPath(final Context context, final Uri uri) {
       if (DocumentsContract.isDocumentUri(context, uri)) {
            System.out.println("getPath() uri: " + uri.toString());
            System.out.println("getPath() uri authority: " + uri.getAuthority());
            System.out.println("getPath() uri path: " + uri.getPath());
            // DocumentProvider
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // The part before the first colon names the volume and split[1] holds the relative
                // path. An id with no colon, such as "primary", yields a single element and
                // therefore the storage root.
                final String[] split = docId.split(":");
                final String type = split[0];
                System.out.println("getPath() docId: " + docId + ", split: " + split.length + ", type: " + type);

                if ("primary".equalsIgnoreCase(type)) {
                    if (split.length > 1) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1] + "/";
                    } else {
                        return Environment.getExternalStorageDirectory() + "/";
                    }
                }
                // This is for checking SD Card
                else {
                    // Every colon becomes a slash, so the volume id becomes a directory under
                    // /storage.
                    return "/storage/" + docId.replace(":", "/");
                }
            }
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Counted for every result, whether cancelled, a restore or a folder choice.
        ++onActivityResultCount;

        // All three conditions must hold. After showing, the ad, its flag and the counter are all
        // reset, so the next display needs a fresh load and a fresh count.
        if( mInterstitialAd != null && isInterstitialLoaded && onActivityResultCount>=interstitialFrequency) {
            Log.d("MY_LOGS", "The interstitial ad is ready. Trying to show..");
            mInterstitialAd.show(getActivity());

            mInterstitialAd = null;  // reset
            isInterstitialLoaded = false; // reset
            onActivityResultCount = 0; // reset
        } else if (mInterstitialAd==null) {
            Log.d("MY_LOGS","The interstitial ad is NOT ready.");
        }

        // Result codes other than RESULT_OK and RESULT_CANCELED fall through with no action.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    // Check marks are cleared and the new folder is read before the adapter is
                    // told to redraw, so the list shows the new folder's files with none selected.
                    case REQUEST_CODE_SHOOSEFILEDLG_FOR_API28_OR_LOWER: {
                        String folderPath = data.getStringExtra("current_folder");
                        MainActivity.currentFolder = new File(folderPath);
                        tvCurrentFolder.setText(MainActivity.currentFolder.toString() );
                        try {
                            BackupHelper.setCheckAllLocalBackups(false);
                            FileHelper.readLocalBackupsOnDevice();

                            if(backupListAdapter!=null)
                                backupListAdapter.notifyDataSetChanged();
                            chbAllChecked.setChecked(false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case REQUEST_CODE_SHOOSEFILEDLG_FOR_API29_OR_HIHGER: {
                        if (data != null) {
                            Uri treeUri = data.getData();

                            // The tree URI is turned into a document URI so that getPath can read
                            // a document id from it.
                            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                            String folderPath = getPath(getContext(), docUri);
                            MainActivity.currentFolder = new File(folderPath);
                            tvCurrentFolder.setText(MainActivity.currentFolder.toString());
                            try {
                                BackupHelper.setCheckAllLocalBackups(false);
                                FileHelper.readLocalBackupsOnDevice();

                                if(backupListAdapter!=null)
                                    backupListAdapter.notifyDataSetChanged();
                                chbAllChecked.setChecked(false);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    break;
                }
                // Runs for any OK result, including ones whose request code matched no case.
                MainActivity.appBarLayout.setExpanded(true, true);
                break;
            case Activity.RESULT_CANCELED:
                Log.d("MY_LOGS", "Папка не выбрана");
                break;
        }


        // After any result, once contacts are loaded and contact permission is granted, every
        // contact in the save tab is unchecked, the tab's counts and list are redrawn, and the
        // list is collapsed.
        if(MainActivity.FContactList!=null && TabSave.checkAlreadyhaveContactPermissions(getContext())) {
            ContactHelper.setCheckAllContacts(MainActivity.FContactList, false);
            TabSave.chbCheckAll.setChecked(ContactHelper.isAllContatsChecked(MainActivity.FContactList));

            // The label has two leading spaces, checked count, slash, total: 0 checked out of 250
            // gives "  0 / 250".
            String countText = "  " + Integer.toString(ContactHelper.getCheckedCount(MainActivity.FContactList)) + " / " + Integer.toString(MainActivity.FContactList.size());
            TabSave.tvCheckCount.setText(countText);
            TabSave.contactListAdapterExp.notifyDataSetChanged();
            TabSave.collapseList();
        }

        // The button is found through the activity rather than the fabMain field.
        if(isLocalBackupsLoaded) {
            getActivity().findViewById(R.id.fab_backups_main).setVisibility(View.VISIBLE);
        }

        MainActivity.was_stopped = false;

    }

    /**
     * Reads the current folder through FileHelper, then builds a new adapter, which receives no
     * list argument, and attaches it to the list. Its checked exceptions pass up to
     * LoadBackupsTask.
     */
    public void loadListData() throws IOException, InterruptedException {
        FileHelper.readLocalBackupsOnDevice();
        backupListAdapter = new BackupListAdapter(getContext(), R.layout.list_item_local_backup_v2);
        lvLocalBackups.setAdapter(backupListAdapter);
    }

    /**
     * A new task object is created for each call, because an AsyncTask instance can be executed
     * only once.
     */
    public void LoadBackups() {
        new LoadBackupsTask().execute();
    }

    /**
     * doInBackground does all of its work inside runOnUiThread, so the file reading actually runs
     * on the main thread. A fragment detached before the task runs loads nothing.
     */
    class LoadBackupsTask extends AsyncTask<Void, Void, Void> {


        LoadBackupsTask()  {
        }
        @Override
        protected Void doInBackground(Void... voids) {

            final Activity activity = getActivity();
            if (activity == null) return null;
            activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadListData();
                            // The flag is set only after loadListData returns. An exception skips
                            // it and leaves the controls hidden, so a later onActivityCreated
                            // tries the load again.
                            isLocalBackupsLoaded = true;
                            // Keeps the select-all box in step with the check marks that were just
                            // loaded.
                            chbAllChecked.setChecked(BackupHelper.isAllLocalBackupsChecked());

                            tvGotoStoragePermissions.setVisibility(View.INVISIBLE);
                            chbAllChecked.setVisibility(View.VISIBLE);
                            tvFolderContent.setVisibility(View.VISIBLE);
                            tvCurrentFolder.setVisibility(View.VISIBLE);
                            fabMain.setVisibility(View.VISIBLE);
                            ibCurrentFolder.setVisibility(View.VISIBLE);
                            ibRefresh.setVisibility(View.VISIBLE);

                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            return null;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // the timer made in onActivityCreated ends with the view
    @Override
    public void onDestroyView() {
        timer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Contributes the backup menu on top of whatever the activity has already inflated.
        inflater.inflate(R.menu.backup_menu_v2, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.id_backup_memory_button1:{

                viewPager.setCurrentItem( 0, false );
            }
            return true;
            case R.id.id_backup_sdcard_button2:{

                viewPager.setCurrentItem( 1, false );
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reacts to every touch event, not only taps, and returns false so the view still gets the
     * event.
     */
    private View.OnTouchListener onTextViewTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            requestForStoragePermissions();
            return false;
        }
    };

    /**
     * Animates to the stored angle plus 135 degrees over 300 ms on a hardware layer. With a
     * tension of 0, OvershootInterpolator eases out without going past the target.
     */
    private void rotateFabForward() {

        Float targetRotation = getFabRotation() + 135f;
        ViewCompat.animate(fabMain)
                .rotation(targetRotation)
                .withLayer()
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator(0.0f))
                .start();
        // The target is stored at once rather than when the animation ends, so a quick second tap
        // works from the target angle.
        setFabRotation(targetRotation);
    }

    private void rotateFabBackward() {

        // Subtracting 45 instead of 135 leaves a net 90 degrees per cycle: 0, then 135 when open,
        // then 90 when closed.
        Float targetRotation = getFabRotation() - 45f;
        ViewCompat.animate(fabMain)
                .rotation(targetRotation)
                .withLayer()
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator(0.0f))
                .start();
        setFabRotation(targetRotation);
    }

    // open FABs
    private void openMainFab(){
        // The list is disabled while the menu is open, so taps under the shadow do not check rows.
        // The three labels use separate animations, tv_open1 to tv_open3.
        if(!isMainFabOpen) {
            shadowView.setVisibility(View.VISIBLE);
            lvLocalBackups.setEnabled(false);

            fabRestore.startAnimation(anim_fab_open);
            fabShare.startAnimation(anim_fab_open);
            fabDelete.startAnimation(anim_fab_open);

            rotateFabForward();
            fabRestore.setClickable(true);
            fabShare.setClickable(true);
            fabDelete.setClickable(true);
            tvFabDelete.setClickable(true);
            tvFabShare.setClickable(true);
            tvFabRestore.setClickable(true);
            tvFabDelete.startAnimation(anim_tv_open3);
            tvFabShare.startAnimation(anim_tv_open2);
            tvFabRestore.startAnimation(anim_tv_open1);

            isMainFabOpen = true;
        }
    }

    // Close FABs
    void closeMainFab(){
        // Does nothing when the menu is already closed, which is why handlers call it without
        // checking first.
        if(isMainFabOpen) {
            rotateFabBackward();

            tvFabRestore.startAnimation(anim_tv_close);
            tvFabShare.startAnimation(anim_tv_close);
            tvFabDelete.startAnimation(anim_tv_close);
            fabRestore.startAnimation(anim_fab_close);
            fabShare.startAnimation(anim_fab_close);
            fabDelete.startAnimation(anim_fab_close);

            // View animations do not move or hide the touch area, so clickability is switched off
            // to stop the faded-out buttons from taking taps.
            fabRestore.setClickable(false);
            fabShare.setClickable(false);
            fabDelete.setClickable(false);
            tvFabDelete.setClickable(false);
            tvFabShare.setClickable(false);
            tvFabRestore.setClickable(false);

            shadowView.setVisibility(View.INVISIBLE);
            lvLocalBackups.setEnabled(true);

            isMainFabOpen = false;
        }
    }

    /**
     * invalidateViews redraws the visible rows from the updated check marks without rebuilding the
     * adapter.
     */
    private void setCheckedAllLocalBackups(boolean isCheckedAll) {
        BackupHelper.setCheckAllLocalBackups(isCheckedAll);
        lvLocalBackups.invalidateViews();
    }


    /**
     * Wires the list, the select-all box, both folder buttons and the selection row. It expects
     * all of those fields to be assigned already.
     */
    private void setListeners() {

        lvLocalBackups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {

                // The tapped backup is marked checked, setCheckAllLocalBackupsNotOne is called
                // with false and that position, and the select-all box is synced from the result.
                MainActivity.FLocalBackups.get(position).setChecked(true);
                BackupHelper.setCheckAllLocalBackupsNotOne(false, position);
                chbAllChecked.setChecked(BackupHelper.isAllLocalBackupsChecked());
                backupListAdapter.notifyDataSetChanged();
            }
        });

        //**********************************************************************************************************//

        lvLocalBackups.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // On each press, hides the keyboard and collapses the search view. Returning false
                // lets the list still scroll and handle the click.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

                    FSearchView.onActionViewCollapsed();
                }
                return false;
            }
        });

        //**********************************************************************************************************//

        chbAllChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs, the box has already toggled itself, so isChecked is
                // the new state and is applied to every backup.
                setCheckedAllLocalBackups(chbAllChecked.isChecked());
            }
        });

        //**********************************************************************************************************//

        ibRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMainFab();
                try {
                    // Read errors are only printed. The redraw below still runs, so the list keeps
                    // whatever data the shared list holds.
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.ib_refresh_backups);
                    ibRefresh.startAnimation(animation);
                    FileHelper.readLocalBackupsOnDevice();

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Nothing below runs until the first load has created the adapter, including the
                // Snackbar.
                if(backupListAdapter!=null) {
                    backupListAdapter.notifyDataSetChanged();

                // Scrolls to the top only when the list has at least one row.
                if(lvLocalBackups.getCount() > 0)
                    lvLocalBackups.smoothScrollToPosition(0);

                // setChecked does not fire the click listener, so only the box changes here.
                chbAllChecked.setChecked(false);
                MainActivity.appBarLayout.setExpanded(true, true);
                Snackbar.make(view,MainActivity.FContext.getResources().getText(R.string.key_folder_updated), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();


                }
            }
        });

        //**********************************************************************************************************//

        ibCurrentFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMainFab();

                // Starts loading an ad while the user browses, so one may be ready when the folder
                // result arrives.
                if(mInterstitialAd==null && !isInterstitialLoaded)
                    loadInterstitialAD(getActivity());

                // The result of BrowseFilesActivity is returned in the onActivityResult method.
                Intent intent = new Intent(getContext(), BrowseFilesActivity.class);

                intent.putExtra("current_folder", MainActivity.currentFolder.toString()); // Passes the currently selected folder
                startActivityForResult(intent, REQUEST_CODE_SHOOSEFILEDLG_FOR_API28_OR_LOWER);
            }
        });

        //**********************************************************************************************************//

        tvFolderContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Flips the box and applies the new state to every backup, then returns false so
                // the touch is not consumed.
                chbAllChecked.setChecked( !chbAllChecked.isChecked());
                setCheckedAllLocalBackups(chbAllChecked.isChecked());

                return false;
            }
        });

        //**********************************************************************************************************//

        clSelectLocalBackups.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Touching the selection row closes the menu and lets the touch carry on.
                closeMainFab();

                return false;
            }
        });

    }

    /**
     * Returns 0 when storage permission is missing or when counting throws any exception.
     * Otherwise it returns what FileHelper reports for the current folder with the ".txt" suffix.
     * Being static, it needs MainActivity.FContext and currentFolder to be set.
     */
    static public int getBackupsCount(){
        if (checkAlreadyhaveStoragePermissions(MainActivity.FContext)) {
            try {
                return FileHelper.getBackupsCountOnDirectory(MainActivity.currentFolder, ".txt");
            } catch (Exception e) {
                // Counting failed; fall through and report no backups
            }
        }
        return 0;
    }
}
