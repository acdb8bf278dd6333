package com.galbelor.engine.mods.script;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.RunTask;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Task type: Visual Script. Runs the listed step tasks in order.
 *  
 */
public class VisualScriptTask extends Thread {

	private String message;
	private String taskType;
	private String taskTitle;
	private String stepTaskType;
	private String stepTaskTitle;
	
	private int totalTasks;
	private File taskLogFile;
	private int currentTask;
	private int skipToStepECValue;
	private int skipToStepValue;
	private int rerunECValue;
	private int maxRerunCount;
	private int rerunCount;
	private int maxWaitTime;
	private int delayTime;
	private String rerunCheck;
	private String exitCheck;
	private String skipToStepCheck;
	private String skipToStepECBox;
	private String rerunECBox;
	private String enableStepCheck;
	private DateFormat df;
	private Date current;
	private String[] par;
	private boolean emailNotify;
	private boolean stopStepExitCode;
        private int startStep;
	private Vector taskTitles;
        Properties scriptTaskFileProps;
        private String previousStepTitle;

	public int exitCode;

	/**
	 * Per-step settings are stored as the step's title followed by one of these suffixes, e.g.
	 * "Backup_enabled".
	 */
	public static String stepEnabledKey = "_enabled";
	public static String alwaysStopScriptAtThisStepKey = "_alwaysStopScriptAtThisStep";
	public static String delayBetweenRerunsKey = "_delayBetweenReruns";
	public static String numberOfRerunsKey = "_numberOfReruns";
	public static String rerunExitCodeValueKey = "_rerunExitCodeValue";
	public static String rerunExitCodeCriteriaKey = "_rerunExitCodeCriteria";
	public static String rerunStepKey = "_rerunStep";
	public static String skipToStepNumberOrTitleKey = "_skipToStepNumberOrTitle";
	public static String skipToStepExitCodeValueKey = "_skipToStepExitCodeValue";
	public static String skipToStepExitCodeCriteriaKey = "_skipToStepExitCodeCriteria";
	public static String skipToStepKey = "_skipToStep";
	public static String terminateTimeKey = "_terminateTime";
        
        private TaskStopper taskStopper;

	/**
	 * Runs the script task on this thread.
	 */
	public void run() {
		scriptTask(par);
	}

	/**
	 * 
	 * @param par Task parameters
         * @param stopper Object that checks if the task was stopped
	 */
	public VisualScriptTask(String[] par, TaskStopper stopper) {
		this.par = par;
                taskStopper = stopper;
	}

	/**
	 * Returns 100 when the chain data can't load (exitCode is then 100 too), otherwise exitCode.
	 * run() drops the return value, so callers read the public exitCode field.
	 */
	int scriptTask(String[] par) {
		// set initial values
		exitCode = 0;
		rerunCount = 0;
		maxRerunCount = 0;
		maxWaitTime = 5;
		delayTime = 1;
		rerunCheck = "false";
		exitCheck = "false";
		skipToStepCheck = "false";
		enableStepCheck = "true";
		stopStepExitCode = true;
		// establish date and time format
		df = DateFormat.getDateTimeInstance();
		current = new Date();
		// get task type and title
		taskType = Messages.getString("TaskTypes.VISUAL_SCRIPT");
		taskTitle = par[0];
                //Load the task's properties from file
                scriptTaskFileProps = UtilityMethods.loadProperties(ReadData.getTaskFilepath(taskTitle));
		// create log message
		message = Paths.line + df.format(current) + " - " + taskType + " - "
				+ taskTitle;
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		// load chain data. if can't load then send error and stop
		if (!loadChainData(par)) {
			exitCode = 100;
			return 100;
		}
		runTasks();
		return exitCode;
	}

	/**
	 * load chain task data.
         * 
	 * @param par task parameters
	 * @return true if data is loaded successfully
	 */
	boolean loadChainData(String[] par) {
		try {
			// Layout of par: [1] step count, [2] comma-separated step titles, [3] email flag, [4]
			// start step number or title, [5] stop exit code flag. A missing element or a
			// non-numeric count makes loading fail.
			String steps = par[1];
			totalTasks = Integer.parseInt(steps);
			// grab step task titles
			taskTitles = UtilityMethods.getNonEmptyTokens(par[2], ",");
			// email notification flag
			if (par[3].equals("true")) {
				emailNotify = true;
			} else {
				emailNotify = false;
			}
                        
                        startStep = 1000;
                        try {
                            // A 1-based number becomes an index, e.g. "3" gives 2.
                            startStep = Integer.parseInt(par[4]) - 1;
                            //If number parsing succeeds then startStep contains
                            //the step number.
                        }
                        catch(Exception e) {
                            //If number parsing fails then we have to search
                            //for the step with that title (if we find it then
                            //startStep will not be 1000)
                            for(int i = 0; i < totalTasks; i++) {
                                // There is no break, so with duplicate titles the last match wins.
                                if(taskTitles.get(i).toString().equals(par[4])) {
                                    startStep = i;
                                }
                            }
                        }
                        // An empty start means the first step. "" fails parsing, so this overrides
                        // the title search.
                        if(par[4].equals("")) {
                            startStep = 0;
                        }
						// A start that names no step (0, an unknown title, a number past the last
						// step) fails loading, so the run reports 100 instead of success.
						if(startStep == 1000 || startStep < 0 || (startStep >= totalTasks && !par[4].equals(""))){
							logResponseData(Messages.getString("ChainTask.invStaStepMsg"));
							return false;
						}
			// Any value other than "false" keeps the exit code of the stopping step.
			if (par[5].equals("false")) {
				stopStepExitCode = false;
			} else {
				stopStepExitCode = true;
			}
			return true;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			return false;
		}
	}

	/**
	 * Sends message to the output and task log file.
         * 
	 * @param s
	 *            the message which is sent
	 */
	void logResponseData(String s) {
		Log.log(Log.out, s);
		Log.log(taskLogFile, s);
	}

	/**
	 * Script Task Method
         * 
	 * Runs all the tasks in the task title vector in order.
	 */
	void runTasks() {
		try {
			// running the tasks
			for (int i = startStep; i < totalTasks; i++) {
                                // Checked before every pass, including reruns and skip jumps.
                                if(taskStopper != null) {
                                    if(taskStopper.checkPoint() == TaskStopper.SHOULD_STOP) {
                                        taskStopper.setTaskStopped(true);
                                        return;
                                    }
                                }
                                
				boolean rerun = false;
				boolean skipCrit = false;
				currentTask = i;
				// A step whose task file is missing ends the script with exit code 101.
				if (!getTaskTitleAndType(i)) {
					return;
				} // ends if
				loadCurrentTaskData(i);
				logResponseData(Messages.getString("ChainTask.stepEqMsg")
						+ " = " + Integer.toString(i + 1)
						+ Messages.getString("ChainTask.runEqMsg") + " = "
						+ Integer.toString(rerunCount + 1) + " : "
						+ (Messages.getString(stepTaskType)) + " : "
						+ stepTaskTitle);
				if (enableStepCheck.equals("false")) {
					logResponseData("This step has been disabled. Moving to next step in Script.");
					// A disabled last step ends the script with 0. Otherwise the loop moves on to
					// the next step.
					if (currentTask >= totalTasks - 1) {
						logResponseData(Messages
										.getString("ChainTask.lastStepDisMsg"));
						exitCode = 0;
						return;
					}
				} else {
					//set the dynamic variables
					VariableUtilities.setDynamicVariable(taskTitle + "::CurrentStepTitle", stepTaskTitle);
					if(previousStepTitle == null) {
						VariableUtilities.setDynamicVariable(taskTitle + "::PreviousStepTitle", "");
					}
					else {
						if (i < totalTasks) {
							VariableUtilities.setDynamicVariable(taskTitle + "::PreviousStepTitle", previousStepTitle);
						}
					}
					if (i < totalTasks) {
						previousStepTitle = stepTaskTitle;
					}
					int stepExitCode = runStep();
					logResponseData((Messages.getString(stepTaskType)) + " : "
							+ stepTaskTitle + Messages
							.getString("ChainTask.exitCodeEqMsg")
							+ " = " + stepExitCode);
					if (stepExitCode == 102) {
						message = Messages
								.getString("ChainTask.chainTaskNotComplete");
						logResponseData(message);
					}
					// Both come from the same exit code. A pending rerun takes precedence, because
					// the stop and skip branches require rerun to be false.
					skipCrit = parseSkipCrit(stepExitCode); 
					rerun = parseRerunCrit(stepExitCode); 
					// handles when to start the delay
					if (rerun == true && rerunCount < maxRerunCount) {
						logResponseData(
								Messages.getString("ChainTask.chainDelayMessage")
										+ " = "
										+ Integer.toString(delayTime));
						try {
							Thread.sleep(delayTime * 60 * 1000);
						} catch (InterruptedException e) {
							Log.debug(e);
							logResponseData(e.toString());
						} // ends try catch
					}// ends if rerun
					// handles the rerunning
					if (rerun == true && rerunCount < maxRerunCount
							&& rerunCheck.equals("true")) {
						logResponseData(
								Messages
										.getString("ChainTask.chainTaskFailedRerun")
										+ " = "
										+ Integer.toString(maxRerunCount));
						rerun = true;
						rerunCount = rerunCount + 1;
						// With the loop's i++ this runs the same step again.
						i = i - 1;
					} else {
						// The step is done, so a later step starts with all of its reruns.
						if (rerun == false) {
							rerunCount = 0;
						}
						// handles the failing of the re-run
						if (rerun == true && rerunCount >= maxRerunCount
								&& rerunCheck.equals("true")) {
							logResponseData(Messages
									.getString("ChainTask.chainTaskFailedMaxRuns"));
							rerun = false;
							rerunCount = 0;
						}
						if (exitCheck.equals("true") && rerun == false) {
							logResponseData("Chain always stops at this step");
							if (stopStepExitCode == true) {
								// Reports the 1-based step number, e.g. index 2 gives 3. With
								// stopStepExitCode false the script reports 0.
								exitCode = currentTask + 1;
							} else {
								exitCode = 0;
							}
							return;
						} // ends if
						// handles skipping a certain amount of tasks
						if (skipCrit == true && rerun == false
								&& skipToStepCheck.equals("true")) {
							// A skip to the current step or past the last step ends the script.
							// This covers the not-found value 1000 and the default index 99 when
							// there are fewer steps.
							if (skipToStepValue == i || skipToStepValue >= totalTasks) {
								logResponseData("Task exit code met the skip criteria and met the rerun criteria. Skip step greater than total steps in chain. Script stopped.");
								if (stopStepExitCode == true) {
									exitCode = currentTask + 1;
								} else {
									exitCode = 0;
								}
								return;
							} // ends if
							// warn about a possible infinite loop
							if (skipToStepValue < i) {
								String warning = "WARNING! skip step is prior to current step. This may lead to infinite looping in the script. Please ensure that your script can exit the loop under some conditions. You can only stop an infinite loop by shutting down the scheduler engine.";
								logResponseData(warning);
							}
							logResponseData(Messages
											.getString("ChainTask.chainFailedSkipping")
											+ Integer
													.toString(skipToStepValue + 1)
											+ Messages
													.getString("ChainTask.totTaskEqMsg")
											+ " = " + totalTasks);
							//The skip-to-step value may hold several titles separated by '&'
                                                        //(title&title&title); the titles after the first are launched at once
							String skipToStepTitles = 
                                                                scriptTaskFileProps.getProperty(stepTaskTitle + skipToStepNumberOrTitleKey);
                                                        String title;
                                                        // indexOf > 0 means a value that starts with '&' is
                                                        // not split.
                                                        if(skipToStepTitles.indexOf("&") > 0) {
                                                            StringTokenizer st = new StringTokenizer(skipToStepTitles, "&");
                                                            st.nextToken();//The first title is the step to skip to
                                                            while(st.hasMoreTokens()) {
                                                                title = st.nextToken();
                                                                logResponseData("Script task is running multiple tasks simultaneously: '&' option selected, task title:" + title);
                                                                new RunTask().runTask(title);
                                                            }
                                                        }
							// Minus one offsets the loop's i++, so the next pass runs index
							// skipToStepValue.
							i = skipToStepValue - 1;
							rerunCount = 0;
						} // ends if
					} // ends else
				}
			} // ends first for
			return;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
		}
	}

	/**
	 * Runs the current step through RunScriptTask (ChainTask runs it through RunChainTask).
	 *
	 * @return the step's exit code
	 */
	int runStep() {
		RunScriptTask cTask = new RunScriptTask(this, emailNotify);
		waitForStep(cTask);
		return cTask.exitCode;
	}

	/**
	 * Starts a step thread and waits at most maxWaitTime minutes, e.g. 5 gives 300000 ms (0
	 * waits until it ends). After a timeout the step thread keeps running, and the exit code
	 * read then is whatever it holds (102 if launchTask has not returned).
	 */
	void waitForStep(Thread cTask) {
		cTask.start();
		try {
			cTask.join(maxWaitTime * 60 * 1000);
		} catch (Exception e) {
			logResponseData(e.getLocalizedMessage());
			Log.debug(e);
		}
	}

	/**
	 * Parses the skip criteria to determine if the tasks are to be skipped
	 * by comparing the exit code with the skip criteria.
	 * 
	 * @param EC exit code of the step task
	 * @return boolean
	 */
	boolean parseSkipCrit(int EC) {
		// The operator compares the exit code with the configured value, e.g. ">" with 0 matches
		// any positive code. An unrecognized operator or an exception yields false.
		try {
			boolean value = false;
			if (skipToStepCheck.equals("false")) {
				return false;
			}
			if (skipToStepECBox.equals("=") && skipToStepECValue == EC) {
				value = true;
			}
			if (skipToStepECBox.equals("!=") && skipToStepECValue != EC) {
				value = true;
			}
			if (skipToStepECBox.equals(">") && EC > skipToStepECValue) {
				value = true;
			}
			if (skipToStepECBox.equals("<") && EC < skipToStepECValue) {
				value = true;
			}
			return value;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			return false;
		}
	}

	/**
	 * Parses the rerun criteria to determine if the task is to be rerun
	 * by comparing the exit code with the rerun criteria.
	 * 
	 * @param EC exit code of the step task
	 * @return boolean
	 */
	boolean parseRerunCrit(int EC) {
		// Same rules as parseSkipCrit: an unrecognized operator or an exception yields false.
		try {
			boolean value = false;
			if (rerunCheck.equals("false")) {
				return false;
			}
			if (rerunECBox.equals("=") && rerunECValue == EC) {
				value = true;
			}
			if (rerunECBox.equals("!=") && rerunECValue != EC) {
				value = true;
			}
			if (rerunECBox.equals(">") && EC > rerunECValue) {
				value = true;
			}
			if (rerunECBox.equals("<") && EC < rerunECValue) {
				value = true;
			}
			return value;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
			return false;
		}
	}

	/**
	 * Extracts the title and type of the task and then displays the proper
	 * message.
	 * 
	 * @return boolean
	 */
	boolean getTaskTitleAndType(int taskNum) {
		try {
			// taskNum is a 0-based index into taskTitles.
			stepTaskTitle = taskTitles.get(taskNum).toString();

			// Check if file exists
			String stepTaskFile = ReadData.getTaskFilepath(stepTaskTitle);
			if (new File(stepTaskFile).exists()) {
				stepTaskType = ReadData.getPar(stepTaskFile, "Task.TASK_TYPE");
				return true;
			}

			message = Messages.getString("ChainTask.chainTaskNotFound") + " : "
					+ stepTaskTitle;
			logResponseData(message);
			exitCode = 101;
			return false;
		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.toString());
		}
		return false;
	}

    /**
     * 	Fetches the data for the current task that will be run and prepares it in
     * an easy form.
     *  
     */
    void loadCurrentTaskData(int task) {
        try {
            // Defaults when a key is absent: enabled, 5 minute wait, no skip, no rerun, 1 rerun, 1
            // minute delay. A non-numeric value ends loading at that point, and later fields keep
            // the previous step's values.
            enableStepCheck = (scriptTaskFileProps.getProperty( (stepTaskTitle + stepEnabledKey), "true")).trim();
            maxWaitTime = Integer.parseInt(scriptTaskFileProps.getProperty((stepTaskTitle + terminateTimeKey), "5"));
            //Skip to step values ********************************************************
            skipToStepCheck = scriptTaskFileProps.getProperty( (stepTaskTitle + skipToStepKey), "false");
            skipToStepECBox = scriptTaskFileProps.getProperty( (stepTaskTitle + skipToStepExitCodeCriteriaKey), "=");
            skipToStepECValue = Integer.parseInt(scriptTaskFileProps.getProperty((stepTaskTitle + skipToStepExitCodeValueKey), "0"));
            try {
				// A numeric value is 1-based, and the default "100" gives index 99. A non-numeric
				// value is treated as a step title.
				skipToStepValue = Integer.parseInt(scriptTaskFileProps.getProperty((stepTaskTitle+skipToStepNumberOrTitleKey),"100"))-1;
            }
            catch(Exception e)	{
				skipToStepValue = getStepFromTitle(scriptTaskFileProps.getProperty((stepTaskTitle+skipToStepNumberOrTitleKey),"100"));
            }
            // REruns *********************************************************
            rerunCheck = scriptTaskFileProps.getProperty((stepTaskTitle + rerunStepKey),"false");
            rerunECBox = scriptTaskFileProps.getProperty((stepTaskTitle + rerunExitCodeCriteriaKey), "=");
            rerunECValue = Integer.parseInt(scriptTaskFileProps.getProperty((stepTaskTitle + rerunExitCodeValueKey), "0"));
            maxRerunCount = Integer.parseInt(scriptTaskFileProps.getProperty((stepTaskTitle + numberOfRerunsKey), "1"));
            delayTime = Integer.parseInt(scriptTaskFileProps.getProperty((stepTaskTitle + delayBetweenRerunsKey), "1"));
            exitCheck = (scriptTaskFileProps.getProperty( (stepTaskTitle + alwaysStopScriptAtThisStepKey), "false")).trim();
        } catch (Exception e) {
            Log.debug(e);
            logResponseData(e.toString());
        }
    }

	int getStepFromTitle(String taskTitle)	{
		// For "a&b&c" only "a" is looked up as the target step.
		if(taskTitle.indexOf("&") > 0)	{
			StringTokenizer st = new StringTokenizer(taskTitle, "&");
			taskTitle = st.nextToken();
		}
		int step = 1000;
		// The last match wins. 1000 is returned when no step has this title.
		for(int i = 0; i<totalTasks; i++)	{
			if(taskTitles.get(i).toString().equals(taskTitle))	{
				step = i;
			}
		}
		if(step == 1000)	{
			logResponseData(Messages.getString("ChainTask.skipTaskNotFndMsg") + " = " + taskTitle);
			if(skipToStepCheck.equals("true"))	{
			  logResponseData(Messages.getString("ChainTask.skipAllTasksMsg"));
			}
			return step;
		}
		return step;
	}
	
	    public String getTaskTitle()	{
		return taskTitle;
	    }

	    public String getTaskType()	{
		return taskType;
	    }
		
		public String getStepTaskTitle()	{
		return stepTaskTitle;
	    }

	    public String getStepTaskType()	{
		return stepTaskType;
	    }	
}
