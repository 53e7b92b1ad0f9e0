/*
 * Shows the about screen with the app version and hides a small secret sequence in its views. A
 * long click on the logo arms a click on the company name, and that click arms a long click on the
 * name. The long click slides the face view in from off screen, then back out after one second,
 * and hides it 700 ms later. While the face is showing, a first click on it only arms a second
 * click, which puts the developer mail string into the text box.
 */
package ru.welsavia.aerostat.ui.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.welsavia.aerostat.BuildConfig;
import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.ui.common.BaseFragment;
import ru.welsavia.aerostat.ui.main.ToolbarModeSwitcher;

public class AboutFragment extends BaseFragment {

    private View mLogo;
    private View mName;
    private View mFace;
    private TextView mTextBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView version = view.findViewById(R.id.about_version);
        // The version resource is a format string filled with the build's version name.
        version.setText(getString(R.string.version, BuildConfig.VERSION_NAME));

        mLogo = view.findViewById(R.id.about_logo);
        mName = view.findViewById(R.id.about_company_name);
        mFace = view.findViewById(R.id.about_face);
        mTextBox = view.findViewById(R.id.about_textbox);
        // The face starts 1000 px right and down of its laid-out place and gone, so the later
        // animation to zero translation slides it in from outside the screen.
        mFace.setTranslationX(1000);
        mFace.setTranslationY(1000);
        mFace.setVisibility(View.GONE);
        mFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click only swaps in a new listener, and the text changes on a second
                // click. A gone view gets no clicks, so both clicks must land while the face is
                // visible.
                mFace.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mTextBox.setText(R.string.dev_mail);
                    }
                });
            }
        });
        mLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Each logo long click installs the name click listener again, so the sequence can
                // be started again after it has been cleared.
                mName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mName.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // With both name listeners cleared, the face can't be shown again
                                // until the logo is long-clicked once more.
                                mName.setOnClickListener(null);
                                mName.setOnLongClickListener(null);
                                mFace.setVisibility(View.VISIBLE);
                                mFace.animate().translationX(0).translationY(0).setDuration(700);
                                // The slide-in takes 700 ms and the face stays until 1000 ms after
                                // the long click. It then slides out for 700 ms and is hidden
                                // about 1700 ms after the long click.
                                mFace.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mFace.animate().translationX(1000).translationY(1000)
                                                .setDuration(700);
                                        mFace.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mFace.setVisibility(View.GONE);
                                            }
                                        }, 700);
                                    }
                                }, 1000);
                                return true;
                            }
                        });
                    }
                });
                return true;
            }
        });
    }

    @Override
    public int getToolbarMode() {
        return ToolbarModeSwitcher.TOOLBAR_MODE_SIMPLE;
    }

    @Override
    public String getTitle() {
        return getString(R.string.about);
    }

}
