/*
 * Fragment for the cloud backups tab. Creating the view inflates tab_cloud, finds the backups list
 * and calls loadListData, which only logs a message. Item-click and scroll listeners are
 * registered with empty bodies. Touching the list hides the soft keyboard and collapses
 * FSearchView. The static Fadapter, FViewPager and FSearchView are shared across instances and are
 * not assigned in this class. FSearchView must therefore be set before the list is touched.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class TabCloud extends Fragment {

    public List<TabIndexes> indexes;

    public ListView lvCloudBackups;

    public InputMethodManager inputMethodManager;

    public static ViewPagerAdapter Fadapter;

    SearchView.SearchAutoComplete FsearchAutoComplete;

    public static ViewPager FViewPager;

    public static SearchView FSearchView;

    public static TabCloud newInstance() {
        return new TabCloud();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tab_cloud, container, false);

        // getContext is non-null here because onCreateView runs only while the fragment is
        // attached.
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Rebuilt empty each time the view is created, so entries from an earlier view do not
        // carry over.
        indexes = new ArrayList<TabIndexes>();

        lvCloudBackups = view.findViewById(R.id.lv_cloud_backups);

        loadListData();

        lvCloudBackups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView <?> parent, View v, int position, long id) {

            }
        });

        lvCloudBackups.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

        });

        lvCloudBackups.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Acts once per gesture, on the first finger-down, rather than on every move
                // event.
                if(event.getAction() ==  MotionEvent.ACTION_DOWN)
                {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

                    FSearchView.onActionViewCollapsed();
                }

                // Returning false leaves the touch to the list, so scrolling and item clicks still
                // work after the keyboard is hidden.
                return false;
            }
        });

        return view;

    }

    public void loadListData(){
        Log.d("MY_LOGS", "Список бекапов загружен: ");
    }

}
