package com.galbelor.engine.mods.encrypt.gpg;

/**
 * Runs gpg on one file with an encryption profile, as EncryptTask does; the default target drops
 * the source's ".gpg", ".pgp" or ".asc" ending (else adds ".out").
 */
public class DecryptTask extends EncryptTask {

	public DecryptTask(String[] par) {
		super(par);
		taskType = "TaskTypes.DECRYPT";
	}

	String getTarget(String source) {
		String lc = source.toLowerCase();
		if (lc.endsWith(".gpg") || lc.endsWith(".pgp") || lc.endsWith(".asc"))
			return source.substring(0, source.length() - 4);
		return source + ".out";
	}
}
