package com.galbelor.engine.mods.script;

import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.util.ArrayList;

/**
 * Task type: Chain. Runs the chain's steps with the step rules of VisualScriptTask, each step
 * through RunChainTask.
 *
 * par[2] holds the steps: rows separated by "|@|", columns of a row by "|#|". Column 1 is the
 * step title, columns 2 to 13 the step options in the order of columnKeys below. par[3] "true"
 * mails a notification after each step, par[4] is the start step (number, title or "" for the
 * first), par[5] "false" makes a stop report 0, as for a visual script. The steps are counted
 * from the rows.
 */
public class ChainTask extends VisualScriptTask {

	String taskType;
	String taskTitle;
	String chainTaskTitle;
	String chainTaskType;
	private boolean emailNotify;

	/**
	 * The visual script key that each column of a step row holds; columns 0 and 1 hold none.
	 */
	private static final String[] columnKeys = {
		null, null, terminateTimeKey, skipToStepKey, skipToStepExitCodeCriteriaKey,
		skipToStepExitCodeValueKey, skipToStepNumberOrTitleKey, rerunStepKey,
		rerunExitCodeCriteriaKey, rerunExitCodeValueKey, numberOfRerunsKey,
		delayBetweenRerunsKey, alwaysStopScriptAtThisStepKey, stepEnabledKey
	};

	public ChainTask(String[] par) {
		super(par, null);
	}

	/**
	 * Turns the step rows into the step titles and per-step keys a visual script has, then loads
	 * them as VisualScriptTask does.
	 */
	boolean loadChainData(String[] par) {
		try {
			taskType = Messages.getString("TaskTypes.CHAIN");
			taskTitle = par[0];
			emailNotify = par[3].equals("true");
			String titles = "";
			int steps = 0;
			ArrayList rows = UtilityMethods.getTokens(par[2], "|@|");
			for (int i = 0; i < rows.size(); i++) {
				ArrayList columns = UtilityMethods.getTokens(rows.get(i).toString(), "|#|");
				if (columns.size() < 2 || columns.get(1).toString().equals("")) {
					continue;
				}
				String stepTitle = columns.get(1).toString();
				titles = (steps == 0) ? stepTitle : titles + "," + stepTitle;
				steps++;
				for (int k = 2; k < columns.size() && k < columnKeys.length; k++) {
					scriptTaskFileProps.setProperty(stepTitle + columnKeys[k], columns.get(k).toString());
				}
			}
			String[] stepPar = par.clone();
			stepPar[1] = Integer.toString(steps);
			stepPar[2] = titles;
			return super.loadChainData(stepPar);
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			return false;
		}
	}

	int runStep() {
		chainTaskTitle = getStepTaskTitle();
		chainTaskType = getStepTaskType();
		RunChainTask cTask = new RunChainTask(this, emailNotify);
		waitForStep(cTask);
		return cTask.exitCode;
	}
}
