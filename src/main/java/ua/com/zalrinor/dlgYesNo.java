/*
 * Borderless yes/no dialog that inflates its layout, exposes the two buttons and clears the root's
 * background.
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

public class dlgYesNo extends Dialog
                    {

    public Activity c;
    public Dialog d;
    public Button yes, no;
    public ConstraintLayout layout;
    private ListView lvListItems;
    private List<BaseListItem> ItemsList = new ArrayList<BaseListItem>();
    private DialogListAdapter adapter;

    public dlgYesNo(Activity a) {
        super(a);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yesno_dialog_v2);



        // Buttons get no listeners here and stay null until onCreate runs, so callers wire them
        // after show().
        yes =  findViewById(R.id.btn_yes_yesno_dlg);
        no =  findViewById(R.id.btn_no_yesno_dlg);

        layout =  findViewById(R.id.cl_yesno_dlg_root);
        layout.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    }
}
