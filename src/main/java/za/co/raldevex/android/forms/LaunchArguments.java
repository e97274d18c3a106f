/*
 * Turns a launch Uri into a Command and a Bundle of options that a caller copies into an Intent.
 * parse is the only way to build an instance, and it returns null for an unknown command.
 * getCommand picks what to do, and addOptionsToIntent passes the options on as extras.
 */
package za.co.raldevex.android.forms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * A dmforms:// launch link. The host names the command and the query holds its options, e.g.
 * dmforms://request_assignment?operatorName=Jo&orgKey=abc or dmforms://open_form?formId=12.
 */
public final class LaunchArguments {

	public enum Command {
		REQUEST_ASSIGNMENT,
		OPEN_FORM
	}

	/**
	 * Option keys in the Bundle, and so in the Intent's extras, are the query names behind this
	 * prefix; formId becomes ...LaunchArguments.formId.
	 */
	private static final String EXTRA_PREFIX = "za.co.raldevex.android.forms.LaunchArguments.";
	private static final String FORM_ID_OPTION = "formId";

	private final Command command;
	private final Bundle options;

	private LaunchArguments(Command command, Bundle options) {
		this.command = command;
		this.options = options;
	}

	/**
	 * The command is compared ignoring case. An unknown command gives null, and a formId that is
	 * not a number is left out; both are logged as warnings.
	 */
	public static LaunchArguments parse(Uri uri) {
		String host = uri.getHost();
		Command command = null;
		for (Command c : Command.values()) {
			// The enum names are distinct, so at most one matches. A null host matches nothing and
			// is rejected below.
			if (c.name().equalsIgnoreCase(host))
				command = c;
		}
		if (command == null) {
			FormsLog.logWarning("LaunchArguments", "parse", "unrecognized launch command '" + host + "'");
			return null;
		}

		Bundle options = new Bundle();
		for (String name : uri.getQueryParameterNames()) {
			// When a name is repeated in the query, only its first value is kept. Other options
			// stay strings, possibly empty.
			String value = uri.getQueryParameter(name);
			if (FORM_ID_OPTION.equals(name)) {
				try {
					// formId is stored as a long, so readers must use getLongExtra. For example,
					// formId=12 gives 12L, and formId=abc gives no entry.
					options.putLong(EXTRA_PREFIX + name, Long.parseLong(value));
				} catch (NumberFormatException e) {
					FormsLog.logWarning("LaunchArguments", "parse", "invalid formId '" + value + "'");
				}
			} else {
				options.putString(EXTRA_PREFIX + name, value);
			}
		}
		return new LaunchArguments(command, options);
	}

	public Command getCommand() {
		return command;
	}

	public void addOptionsToIntent(Intent intent) {
		intent.putExtras(options);
	}
}
