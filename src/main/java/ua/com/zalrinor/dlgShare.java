/*
 * Dialog offering sharing as a vCard file or as text. It only inflates the layout, exposes the two
 * buttons and clears the root's background.
 */
package ua.com.zalrinor;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

public class dlgShare extends Dialog {

    public Activity c;
    public Dialog d;
    public Button btnVcf, btnText;
    public ConstraintLayout layout;
    private ListView lvListItems;
    private List<BaseListItem> ItemsList = new ArrayList<>();
    private DialogListAdapter adapter;

    public dlgShare(Activity a) {
        super(a);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dialog);

        // Buttons are found only here and get no listeners in this class, so callers attach them
        // after show().
        btnVcf = findViewById(R.id.btn_vcf_file_share_dlg);
        btnText = findViewById(R.id.btn_text_share_dlg);

        //backgroung transpareny
        layout = findViewById(R.id.cl_share_dlg_root);
        layout.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


    }
}
