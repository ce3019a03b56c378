/*
 * Shows the cloud-backups tab by inflating its layout with no parent, so the layout's root
 * parameters are not taken from the container.
 */
package ua.com.zalrinor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

public class CloudBackups  extends Fragment {

    public ListView lvSDBackups;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_backups_cloud, null);
        return view;
    }
}
