package com.jalvolio.NPT.model;

/**
 * One named value of a script command or of a test's output, with an optional unit.
 */
public class Param {
	private String name;
	private String value;
	private String unit;

	public Param(String name, String value) {
		this(name, value, null);
	}

	public Param(String name, String value, String unit) {
		this.name = name;
		this.value = value;
		this.unit = unit;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
