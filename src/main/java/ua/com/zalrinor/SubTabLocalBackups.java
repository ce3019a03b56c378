/*
 * Declares no members, so it adds nothing to the base Fragment behaviour.
 */
package ua.com.zalrinor;

import androidx.fragment.app.Fragment;

public class SubTabLocalBackups extends Fragment {

}
