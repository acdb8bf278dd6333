package com.galbelor.engine.mods.windows;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.GetVariables;

import java.util.List;

/**
 * <p>
 * Description: Excel Task. Starts the spreadsheet application with a workbook (setting
 * EXCEL_COMMAND). The application has no command-line switch that runs a named macro: the
 * workbook's Auto_Open (Workbook_Open) macro runs when it opens.
 * </p>
 * par: [1] workbook file.
 */
public class MSExcelTask extends ExternalProcessTask {

	public MSExcelTask(String[] par) {
		super(par, "TaskTypes.EXCEL");
	}

	/**
	 * Exit codes: the application's, 100 no workbook, 101 the application could not be started.
	 */
	protected int runTask() throws Exception {
		String workbook = GetVariables.parseVariables(par[1]).trim();
		if (workbook.equals(""))
			return missingParameter(Messages.getString("ExternalProcessTask.noDocMsg"));
		List<String> command = getCommand(EXCEL_COMMAND);
		command.add(workbook);
		return runProcess(command, null);
	}
}
