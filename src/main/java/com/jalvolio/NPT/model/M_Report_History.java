/*
 * Immutable record of one reported problem, made of a row id, a problem id, its date and its
 * status, all strings.
 */
package com.jalvolio.NPT.model;

public class M_Report_History {
	
	private String problem_id;
	private String problem_date;
	private String status;
	private String id;
	/**
	 * Arguments come in the order id, problem_id, problem_date, status, unlike the field order
	 * above.
	 */
	public M_Report_History( String id, String problem_id, String problem_date,
			String status) {
		this.problem_id = problem_id;
		this.problem_date = problem_date;
		this.status = status;
		this.id=id;
	}
	public String getProblem_date() {
		return problem_date;
	}
	
	
	public String getProblem_id() {
		return problem_id;
	}
	public String getStatus() {
		return status;
	}
	public String getId() {
		return id;
	}
	

}
