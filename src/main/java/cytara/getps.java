/*
 * Finds the WebLogic server JVMs on the host by parsing `ps -ef` output and then runs a text menu
 * that applies JDK diagnostic tools (jcmd, jstack, jstat, jmap) to a chosen one. main fills the
 * shared lstProcess with WLProcesses records numbered from 1 and opens the menu in
 * chooseActionStep only when the ps pipeline exits with 0. Each menu command looks its record up
 * by that number through findWLProcessById and builds a bash command line, quoting paths and names
 * with shellQuote. runProcess runs it, prints the output and appends the command and its output to
 * the history stream fos that the static initializer opens.
 */
package cytara;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class getps {
	/**
	 * Filled once by main and read by every menu command; ids are menu numbers, not PIDs.
	 */
	public static ArrayList <WLProcesses > lstProcess = new ArrayList <WLProcesses >();
	public static File file = new File(System.getProperty("user.home") + "/javaps_history.log");
	/**
	 * Stays null when the history file cannot be opened.
	 */
	public static FileOutputStream  fos =null;
	public static String javaFamily = "Sun";
	 static {
		 // Reads the property "userhome", not "user.home"; starting the JVM with
		 // -Duserhome=currentdir puts the log in the working directory instead.
		 if("currentdir".equals(System.getProperty("userhome")))
			 file = new File("javaps_history.log");
		    try {
				// Opened in append mode, so history from earlier runs is kept.
				fos = new FileOutputStream(file, true);		
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	 }
	
	
	public static void main(String[] args) {

		ProcessBuilder processBuilder = new ProcessBuilder();
		// grep -v grep drops the grep process itself, whose own command line also contains
		// weblogic.Name.
		processBuilder.command("bash", "-c", "ps -ef | grep weblogic.Name | grep -v grep");
		
		try {
			Process process = processBuilder.start();
			StringBuilder output = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			System.out.println("id \tprocessId\t          java home                          weblogic name                   user dir");
			System.out.println("###\t#########\t################################         #####################      #############################");
			// A number is taken before a line is parsed, so a line that never reaches the
			// weblogic.Name branch still uses one up.
			int processNumber = 1;
			while ((line = reader.readLine()) != null) {
				WLProcesses wlProcess = new WLProcesses();
				wlProcess.setId(processNumber++);				
				output.append(wlProcess.getId() + "\t");
				// Splitting on single spaces turns runs of spaces into empty tokens, which the
				// length test below skips.
				String[] tokens = line.split(" ");
				int counter = 0;
				String processId = "";
				for (String token : tokens) {					
					// the second token longer than two characters in a ps -ef line is the PID
					if(token.length()>2)
						counter++;
					// For "oracle  12345 1 0 10:00 ? ...", "oracle" makes counter 1 and "12345"
					// makes it 2, so 12345 becomes the PID; the empty-string guard stops later
					// tokens from replacing it.
					if(counter == 2 && processId.equals("")) {
						processId = token;
						output.append(token + "\t");	
						wlProcess.setProcessId(Long.parseLong(processId));
					}					
					// The java binary comes before -Dweblogic.Name on the command line. The java
					// home is therefore set before the weblogic.Name branch builds the jcmd path.
					if (token.contains("bin/java"))	{
						// "/opt/jdk/bin/java" gives a java home of "/opt/jdk".
						wlProcess.setJavaHome(token.substring(0, token.indexOf("/bin/java")));
						output.append(wlProcess.getJavaHome() + "\t\t");						
					}
					if (token.contains("weblogic.Name")){						
					    // "-Dweblogic.Name=AdminServer" splits to ["-Dweblogic.Name",
					    // "AdminServer"], so the server name is the part after the first "=".
					    String[] nameParts = token.split("=");
						wlProcess.setWeblogicName( nameParts[1]);
						output.append(wlProcess.getWeblogicName() + "\t");						
						// The grep leaves the single line "user.dir=/path"; runProcess does not
						// print it because the command contains "user.dir", and adds no newline
						// because it has neither jstat nor hist.
						String userDir = runProcess(shellQuote(wlProcess.getJavaHome() + "/bin/jcmd") + " " + wlProcess.getProcessId()+" VM.system_properties   | grep user.dir");
						wlProcess.setUserDir(userDir.replace("user.dir=", ""));
						output.append(wlProcess.getUserDir() + "\t");
						lstProcess.add(wlProcess);
						// A record enters the list only here, and scanning stops once the name is
						// found.
						break;
					} 
				}
				output.append("\n");
			}
			// The pipeline's status is that of the last grep, which exits non-zero when nothing
			// matched, so with no WebLogic JVM no table or menu is shown.
			int exitVal = process.waitFor();
			if (exitVal == 0) 
			{
				System.out.println(output);
				chooseActionStep();
			}			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void printHelp() {
        System.out.println("> ThreadDump : <id> TD <duration ms> <#times|default 5>");	   
        System.out.println("> cpu        : <id> CPU");	   
        System.out.println("> Java Flight: <id> JFR [duration]");	   
        System.out.println("> Heap Dump  : <id> GC <filelocation>");	    
        System.out.println("> CommandLine: <id> commandline");	    
        System.out.println("> Histogram  : <id> hist [ClassName]");	         
        System.out.println("> p          : List processes");	    
        System.out.println("> access     : <id> access [dak|hour] [filelocation]");	    
        System.out.println("> accessOSB  : <id> accessOSB [dak|hour] [filelocation]");	    
        System.out.println("> jstat      : empty for all");	    
        System.out.println("> help       : print help ");	    
        System.out.println("> q          : quit ");	    
        System.out.println("----------------------------------------\n");	    
	}
	/**
	 * Reads stdin until end of input or "q", testing each line against every branch in turn; the
	 * branches are separate ifs matched mostly by substring, so one line can trigger several.
	 */
	public static void chooseActionStep() {
		BufferedReader br = null;
		printHelp();
		try {
			br = new BufferedReader(new InputStreamReader(System.in));
			while (true) {
		        System.out.print("Enter command : ");	        
		           String input = br.readLine();
		           if (input == null || "q".equals(input)) {
		               System.out.println("Exit!");
		               // System.exit ends the JVM here, so the finally block below does not run on
		               // this path.
		               System.exit(0);
		           }
		           try {
		           if (input.equals("help")){
		        	   printHelp();
		           }
		           if (input.equals("p")){
		        	   listProcesses();
		           }
		           if (input.equals("c")){
		        	   runProcess("clear");
		           }
		           if (input.equals("CPU")){
		        	   runProcess("cpu");
		           }
		           if (input.equals("ACS")){
		        	   runProcess("echo \"######################## STAY CALM & CALL ACS ########################\"");
		           }
		           if (input.contains("JFR")){
		        	   String [] parts  = input.split(" ");
		        	   WLProcesses wlProcess = findWLProcessById(Long.parseLong(parts[0]));
		        	   SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		        	   String strDate = sdf.format(new Date());	        	   
		        	   int duration = 30;
		        	   // "1 JFR 10" splits into three parts and records for 10 minutes; "1 JFR"
		        	   // keeps 30.
		        	   if(parts.length==3)
		        		   duration = Integer.parseInt(parts[2]);
		        	   runProcess(shellQuote(wlProcess.getJavaHome()+"/bin/jcmd")+" "+wlProcess.getProcessId()+" JFR.start duration="+duration+"m "+shellQuote("filename="+wlProcess.getWeblogicName()+"_"+strDate+".jfr")); 
		           }        
		           if (input.contains("access") && !input.contains("accessOSB")){	        	   
		        	   String [] parts  = input.split(" ");
		        	   String filename = "";
		        	   String dakOrHour = "";
		        	   // "1 access" reads the last hour with no file, "1 access dak" passes dak
		        	   // with no file, "1 access hour /tmp/a.log" also passes the file.
		        	   if(parts.length==4) {
		        		   dakOrHour = parts[2];
		        		   filename = parts[3];
		        	   }
		        	   if(parts.length==3) {
		        		   dakOrHour = parts[2];
		        		   filename = null;
		        	   }
		        	   if(parts.length==2) {
		        		   dakOrHour = "hour";
		        		   filename = null;
		        	   }
		        	   WLProcesses wlProcess = findWLProcessById(Long.parseLong(parts[0]));
		    		   Analyze.printAccessLogs(wlProcess, dakOrHour, filename);	        	   
		           }     
		           // Takes the same argument forms as the access branch but hands them to
		           // AnalyzeTT.
		           if (input.contains("accessOSB")){	        	   
		        	   String [] parts  = input.split(" ");
		        	   String filename = "";
		        	   String dakOrHour = "";
		        	   if(parts.length==4) {
		        		   dakOrHour = parts[2];
		        		   filename = parts[3];
		        	   }
		        	   if(parts.length==3) {
		        		   dakOrHour = parts[2];
		        		   filename = null;
		        	   }
		        	   if(parts.length==2) {
		        		   dakOrHour = "hour";
		        		   filename = null;
		        	   }
		        	   WLProcesses wlProcess = findWLProcessById(Long.parseLong(parts[0]));
		    		   AnalyzeTT.printAccessLogs(wlProcess, dakOrHour, filename);	        	   
		           }        
		           
		           // "1 TD 2000 3" runs jstack three times, sleeping 2000 ms after each run.
		           if (input.contains("TD")){
		        	   String [] parts  = input.split(" ");
		        	   int duration = 10;
		        	   int iteration = 5;
		        	   if(parts.length==3)
		        		   duration = Integer.parseInt(parts[2]);
		        	   if(parts.length==4) {
		        		   duration = Integer.parseInt(parts[2]);
		        		   iteration = Integer.parseInt(parts[3]);
		        	   }
		        	    	   
		        	   WLProcesses wlProcess = findWLProcessById(Long.parseLong(parts[0]));		        
		        	   SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		        	   // The timestamp is taken once, so every iteration appends to the same
		        	   // .tdump file.
		        	   String strDate = sdf.format(new Date());		        	   
		        	   for(int i = 1; i<=iteration;i++) {
		        		   runProcess(shellQuote(wlProcess.getJavaHome()+"/bin/jstack")+"   "+wlProcess.getProcessId()+" >> "+shellQuote(wlProcess.getWeblogicName()+"_"+strDate+".tdump")); 		        
			        	   try {
			        		   System.out.println("Getting Thread Dump. Loop # " + i+"/"+iteration);
			        		   Thread.currentThread().sleep(duration); 
			        	   } catch (InterruptedException e) {
			        		   e.printStackTrace();
			        	   }
		        	   }
		        	   
		           }
		           if (input.contains("jstat")){
		        	   String [] parts  = input.split(" ");
		        	   // The for loop is the whole body of this if, so the else below pairs with
		        	   // the length test: a bare "jstat" samples every process once, "1 jstat"
		        	   // takes four samples 3 s apart.
		        	   if(parts.length <= 1 )
		        			   for(WLProcesses wls : lstProcess) {
		        				   System.out.println("### " + wls.getWeblogicName()); 		  
		        				   runProcess(shellQuote(wls.getJavaHome()+"/bin/jstat")+" -gcutil "+wls.getProcessId());
		        			   }
		        	   else {
		        		   WLProcesses wlProcess = findWLProcessById(Long.parseLong(parts[0]));
			        	   runProcess(shellQuote(wlProcess.getJavaHome()+"/bin/jstat")+" -gcutil "+wlProcess.getProcessId() + " 3s 4");
		        	   }
		           }
		           
		           if (input.contains("commandline")){
		        	   String [] parts  = input.split(" ");
		        	   WLProcesses wlProcess = findWLProcessById(Long.parseLong(parts[0]));
		        	   runProcess(shellQuote(wlProcess.getJavaHome()+"/bin/jcmd")+" "+wlProcess.getProcessId() + " VM.command_line" );
		           }
		           
		           if (input.contains("hist")){
		        	   String [] parts  = input.split(" ");
		        	   WLProcesses wlProcess = findWLProcessById(Long.parseLong(parts[0]));
		        	   // "1 hist Foo" filters the histogram to lines containing Foo; runProcess
		        	   // keeps at most 101 of its lines.
		        	   if(parts.length == 3 ) 
		        		   runProcess(shellQuote(wlProcess.getJavaHome()+"/bin/jcmd")+" "+wlProcess.getProcessId() + " GC.class_histogram | grep " + shellQuote(parts[2]) );
		        	   else
		        		   runProcess(shellQuote(wlProcess.getJavaHome()+"/bin/jcmd")+" "+wlProcess.getProcessId() + " GC.class_histogram");
		           } 
		           // The spaces require GC as a separate word, as in "1 GC /tmp/heap.hprof", whose
		           // third part becomes the dump file.
		           if (input.contains(" GC ")){
		        	   String [] parts  = input.split(" ");
		        	   WLProcesses wlProcess = findWLProcessById(Long.parseLong(parts[0]));
		        	   // The -dump option is quoted as one word so the path cannot split it.
		        	   runProcess(shellQuote(wlProcess.getJavaHome()+"/bin/jmap")+" "+shellQuote("-dump:format=b,file="+parts[2])+" "+wlProcess.getProcessId());
		           }  
		           // Only a line such as "1 CPU" reaches this branch; a bare "CPU" is handled
		           // earlier.
		           if (input.contains("CPU") && !input.equals("CPU")){
		        	   String [] parts  = input.split(" ");
		        	   WLProcesses wlProcess = findWLProcessById(Long.parseLong(parts[0]));
		        	   runProcess("bash /u01/setup/scripts/CpuThreadDump.sh " + shellQuote(wlProcess.getWeblogicName()));
		           }         
		           } catch (Exception e) {
		        	   // A wrong id, number or file ends only this command, not the menu.
		        	   System.out.println(input);
		        	   System.out.println("HATALI yada desteklenmiyor!!!" + e);
		           }
			}        
	 
		       
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
		           try {
		        	   br.close();
		           } catch (IOException e) {
		        	   e.printStackTrace();
		           }
		        }
		}		
	}
	/**
	 * Sorts the shared list in place by the natural ordering of WLProcesses before printing it
	 * under the same header main uses.
	 */
	private static void listProcesses() {
		System.out.println("id \tprocessId\t          java home                          weblogic name                   user dir");
		System.out.println("###\t#########\t################################         #####################      #############################");
		Collections.sort(lstProcess);
		for(WLProcesses wls : lstProcess) {			
			System.out.print(wls.getId() + "\t");
			System.out.print(wls.getProcessId() + "\t");
			System.out.print(wls.getJavaHome() + "\t");
			System.out.print(wls.getWeblogicName() + "\t");
			System.out.print(wls.getUserDir());
			System.out.println();
		}		
	}
	
	/**
	 * Runs the command through bash -c so pipes and redirection work, reading only standard
	 * output. Lines are joined with no separator unless the command contains jstat or hist, in
	 * which case each keeps a newline. Prints and logs the output only on exit 0, and returns it
	 * either way, or the exception message if starting or reading fails.
	 */
	public static String runProcess(String command) {
		    ProcessBuilder processBuilder = new ProcessBuilder();
			processBuilder.command("bash", "-c", command);
			try {
			    Process process = processBuilder.start();
			    BufferedReader reader  = new BufferedReader(
			            new InputStreamReader(process.getInputStream()));
			    StringBuilder strb = new StringBuilder();
			    String line;
			    int lineCount = 0;
			    while ((line = reader.readLine()) != null) {	
			   
			    	// only jstat and hist output is split into lines, and it is capped at about 100 of them
			    	if(lineCount > 100)
			    		continue;
			    	
		         strb.append(line);
		         if(command.contains("jstat") || command.contains("hist")){
		         lineCount++;
			     strb.append("\n");
		         }
			    }		        
	    		int exitVal = process.waitFor();
			    if(exitVal == 0) {
				     if(command.contains("user.dir")==false)
				    	 System.out.println(strb.toString());
		    	     // Each history entry is the date, the command and the output, each on its own
		    	     // line.
		    	     fos.write(new Date().toString().getBytes());
		    	     fos.write("\n".getBytes());
		    	     fos.write(command.getBytes());
		    	     fos.write("\n".getBytes());
				     fos.write((strb.toString()+"\n").getBytes());
			    } 
			    else {
		    	     System.out.println(command);
			    	 System.out.println("HATALI yada desteklenmiyor!!!"+strb.toString());
			    }	    		
	    		return strb.toString();
			} catch (Exception e) {
			    e.printStackTrace();
			    return e.getMessage();
			}
    }
	 

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so bash reads it as
	 * one literal word: a'b becomes 'a'\''b', and null becomes 'null'.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Linear search by menu id that returns the first match, or null when none matches; the null
	 * then fails the calling command inside the menu's catch.
	 */
	public static WLProcesses findWLProcessById(Long id) {
		for ( WLProcesses wlProcess : lstProcess) {
	        if(wlProcess.getId()==id.longValue()) {
	        		return wlProcess;
	        }
		}
		return null;
	}
		

}
