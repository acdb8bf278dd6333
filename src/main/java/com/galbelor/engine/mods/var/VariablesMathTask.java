package com.galbelor.engine.mods.var;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Runs one Variables Math task on its own thread: computes "operand1 operator operand2" in
 * decimal arithmetic (operands may use %variables%; operators + - * / and % for the remainder)
 * and stores the result in "<title>::Result" and, when named, in a variable. "7 / 2" gives "3.5",
 * "6 / 3" gives "2". Result codes: 0 finished, 2 an operand is not a number, 3 division by zero
 * (the error is in "<title>::ErrorMsg"), 100 task data could not be loaded or the operator is
 * unknown.
 */
public class VariablesMathTask extends Thread {
	String header;
	String taskTitle;
	String taskType;
	String operand1;
	String operator;
	String operand2;
	String resultVariable;
	File taskLogFile;
	String[] par;

	public int exitCode = 0;

	public void run() {
		variablesMathTask(par);
	}

	public VariablesMathTask(String[] par) {
		this.par = par;
	}

	int variablesMathTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.VARIABLES_MATH";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		if ((exitCode = loadTaskData(par)) == 100)
			return exitCode;

		exitCode = calculate();
		return exitCode;
	}

	int loadTaskData(String[] par) {
		try {
			operand1 = GetVariables.parseVariables(par[1]).trim();
			operator = par[2].trim();
			operand2 = GetVariables.parseVariables(par[3]).trim();
			resultVariable = GetVariables.parseVariables(par[4]).trim();
			if (!operator.equals("+") && !operator.equals("-") && !operator.equals("*")
					&& !operator.equals("/") && !operator.equals("%")) {
				logResponseData(Messages.getString("VariablesMathTask.invOpMsg") + operator);
				return 100;
			}
		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}
		return 0;
	}

	void logResponseData(String message) {
		message = header + message;
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}

	int calculate() {
		VariableUtilities.setDynamicVariable(taskTitle + "::ErrorMsg", "");
		BigDecimal a;
		BigDecimal b;
		try {
			a = new BigDecimal(operand1);
			b = new BigDecimal(operand2);
		} catch (NumberFormatException e) {
			return mathError(2, Messages.getString("VariablesMathTask.notNumMsg") + operand1 + " " + operator + " " + operand2);
		}
		if ((operator.equals("/") || operator.equals("%")) && b.signum() == 0)
			return mathError(3, Messages.getString("VariablesMathTask.divZeroMsg") + operand1 + " " + operator + " " + operand2);

		BigDecimal r;
		if (operator.equals("+"))
			r = a.add(b);
		else if (operator.equals("-"))
			r = a.subtract(b);
		else if (operator.equals("*"))
			r = a.multiply(b);
		else if (operator.equals("/"))
			r = a.divide(b, MathContext.DECIMAL64);
		else
			r = a.remainder(b);
		String result = r.signum() == 0 ? "0" : r.stripTrailingZeros().toPlainString();

		VariableUtilities.setDynamicVariable(taskTitle + "::Result", result);
		if (!resultVariable.equals(""))
			VariablesTask.setVariable(resultVariable, result);
		logResponseData(operand1 + " " + operator + " " + operand2 + " = " + result);
		return 0;
	}

	int mathError(int code, String error) {
		VariableUtilities.setDynamicVariable(taskTitle + "::Result", "");
		VariableUtilities.setDynamicVariable(taskTitle + "::ErrorMsg", error);
		logResponseData(error);
		return code;
	}
}
