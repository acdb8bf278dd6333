/*
 * Filters inserted text down to digits and a minus sign at the very start.
 */
package com.galbelor.gui.utils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field document that takes only digits, with an optional leading minus sign.
 */
public class IntegerDocument extends PlainDocument {

	private static final long serialVersionUID = 1L;

	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null)
			return;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// One bad character drops the whole insert. A minus passes only at document offset 0
			// and only if the text does not already start with one, so "-" at 0 in "12" gives
			// "-12", but "1-2" is refused.
			boolean minus = c == '-' && offs + i == 0 && !getText(0, getLength()).startsWith("-");
			if (!Character.isDigit(c) && !minus)
				return;
		}
		super.insertString(offs, str, a);
	}
}
