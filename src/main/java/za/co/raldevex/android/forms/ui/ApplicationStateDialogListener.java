/*
 * Callbacks through which ApplicationStateDialog reports outcomes and a settings launch.
 */
package za.co.raldevex.android.forms.ui;

interface ApplicationStateDialogListener {

    void settingsActivityStarted();
    void stateChangeSucceeded();
    void stateChangeFailed();
}
