/*
 * Colours Java-like script text in a styled document. Each insert or removal re-reads the whole
 * text, resets it to plain style and then applies the comment, string or keyword style to each
 * match of one combined regular expression. Because all alternatives share one left-to-right scan,
 * text already consumed as a comment or string is never examined again for keywords.
 */
package com.galbelor.gui.mods.script.syntax;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Syntax colouring of BeanShell (Java) script text.
 */
public class Syntax {

	/**
	 * Joined into the pattern between word boundaries, so "int" inside "print" is not matched.
	 */
	private static final String KEYWORDS = "abstract|boolean|break|byte|case|catch|char|class|continue|default|do|double|else|extends|false|final|finally|float|for|if|implements|import|instanceof|int|interface|long|new|null|private|protected|public|return|short|static|super|switch|synchronized|this|throw|throws|true|try|void|while";

	/**
	 * Group 1 a comment, group 2 a string or char literal, group 3 a keyword.
	 */
	private static final Pattern TOKENS = Pattern.compile(
			"(//[^\\n]*|(?s:/\\*.*?(?:\\*/|\\z)))"
			+ "|(\"(?:\\\\.|[^\"\\\\\\n])*\"?|'(?:\\\\.|[^'\\\\\\n])*'?)"
			+ "|\\b(" + KEYWORDS + ")\\b");

	private Syntax() {
	}

	/**
	 * Styled document that colours comments, strings and keywords again after every change.
	 */
	public static class HighlightedDocument extends DefaultStyledDocument {
		private static final long serialVersionUID = 1L;

		/**
		 * plain is the base style; the other three copy it in the constructor and then change
		 * colour, italic or bold.
		 */
		private final SimpleAttributeSet plain = new SimpleAttributeSet();
		private final SimpleAttributeSet comment = new SimpleAttributeSet();
		private final SimpleAttributeSet string = new SimpleAttributeSet();
		private final SimpleAttributeSet keyword = new SimpleAttributeSet();

		public HighlightedDocument() {
			StyleConstants.setFontFamily(plain, "Monospaced");
			StyleConstants.setForeground(plain, Color.black);
			comment.addAttributes(plain);
			StyleConstants.setForeground(comment, new Color(0, 128, 0));
			StyleConstants.setItalic(comment, true);
			string.addAttributes(plain);
			StyleConstants.setForeground(string, new Color(160, 0, 160));
			keyword.addAttributes(plain);
			StyleConstants.setForeground(keyword, new Color(0, 0, 160));
			StyleConstants.setBold(keyword, true);
		}

		/**
		 * The caller's attributes are ignored; new text is always inserted as plain and then
		 * recoloured.
		 */
		public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
			super.insertString(offset, str, plain);
			highlight();
		}

		public void remove(int offset, int length) throws BadLocationException {
			super.remove(offset, length);
			highlight();
		}

		private void highlight() throws BadLocationException {
			String text = getText(0, getLength());
			// Resetting everything with replace set to true clears old colours, for example after
			// deleting the "//" that made a line a comment.
			setCharacterAttributes(0, text.length(), plain, true);
			Matcher m = TOKENS.matcher(text);
			while (m.find()) {
				SimpleAttributeSet style = (m.group(1) != null) ? comment : (m.group(2) != null) ? string : keyword;
				setCharacterAttributes(m.start(), m.end() - m.start(), style, true);
			}
		}
	}
}
