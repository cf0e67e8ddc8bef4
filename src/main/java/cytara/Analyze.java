/*
 * Reads a tab-separated access log and prints one row for each run of consecutive lines that share
 * a time key. Each row gives the key, the mean of the seventh tab field, that field's sum and the
 * number of lines. The key is the hour from the third field, or the hour and minute joined
 * together in "dak" mode. printAccessLogs finds the file through a WLProcesses server unless a
 * path is given, and main takes the path and mode from its arguments. A group closes only when the
 * key changes, so a key that comes back later starts a new row.
 */
package cytara;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Analyze {

	public static void printAccessLogs(WLProcesses process, String dakOrHour, String filenameExternal) throws FileNotFoundException, IOException {
		String filename = "";
		
		
		
		if (filenameExternal == null) {
			// The default path is userDir/servers/weblogicName/logs/access.log, so both values
			// must be set on the process.
			filename = process.getUserDir() + "/servers/" + process.getWeblogicName() + "/logs/access.log";
		} else {
			filename = filenameExternal;
		}
		
		System.out.println(filename);

		try (BufferedReader br =
				   new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8)))
		{
			String line;	
			int hour = -1;

			Float sumOfHour = 0.0f;
			int stepCountInHour = 0;

			while ((line = br.readLine()) != null) {   

				// Lines that split into fewer than three pieces on dots are skipped before any
				// field is indexed.
				if (line.split("\\.").length < 3) {
					continue;
				}
				String[] fields = line.split("\t");
				String[] timeParts = fields[2].split(":");

				int currentHour;

				// "dak" groups by hour and minute instead of by hour only
				if(dakOrHour.contains("dak")) {
					// The strings are joined before parsing, so "14:05:33" gives 1405 here, while
					// the hour-only branch gives 14.
					currentHour = Integer.parseInt(timeParts[0] + timeParts[1]);
				} else {
					currentHour = Integer.parseInt(fields[2].split(":")[0]);
				}

				if(hour != currentHour) {

					// A value of -1 means no group has started yet, so the first key change prints
					// the header instead of an empty row.
					if(hour == -1) {
						System.out.println("Hour\tAverageResp\tTotalTimeSpent\tTotalReq");
					}
					if(hour != -1) {
						System.out.println(hour + "\t" + (sumOfHour/stepCountInHour) + "\t" + sumOfHour + "\t" + stepCountInHour);
					}

					stepCountInHour = 0;
					sumOfHour = 0.0f;
				}
				// Each counted line must have at least seven tab fields, with a number in the
				// seventh, or an exception ends the run.
				sumOfHour += Float.parseFloat(fields[6]);
				stepCountInHour++;

				if(dakOrHour.contains("dak")) {
					hour = Integer.parseInt(timeParts[0] + timeParts[1]);
				} else {
					hour = Integer.parseInt(fields[2].split(":")[0]);
				}
				
			}	
			// Prints the last open group; if no line was counted this prints -1 and NaN, because
			// 0f/0 is NaN.
			System.out.println(hour + "\t" + (sumOfHour/stepCountInHour) + "\t" + sumOfHour + "\t" + stepCountInHour);
		}
	}
	
	public static void main(String[] args) throws IOException {
		String fileName = args[0];
		
		try (BufferedReader br =
				   new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8)))
		{

			String line;	
			int hour = -1;

			Float sumOfHour = 0.0f;
			int stepCountInHour = 0;

			while ((line = br.readLine()) != null) {   
				// Every line is echoed first, whether or not it is skipped below.
				System.out.println(line);
				// This check counts tab-separated fields rather than dot-separated pieces.
				if (line.split("\t").length < 3) {
					continue;
				}
				String[] fields = line.split("\t");
				String[] timeParts = fields[2].split(":");

				int currentHour;

				// The mode must equal "dak" exactly here, and a missing second argument throws
				// ArrayIndexOutOfBoundsException.
				if(args[1].equals("dak")) {
					currentHour = Integer.parseInt(timeParts[0] + timeParts[1]);
				} else {
					currentHour = Integer.parseInt(fields[2].split(":")[0]);
				}

				if(hour != currentHour) {

					if(hour == -1) {
						System.out.println("Hour\tAverageResp\tTotalTimeSpent\tTotalReq");
					}
					if(hour != -1) {
						System.out.println(hour + "\t" + (sumOfHour/stepCountInHour) + "\t" + sumOfHour + "\t" + stepCountInHour);
					}

					stepCountInHour = 0;
					sumOfHour = 0.0f;
				}
				sumOfHour += Float.parseFloat(fields[6]);
				stepCountInHour++;

				if(args[1].equals("dak")) {
					hour = Integer.parseInt(timeParts[0] + timeParts[1]);
				} else {
					hour = Integer.parseInt(fields[2].split(":")[0]);
				}
					
			}	
			System.out.println(hour + "\t" + (sumOfHour/stepCountInHour) + "\t" + sumOfHour + "\t" + stepCountInHour);
		}
	}
}
