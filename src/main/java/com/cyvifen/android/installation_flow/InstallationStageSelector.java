package com.cyvifen.android.installation_flow;

import app.installation.checklist.InstallationChecklist;
import flowsteps.FlowAction;

/**
 * Keeps a navigation request and goes to the requested stage
 */
public class InstallationStageSelector {
    InstallationChecklist session;
    String screenName;
    String stageId;
    boolean pending = false;

    public InstallationStageSelector(InstallationChecklist session) {
        this.session = session;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * Falls back to index 0 when stageId is empty or matches no action. stageId must already be
     * set, which storeRequest guarantees.
     */
    public void selectStage() {
        pending = false;
        session.currentIndex = 0;
        FlowAction selectedAction;
        if (!stageId.equals("")) {
            for (FlowAction action : session.actionList) {
                if (action.actionName.equals(stageId)) {
                    // indexOf returns the first equal element, so duplicate entries resolve to the
                    // earliest one.
                    session.currentIndex = session.actionList.indexOf(action);
                    if (session.currentIndex == -1)
                        session.currentIndex = 0;
                    break;
                }
            }
        }

        // Throws if actionList is empty.
        selectedAction = session.actionList.get(session.currentIndex);
        session.setCurrentAction(selectedAction);
        session.currentStep = 0;
        session.currentAction.start();
    }

    void requestStage(String screenName, String stageName) {
        storeRequest(screenName, stageName);
        selectStage();
    }

    /**
     * Only records the request and marks it pending. selectStage consumes it and clears the flag.
     */
    void storeRequest(String screenName, String stageName) {
        pending = true;
        this.screenName = screenName;
        stageId = stageName;
    }
}
