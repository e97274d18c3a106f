/*
 * Edits the private server URL and the diagnostics logging flag, and starts a data export. Changes
 * stay on the screen until they are saved from the menu or from the back-button dialog.
 * saveAndFinish writes only the settings that differ from what FormsApplication currently holds.
 * The export runs DataExporter on a new thread, and every listener callback is queued back through
 * BaseActivity before it touches the button or the description.
 */
package za.co.raldevex.android.forms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.data.DataExporter;

public class SettingsActivity extends Activity {
    private EditText privateUrlEditText;
    private CheckBox loggingEnabledBox;
    private CheckBox loggingDisabledBox;
    private Button exportButton;
    private TextView exportDescription;
    /**
     * Null means the user has not clicked either box, so the stored value is shown; true or false
     * is the pending choice. Clicking the box that is already checked still counts as dirty.
     */
    private Boolean diagnosticsLoggingSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_activity_title);
        setContentView(R.layout.settings);

        privateUrlEditText = (EditText) findViewById(R.id.SettingsPrivateUrlEditText);
        String privateUrl = FormsApplication.getPrivateServerUrl();
        // A null URL is shown as empty text, which matches the null-to-empty step in
        // isPrivateServerUrlDirty, so an unset URL does not report a change.
        privateUrlEditText.setText(privateUrl != null ? privateUrl  : "");

        loggingEnabledBox = (CheckBox) findViewById(R.id.SettingsDiagnosticsLoggingEnabled);
        // The two boxes behave as a radio pair: each click fixes the setting and then redraws both
        // boxes, undoing the checkbox's own toggle, so one box is always checked.
        loggingEnabledBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                diagnosticsLoggingSetting = true;
                updateDiagnosticsLoggingBoxes();
            }
        });

        loggingDisabledBox = (CheckBox) findViewById(R.id.SettingsDiagnosticsLoggingDisabled);
        loggingDisabledBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                diagnosticsLoggingSetting = false;
                updateDiagnosticsLoggingBoxes();
            }
        });

        // The setting is still null at this point, so the boxes show the stored logging state.
        updateDiagnosticsLoggingBoxes();

        exportButton = (Button) findViewById(R.id.SettingsExportDataButton);
        exportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchDataExporter();
            }
        });
        exportDescription = (TextView) findViewById(R.id.SettingsExportDataDescription);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and Discard consume the event; any other item is passed to the superclass.
        switch (item.getItemId()) {
        case R.id.SaveSettingsMenuItem:
            saveAndFinish();
            break;
        case R.id.DiscardSettingsMenuItem:
            finish();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * With nothing changed, back closes at once; otherwise a dialog offers discard, save, or
     * cancel, and cancel keeps the screen open with its edits.
     */
    public void onBackPressed() {
        if (! isDirty()) {
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_discard_confirm_title);
        builder.setMessage(R.string.settings_discard_confirm_message);
        builder.setPositiveButton(R.string.settings_discard, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNeutralButton(R.string.settings_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveAndFinish();
            }
        });
        builder.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private boolean isDirty() {
        return isDiagnosticsLoggingDirty() || isPrivateServerUrlDirty();
    }

    private boolean isDiagnosticsLoggingDirty() {
        return diagnosticsLoggingSetting != null;
    }

    private boolean isPrivateServerUrlDirty() {
        String current = FormsApplication.getPrivateServerUrl();
        current = current != null ? current : "";
        // The comparison keeps case, so editing only the letter case of the URL is saved too.
        return ! current.equals(getUiPrivateUrl());
    }

    /**
     * Each setting is written only when dirty, so saving without changes leaves FormsApplication
     * untouched.
     */
    private void saveAndFinish() {
        if (isDiagnosticsLoggingDirty()) {
            if (diagnosticsLoggingSetting) {
                FormsApplication.enableDiagnosticsLogging();
            } else {
                FormsApplication.disableDiagnosticsLogging();
            }
        }
        if (isPrivateServerUrlDirty()) {
            // The trimmed field text is stored, and a cleared field passes an empty string.
            FormsApplication.setServerUrl(getUiPrivateUrl());
        }
        finish();
    }

    private String getUiPrivateUrl() {
        Editable s = privateUrlEditText.getText();
        // Trimming makes a field of " abc " equal to a stored "abc", so added whitespace alone
        // does not mark the URL dirty.
        return s != null && s.length() > 0 ? s.toString().trim() : "";
    }

    /**
     * A pending choice wins over the stored value, and the disabled box always shows the opposite
     * of the enabled one.
     */
    private void updateDiagnosticsLoggingBoxes() {
        boolean checked;
        if (diagnosticsLoggingSetting != null) {
            checked = diagnosticsLoggingSetting;
        } else {
            checked = FormsApplication.isDiagnosticsLoggingOn();
        }
        if (loggingEnabledBox != null) {
            loggingEnabledBox.setChecked(checked);
        }
        if (loggingDisabledBox != null) {
            loggingDisabledBox.setChecked(!checked);
        }
    }

    private void launchDataExporter() {
        // The button stays disabled until success or failure re-enables it, so a second export
        // cannot be started from here while one is running; progress updates do not re-enable it.
        exportButton.setEnabled(false);
        exportDescription.setText(R.string.settings_export_data_started_description);
        new Thread(new Runnable() {
            public void run() {
                // Every callback touches views, so each one is queued through
                // BaseActivity.queueOnUiThread instead of running on the exporter's thread.
                DataExporter.start(getApplication(), new DataExporter.Listener() {
                    public void exportProgressed(final String progress) {
                        BaseActivity.queueOnUiThread(new Runnable() {
                            public void run() {
                                exportDescription.setText(progress);
                            }
                        });
                    }

                    public void exportSuccessful(final File file) {
                        BaseActivity.queueOnUiThread(new Runnable() {
                            public void run() {
                                exportedSucceeded(file);
                            }
                        });
                    }

                    public void exportFailed(final String why) {
                        BaseActivity.queueOnUiThread(new Runnable() {
                            public void run() {
                                exportButton.setEnabled(true);
                                exportDescription.setText(why);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the parent folder and the file name, not the full path: for /a/exports/data.zip the
     * text gets "exports/data.zip" as the format argument.
     */
    private void exportedSucceeded(File f) {
        exportButton.setEnabled(true);
        String filename = f.getName();
        File parent = f.getParentFile();
        if (parent != null) {
            filename = parent.getName() + File.separator + filename;
        }
        CharSequence format = getResources().getText(R.string.settings_export_data_succeeded_description);
        exportDescription.setText(String.format(format.toString(), filename));
    }
}
