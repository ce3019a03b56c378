/*
 * Dialog that shows tips one at a time. onCreate loads them through a new TooltipManager from
 * Remote Config, picks the device language and wires next, previous and close. onStop hides the
 * save tab's shadow view and, if the checkbox is ticked, turns off showing tips at startup.
 */
package ua.com.zalrinor;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class dlgToolTip extends Dialog
{

    public Activity c;
    public Dialog d;
    public Button  btnClose, btnNext, btnPrev;
    public ConstraintLayout layout;
    private ListView lvListItems;
    private List<BaseListItem> ItemsList = new ArrayList<BaseListItem>();
    private DialogListAdapter adapter;
    public CheckBox chbDontShow;
    public TextView tvCaption, tvTip;

    public dlgToolTip(Activity a) {
        super(a);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tooltip_dialog);

        tvCaption = findViewById(R.id.tv_tooltip_dlg_caption);
        tvTip = findViewById(R.id.tv_tooltip_dlg_text);
        chbDontShow = findViewById(R.id.chb_dont_show_at_startup);
        // The preference is reset to true on every creation; onStop turns it off again only when
        // the box is ticked, so the stored value follows the box's state when the dialog stops.
        PrefsManager.setShowTooltipOnStart(true);
        btnClose = findViewById(R.id.btn_close_tooltip_dlg);
        btnNext = findViewById(R.id.btn_next_tooltip_dlg);
        btnPrev = findViewById(R.id.btn_prev_tooltip_dlg);

        //backgroung transpareny
        layout = findViewById(R.id.cl_tooltip_dlg_root);
        layout.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        FirebaseRemoteConfig remoteConfig = RemoteConfigManager.getConfig();
        TooltipManager tooltipManager = new TooltipManager(remoteConfig);
        tooltipManager.loadFromRemoteConfig();

        // Устанавливаем язык
        String currentLang = Locale.getDefault().getLanguage();
        tooltipManager.setLanguage(currentLang);

        // Устанавливаем первую подсказку
        tvTip.setText(tooltipManager.getCurrentTip());

        // Both buttons wrap around the tip list.
        btnNext.setOnClickListener(v -> tvTip.setText(tooltipManager.showNextTip()));
        btnPrev.setOnClickListener(v -> tvTip.setText(tooltipManager.showPrevTip()));
        btnClose.setOnClickListener(v -> dismiss());
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // Null-checked, since the shadow view may not exist when the dialog is stopped.
        if(TabSave.shadowView !=null)
            TabSave.shadowView.setVisibility(View.INVISIBLE);

        Log.d("MY_LOGS", "onDismiss!");

        if(chbDontShow.isChecked())
            PrefsManager.setShowTooltipOnStart(false);
    }
}
