/*
 * Immutable row for one filtered test result, with date, location, score, time and test name all
 * kept as strings and set once by the constructor.
 */
package com.jalvolio.NPT.model;

import com.jalvolio.NPT.ui.ResultItem;

public class M_Filter_Results implements ResultItem {
	
	private String date;
	private String location;
	private String score;
	private String time;
	private String testName;
	
	public M_Filter_Results(String date, String location, String score,
			String time, String testName) {
		super();
		this.date = date;
		this.location = location;
		this.score = score;
		this.time = time;
		this.testName = testName;
	}
	public String getDate() {
		return date;
	}
	public String getLocation() {
		return location;
	}
	public String getScore() {
		return score;
	}
	public String getTime() {
		return time;
	}
	/**
	 * Always false, so this item is never treated as a section entry.
	 */
	@Override
	public boolean isSection() {
		return false;
	}
	public String getTestName() {
		return testName;
	}
	
	
	
	

}
