/*
 * Mutable snapshot of radio readings held in public fields, where -1 means not set, with a
 * one-line text form.
 */
package com.jalvolio.NPT.model;

public class NetworkData {
	public int signalStrength = -1;
	public int[] neighbourCellStrength = new int[] { -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1 };
	public int tech = -1;
	public int cellId = -1;
	public int quality = -1;
	public int rsrq = -1;

	@Override
	public String toString() {

		// Every one of the 12 entries gets a trailing comma, so the defaults print as
		// [-1,-1,...,-1,] with a comma before the bracket.
		String neibour = "[";
		for (int i = 0; i < neighbourCellStrength.length; i++) {
			neibour += (neighbourCellStrength[i] + ",");
		}
		neibour += "]";

		return "[Tech=" + tech +", RSRQ=" + rsrq + ", cellId=" + cellId
				
				+ ", SignalStrength=" + signalStrength
				+ ", Quality="+quality + ", NeiSignalStrength="
				+ neibour + "]";
	}
}
