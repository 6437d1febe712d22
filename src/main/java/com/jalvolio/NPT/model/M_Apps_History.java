/*
 * Immutable per-app record: app name, speed kept as text and a float data amount, all fixed by the
 * constructor.
 */
package com.jalvolio.NPT.model;

public class M_Apps_History {
	
	private String appName;
	private String speed;
	private float data;
	
	public M_Apps_History(String app, String speed, float data) {
		this.appName=app;
		this.speed=speed;
		this.data=data;
	}
	
	public String getAppName() {
		return appName;
	}
	public String getSpeed() {
		return speed;
	}
	public float getData() {
		return data;
	}
	
	
	
}
