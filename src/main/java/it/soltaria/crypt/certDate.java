/*
 * Holds a day, month and year as plain ints; formatDate joins them as day/month/year with no zero
 * padding.
 */
package it.soltaria.crypt;

public class certDate {
	public int Day;
	public int Month;
	public int Year;
	
	public certDate(int pDay, int pMonth, int pYear) { Day=pDay; Month=pMonth; Year=pYear; }
	
	public String formatDate(String StrFormat) {
		
		return Day+"/"+Month+"/"+Year;
	}
}
