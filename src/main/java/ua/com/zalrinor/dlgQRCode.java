/*
 * Borderless dialog holding a QR image and yes/no buttons; a tap on the image or on the backdrop
 * closes it.
 */
package ua.com.zalrinor;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

public class dlgQRCode extends Dialog  {

    /**
     * Views are found only in onCreate, so they stay null until the dialog is first shown and must
     * be filled after show().
     */
    public Activity c;
    public Dialog d;
    public Button yes, no;
    public ImageView qrImage;
    public ConstraintLayout layout;
    private ListView lvListItems;
    private List<BaseListItem> ItemsList = new ArrayList<BaseListItem>();
    private DialogListAdapter adapter;

    public dlgQRCode(Activity a) {
        super(a);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yesno_dialog_v4);

        yes =  findViewById(R.id.btn_yes_yesno_dlg);
        no =  findViewById(R.id.btn_no_yesno_dlg);

        layout =  findViewById(R.id.cl_yesno_dlg_root);
        // Makes the root layout's own background transparent.
        layout.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        qrImage =  findViewById(R.id.qr_image);
        // One listener serves both views, so a tap on either closes the dialog.
        View.OnClickListener closeListener = v -> dismiss();
        qrImage.setOnClickListener(closeListener);
        layout.setOnClickListener(closeListener);
    }
}
