/*
 * Shows one scanned contact, passed in the "contact" intent extra, and lets the user write it to
 * the phone's contacts. When the caller sets "exist" and supplies "exist_contact", the screen
 * offers replace, merge or cancel; otherwise it offers add or cancel. Each write shows TabSave's
 * progress bar, calls ContactHelper, and returns RESULT_OK with an "action" extra of "add",
 * "replace" or "merge" plus the contact, while cancel returns RESULT_CANCELED. A floating button
 * opens a share dialog for a vCard file or plain text. A native ad header starts when mobile ads
 * are ready and follows the activity's pause, resume and destroy.
 */
package ua.com.zalrinor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

// Этот класс для отображения одного отсканированного контакта для добавления в Contact Book

public class ContactPreviewActivity extends AppCompatActivity {
	private TextView tvName, tvAlert;
	private ListView listPhones, listEmails;
	private Button btnAdd, btnMerge, btnReplace, btnCancel, btnCancel2;
	private Contact contact, existContact;
	private List<Contact> FScannedContacts;
	  private FloatingActionButton fabShare;
	  
	  public FrameLayout adContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_contact_preview2);

	    tvName = findViewById(R.id.tvName);
	    tvAlert = findViewById(R.id.tvAlert);
	    listPhones = findViewById(R.id.listPhones);
	    listEmails = findViewById(R.id.listEmails);
	    btnAdd = findViewById(R.id.btnAdd);
	    btnReplace = findViewById(R.id.btnReplace);
	    btnMerge = findViewById(R.id.btnMerge);
	    btnCancel = findViewById(R.id.btnCancel);
	    btnCancel2 = findViewById(R.id.btnCancel2);
	    fabShare = findViewById(R.id.fab_contacts_share_scan);

	    // Ads are prepared only once MobileAds is initialized; otherwise nativeAdManagerScan stays
	    // null and the lifecycle methods skip it.
	    if (MainActivity.isMobileAdsInitialized) {
prepareNativeAd();
	    }

	    // Get the contact from the intent
	    contact = (Contact) getIntent().getSerializableExtra("contact");
	    // The "contact" extra must hold a serialized Contact; all setup below depends on it being
	    // non-null.
	    if (contact != null) {
	        tvName.setText(contact.getName());

	        // Every data entry of the contact, phones and emails alike, is listed in listPhones.
	        ArrayAdapter<String> phonesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, contact.getData());
	        listPhones.setAdapter(phonesAdapter);

	        // Setup UI based on whether this is an exist contact
	        if (getIntent().getBooleanExtra("exist", false)) {
	            // Replace and merge both read this contact's id, so the caller must supply
	            // "exist_contact" whenever "exist" is true.
	            existContact = (Contact) getIntent().getSerializableExtra("exist_contact");
	            btnAdd.setVisibility(View.GONE);
	            btnCancel.setVisibility(View.GONE);
	            btnCancel2.setVisibility(View.VISIBLE);
	            tvAlert.setVisibility(View.VISIBLE);
	            btnMerge.setVisibility(View.VISIBLE);
	            btnReplace.setVisibility(View.VISIBLE);
	        } else {
	            tvAlert.setVisibility(View.GONE);
	            btnCancel.setVisibility(View.VISIBLE);
	            btnCancel2.setVisibility(View.GONE);
	            btnAdd.setVisibility(View.VISIBLE);
	            btnMerge.setVisibility(View.GONE);
	            btnReplace.setVisibility(View.GONE);
	        }
	    } else {
	        finish(); // If there's no contact data, finish the activity
	        return;
	    }
	    // Marks the scanned contact checked to match the CONTACT_CHECKED mode passed to each
	    // addContactsToPhonebook call below, and wraps it in a one-element list because that call
	    // takes a list.
	    contact.setChecked(true); 
	    FScannedContacts = new ArrayList<>();
	    FScannedContacts.add(contact);

	    // Setup button click listeners
	    btnAdd.setOnClickListener(v -> {
	        // Add the contact and return result
	        TabSave.pbLoadContacts.setVisibility(View.VISIBLE);
	        ContactHelper.addContactsToPhonebook(FScannedContacts, ContactHelper.CONTACT_CHECKED);
	        Intent result = new Intent();
	        result.putExtra("action", "add");
	        result.putExtra("contact", contact);
	        setResult(RESULT_OK, result);
	        finish();
	    });

	    btnReplace.setOnClickListener(v -> {
	        // Replace the exist contact and return result
	        TabSave.pbLoadContacts.setVisibility(View.VISIBLE);
	        // Replace deletes the existing contact by id first and then adds the scanned one, so
	        // only the new version is written.
	        ContactHelper.deleteContactFromPhonebook2(existContact.getId());
	        ContactHelper.addContactsToPhonebook(FScannedContacts, ContactHelper.CONTACT_CHECKED);
	        Intent result = new Intent();
	        result.putExtra("action", "replace");
	        result.putExtra("contact", contact);
	        setResult(RESULT_OK, result);
	        finish();
	    });

	    btnMerge.setOnClickListener(v -> {
	        // Merge the exist contact with new one and return result
	        MainActivity.mergeWhenRestore = true;
	        TabSave.pbLoadContacts.setVisibility(View.VISIBLE);
	        // Merge deletes the existing contact, puts it in the list beside the scanned one, and
	        // lets doUniqeContacts combine the two before a single add; the returned result still
	        // carries only the scanned contact.
	        ContactHelper.deleteContactFromPhonebook2(existContact.getId());
	        FScannedContacts.add(existContact);
	        ContactHelper.addContactsToPhonebook(ContactHelper.doUniqeContacts(FScannedContacts), ContactHelper.CONTACT_CHECKED);
	        Intent result = new Intent();
	        result.putExtra("action", "merge");
	        result.putExtra("contact", contact);
	        setResult(RESULT_OK, result);
	        finish();
	    });

	    btnCancel.setOnClickListener(v -> {
	        // Cancel the operation and return result
	        Intent result = new Intent();
	        setResult(RESULT_CANCELED, result);
	        finish();
	    });
	    btnCancel2.setOnClickListener(v -> {
	        // Cancel the operation and return result
	        Intent result = new Intent();
	        setResult(RESULT_CANCELED, result);
	        finish();
	    });

	    fabShare.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            dlgShare dialog = new dlgShare(ContactPreviewActivity.this);
	            // A transparent background and zero dim show the dialog with no frame and no
	            // darkened screen behind it.
	            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	            dialog.getWindow().setDimAmount(0f);
	            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface dialog) {
	                    }
	                });
	            dialog.show();
	            TextView tvShareDialogCaption = dialog.findViewById(R.id.tv_share_dlg_caption);
	            tvShareDialogCaption.setText(R.string.choose_format);

	            final Button btnVCF = dialog.findViewById(R.id.btn_vcf_file_share_dlg);
	            btnVCF.setOnClickListener(new View.OnClickListener() {
	                @Override 
	                public void onClick (View v){
	// Builds a vCard from the contact, writes it to a file and sends that file; the listener is
	// then cleared and the dialog closed.
	FileHelper.sendVcfFile(v.getContext(), FileHelper.generateVcfFile(v.getContext(), VCardUtils.contactToVCard(contact)));
	                    dialog.dismiss();
	                    btnVCF.setOnClickListener(null);
	                }
	            });

	            final Button btnTXT = dialog.findViewById(R.id.btn_text_share_dlg);
	            btnTXT.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
	CharSequence titleText = ContactPreviewActivity.this.getResources().getText(R.string.key_send_in_text);
	Intent sendIntent = new Intent();
	sendIntent.setAction(Intent.ACTION_SEND);
	sendIntent.putExtra(Intent.EXTRA_SUBJECT, titleText + ": ");
	sendIntent.putExtra(Intent.EXTRA_TEXT, VCardUtils.contactToText(contact).toString());
	sendIntent.setType("text/plain");
	// Verify the intent will resolve to at least one activity
	Intent chooser = Intent.createChooser(sendIntent, titleText);
	    // The chooser starts only if some app can handle plain-text ACTION_SEND; either way the
	    // listener is cleared and the dialog dismissed.
	    if (sendIntent.resolveActivity(getPackageManager()) != null) {
	        startActivityForResult(chooser, 0);
	    }
	                btnTXT.setOnClickListener(null);
	                    dialog.dismiss();
	    }
	            });
	        }
	    });
	}
	// Method to prepare and start the native ad
	private void prepareNativeAd() {
    // Any failure while building or starting the ad manager is logged, and the screen carries on
    // without an ad.
    try {
        adContainer = findViewById(R.id.native_ad_container_scan);
        nativeAdManagerScan = new NativeAdHeaderManagerScan(getApplicationContext(), adContainer);
        nativeAdManagerScan.start();
        Log.d("MY_LOGS", "MobileAds initialized");
    } catch (Exception ex) {
        Log.e("MY_LOGS", "Unable to load Banners");
    }
}

	    public NativeAdHeaderManagerScan nativeAdManagerScan;

	    @Override
	    protected void onPause() {
	        super.onPause();
	    	// Ad refresh stops while the screen is not in front and starts again in onResume.
	    	if (nativeAdManagerScan != null) {
	            nativeAdManagerScan.stop();
	        }
	    }
	    @Override    
	    protected void onResume() {
	        super.onResume();
	        if (nativeAdManagerScan != null) {
	            nativeAdManagerScan.start();
	        }
	    }
	    
	    /** Called before the activity is destroyed. */
	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // The null check covers the case where ads were never prepared or preparing them
	        // failed.
	        if (nativeAdManagerScan != null) {
	            nativeAdManagerScan.stop();
	        }
	    }
	    
	}
