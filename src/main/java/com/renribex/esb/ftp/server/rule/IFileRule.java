/*
 * Callback that acts on one file name; FileRuleBase runs a list of them.
 */
package com.renribex.esb.ftp.server.rule;

public interface IFileRule {
	public void doRule (String fileName);
}
