/*
 * Fragment that inflates the SD-card backups layout with no parent, so the layout's root
 * parameters are not applied, and returns it as its view.
 */
package ua.com.zalrinor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

public class SDCardBackups extends Fragment {

    public ListView lvSDBackups;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tab_backups_sdcard, null);

        return view;

    }

}
