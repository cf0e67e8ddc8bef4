/*
 * Holds one server process record: a numeric id, an OS process id, a Java home, a server name and
 * a user directory, each with a getter and setter. The analyzers read userDir and weblogicName to
 * build the default access-log path.
 */
package cytara;

public class WLProcesses implements Comparable<WLProcesses> {
    private int id;
	private long processId;
    private String javaHome;
    private String weblogicName;
    private String userDir;
    
    public WLProcesses(int id, long processId, String javaHome, String weblogicName, String userDir) {
    	this.id = id;
    	this.processId = processId;
        this.javaHome = javaHome;
        this.weblogicName = weblogicName;
        this.userDir = userDir;
    }
    
    /**
     * Leaves every string null and every number zero, so userDir and weblogicName must be set
     * before a log path is built.
     */
    public WLProcesses() {
    	
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public String getJavaHome() {
		return javaHome;
	}

	public void setJavaHome(String javaHome) {
		this.javaHome = javaHome;
	}

	public String getWeblogicName() {
        return weblogicName;
    }

    public void setWeblogicName(String weblogicName) {
        this.weblogicName = weblogicName;
    }
    
    public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserDir() {
		return userDir;
	}

	public void setUserDir(String userDir) {
		this.userDir = userDir;
	}
	
	/**
	 * Orders records by userDir alone as a string comparison, so records with equal dirs compare
	 * as 0 even when their ids differ, and a null userDir throws NullPointerException.
	 */
	@Override
    public int compareTo(WLProcesses o) {
        return this.getUserDir().compareTo(o.getUserDir());
    }
    
    
}
