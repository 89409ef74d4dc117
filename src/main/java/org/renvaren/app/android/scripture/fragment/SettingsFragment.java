package org.renvaren.app.android.scripture.fragment;

/**
 * The settings screen (J9; its settings come with that job).
 */
public class SettingsFragment extends BaseFragment
{
}
