/*
 * Callback interface through which one flow action is handed to a listener.
 */
package app.installation.checklist;

import flowsteps.FlowAction;

public interface ChecklistListener {
	public void onAction(FlowAction action);
}
