/*
 * Shows a bundled HTML help or about page in a WebView, chosen by the int extra "type" and the
 * device's first system locale. onCreate reads the extra once (default 302, about) and configures
 * the WebView. onResume then sets the title and reloads the chosen page each time the activity
 * returns to the foreground. readFromAssets turns an asset into a single string, and the toolbar's
 * up button ends the activity with RESULT_CANCELED.
 */
package ua.com.zalrinor;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.os.ConfigurationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpActivity extends AppCompatActivity {
    Intent intent;
    WebView webView;

    int dataFileType; //Тип данных, который нужно выводить пользователю

    TextView tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = findViewById(R.id.tb_help);
        setSupportActionBar(toolbar);

        // setSupportActionBar just ran, so getSupportActionBar is non-null here.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        intent = getIntent();
        // 301 - help, 302 - about
        dataFileType = intent.getIntExtra("type", 302);

        webView = findViewById(R.id.wvHelp);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBlockNetworkImage(false);
    }

    @Override
    protected void onResume() {

        // A type other than 301 or 302 keeps this default page and leaves the title unchanged.
        String pageName = "about_en.html";
        String locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).toString();
        Log.d("MY_LOGS", "Locale=" + locale);

        if (dataFileType == 301) {
            setTitle(getString(R.string.key_left_drawer_help));

            // Only exact "ru_RU" and "uk_UA" pick localized pages; anything else, such as "ru_BY",
            // gets English.
            if (locale.equals("ru_RU")) pageName = "help_ru.html";
            else if (locale.equals("uk_UA")) pageName = "help_ua.html";
            else pageName = "help_en.html";
        } else if (dataFileType == 302) {
            setTitle(getString(R.string.app_name_v2).concat(" ").concat(getString(R.string.version_number)));

            if (locale.equals("ru_RU")) pageName = "about_ru.html";
            else if (locale.equals("uk_UA")) pageName = "about_ua.html";
            else pageName = "about_en.html";
        }

        Log.d("MY_LOGS", "locale=" + locale);
        webView.loadUrl("file:///android_asset/"+pageName);

        super.onResume();
    }

    /**
     * The asset's text, or null when it is missing or can't be read.
     */
    public String readFromAssets(String filename) {
        StringBuilder buf=new StringBuilder();
        InputStream is=null;
        InputStreamReader isr=null;
        BufferedReader in=null;

        try {
            is=getBaseContext().getResources().getAssets().open(filename, AssetManager.ACCESS_STREAMING);
            isr = new InputStreamReader(is);
            in = new BufferedReader(isr);

            String str;

            // readLine drops line terminators, so lines are joined with nothing between them:
            // "a\nb" becomes "ab".
            while ((str=in.readLine()) != null) {
                buf.append(str);
            }
        }
        catch (IOException e) {return null;}
        finally {
            // Closing errors are swallowed so that text already read is still returned.
            try {if (isr!=null) isr.close(); if (is!=null) is.close(); if (in!=null) in.close();}
            catch (IOException e) {e.getMessage();}
        }

        return buf.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home) {
            // Hands the launching intent back as the result data.
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
