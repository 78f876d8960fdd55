/*
 * Groups file rules under a path prefix. doRule passes a file name to each added rule in insertion
 * order. checkRule accepts a name only when it starts with the prefix and contains no ".."
 * segment.
 */
package com.renribex.esb.ftp.server.rule;

import java.util.ArrayList;

public class FileRuleBase implements IFileRule {

	String filePath = null;
	
	ArrayList<IFileRule> ruleList = new ArrayList<IFileRule>();
	
	@Override
	public void doRule(String fileName) {
		int size = ruleList.size();
		for(int i = 0 ; i < size ; i++){
			IFileRule rule = ruleList.get(i);
			rule.doRule(fileName);				
		}
	}
	
	public FileRuleBase(String filePath){
		this.filePath = filePath;
	}

	public boolean checkRule(String fileName){
		boolean ret = false;
		if(fileName == null){
			return ret; 
		}
		// Stops a name such as prefix/../x from passing the prefix test.
		if(hasParentSegment(fileName)){
			return ret;
		}
		if(fileName.startsWith(filePath)){
			ret = true;
		}
		return ret;
	}
	
	public void addRule(IFileRule rule){
	    ruleList.add(rule);
	}
	
	private static boolean hasParentSegment(String fileName){
		// Splits on both / and \, so a\..\b is rejected too.
		for(String part : fileName.split("[/\\\\]")){
			if("..".equals(part)){
				return true;
			}
		}
		return false;
	}
	
	
}
