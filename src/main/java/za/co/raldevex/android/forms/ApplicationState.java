package za.co.raldevex.android.forms;

/**
 * Stored in preferences by name, so renaming a constant stops a saved state from loading.
 */
public enum ApplicationState {
	NO_STATE,
	NOT_ASSIGNED,
	SIGNING_UP,
	REQUEST_ASSIGNMENT,
	ASSIGNMENT_PENDING,
	ASSIGNED,
	CANCEL_ASSIGMENT,
	CONFLICT				// client and server state in conflict
}
