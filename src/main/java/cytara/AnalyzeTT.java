/*
 * Groups runs of consecutive access-log lines by hour, or by hour and minute in "dak" mode, and
 * prints each run's mean, sum and line count. The key comes from the third tab field.
 * printAccessLogs sums the ninth tab field and finds the default file through a WLProcesses
 * server. main sums the seventh field and takes the file path and mode from its arguments. Only a
 * change of key closes a group, so unsorted input can print the same key more than once.
 */
package cytara;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class AnalyzeTT {

	public static void printAccessLogs(WLProcesses process, String dakOrHour, String filenameExternal) throws FileNotFoundException, IOException {
		String filename = "";

		if (filenameExternal == null) {
			// The default path needs both userDir and weblogicName on the process.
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

				// Lines that split into fewer than three pieces on dots are skipped before fields
				// are read.
				if (line.split("\\.").length < 3) {
					continue;
				}
				String[] fields = line.split("\t");
				String[] timeParts = fields[2].split(":");

				int currentHour;

				// "dak" groups by hour and minute instead of by hour only
				if(dakOrHour.contains("dak")) {
					// For "09:30:12" the joined string "0930" parses to 930; the hour-only branch
					// gives 9.
					currentHour = Integer.parseInt(timeParts[0] + timeParts[1]);
				} else {
					currentHour = Integer.parseInt(fields[2].split(":")[0]);
				}

				if(hour != currentHour) {

					// The sentinel -1 makes the first key change print only the header row.
					if(hour == -1) {
						System.out.println("Hour\tAverageResp\tTotalTimeSpent\tTotalReq");
					}
					if(hour != -1) {
						System.out.println(hour + "\t" + (sumOfHour/stepCountInHour) + "\t" + sumOfHour + "\t" + stepCountInHour);
					}

					stepCountInHour = 0;
					sumOfHour = 0.0f;
				}
				// This method sums the ninth tab field, whereas main sums the seventh.
				sumOfHour += Float.parseFloat(fields[8]);
				stepCountInHour++;

				if(dakOrHour.contains("dak")) {
					hour = Integer.parseInt(timeParts[0] + timeParts[1]);
				} else {
					hour = Integer.parseInt(fields[2].split(":")[0]);
				}

			}	
			// Prints the final group; with no counted lines it prints -1 and NaN.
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
				if (line.split("\\.").length < 3) {
					continue;
				}
				String[] fields = line.split("\t");
				String[] timeParts = fields[2].split(":");

				int currentHour;

				// Exact equality is required here, unlike the contains check in printAccessLogs.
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
			// Prints the group still open when the file ends.
			System.out.println(hour + "\t" + (sumOfHour/stepCountInHour) + "\t" + sumOfHour + "\t" + stepCountInHour);
		}
	}
}
