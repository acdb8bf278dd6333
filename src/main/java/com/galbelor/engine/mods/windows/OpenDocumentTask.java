package com.galbelor.engine.mods.windows;

import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;

import java.util.List;
import java.util.StringTokenizer;

/**
 * <p>
 * Description: Open Documents Task. Opens each listed document with the application the desktop
 * gives its kind (setting OPEN_DOCUMENT_COMMAND, default "xdg-open").
 * </p>
 * par: [1] documents separated by ';'. Sets <title>::DocumentsOpened.
 */
public class OpenDocumentTask extends ExternalProcessTask {

	public OpenDocumentTask(String[] par) {
		super(par, "TaskTypes.OPEN_DOCUMENTS");
	}

	/**
	 * Exit codes: 0 all opened, else the last non-zero exit value of the opener, 100 no document,
	 * 101 the opener could not be started.
	 */
	protected int runTask() throws Exception {
		String documents = GetVariables.parseVariables(par[1]);
		int opened = 0;
		int code = 0;
		VariableUtilities.setDynamicVariable(taskTitle + "::DocumentsOpened", "0");
		StringTokenizer st = new StringTokenizer(documents, ";");
		if (documents.trim().equals(""))
			return missingParameter(Messages.getString("ExternalProcessTask.noDocMsg"));
		while (st.hasMoreTokens()) {
			String document = st.nextToken().trim();
			if (document.equals(""))
				continue;
			List<String> command = getCommand(OPEN_DOCUMENT_COMMAND);
			command.add(document);
			int c = runProcess(command, null);
			if (c == 0)
				opened++;
			else
				code = c;
		}
		VariableUtilities.setDynamicVariable(taskTitle + "::DocumentsOpened", Integer.toString(opened));
		return code;
	}
}
