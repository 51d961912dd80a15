/*
 * Shows a static about-us screen: each time the view is created, the fragment inflates its layout
 * and fills its one text view with a description string taken from resources.
 */
package ca.dalviro.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.dalviro.android.R;

public class AboutUsFragment extends Fragment {

    private TextView about;

    /**
     * Factory with no arguments, so each call returns a new fragment that has no arguments bundle.
     */
    public static AboutUsFragment newInstance()
    {
        return new AboutUsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.aboutus_fragment, container, false);

        about = view.findViewById(R.id.text_about);

        String message = getResources().getString(R.string.about_us_description);

        about.setText(message);


        return view;
    }
}
