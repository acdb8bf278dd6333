package com.galbelor.gui.core;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node for a file or folder; it shows the file's name, or the given label.
 */
public class TreeFileNodeModel extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;
	private final File file;
	private final String label;

	public TreeFileNodeModel(File file, String label) {
		super(file);
		this.file = file;
		this.label = label;
	}

	public File getFile() {
		return file;
	}

	public String toString() {
		return label != null ? label : file.getName();
	}
}
