// Stand-in for a WebLogic server, a host program that this machine lacks and that is not rebuilt
// here. It does nothing but stay alive until it is killed, so that getps can find and inspect it.
// Start it as a WebLogic start script does, from the domain folder (its user.dir), with the JDK's
// full java path and the server name as a system property:
//   cd <domain folder> && "$JAVA_HOME/bin/java" -Dweblogic.Name=AdminServer <repo>/stubs/WebLogicServer.java &
public class WebLogicServer {
	public static void main(String[] args) throws InterruptedException {
		Thread.sleep(Long.MAX_VALUE);
	}
}
