package com.dorvavo.magclonerreader.textReaderUi;

/**
 * Host of TextSizeDialogFragment: told of each tapped option and, on Cancel, of the settings to
 * go back to.
 */
public interface TextSettingsListener {
    void onSettingClicked(int viewId);

    void onRestoreSettings(int theme, String textSize);
}
