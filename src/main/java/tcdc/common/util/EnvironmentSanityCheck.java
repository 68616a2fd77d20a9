/*
 * Checks that the local host name resolves forward and back to the same name, and collects
 * readable findings. performTest rebuilds results and sets testedOK, which isError and getResults
 * then report. Those values mean something only after performTest has run. toString joins the
 * findings, one per line.
 */
package tcdc.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EnvironmentSanityCheck {
	
	private List<String> results;

	private boolean testedOK;

	public EnvironmentSanityCheck() {
		
	}
	
	public boolean isError() {
		return !testedOK;
	}
	
	public List  getResults() {
		return results;
	}

	public boolean performTest() {
		return checkNameResolution();
	}

	private boolean checkNameResolution() {
		// Each run starts a fresh list and assumes success; a failing check only clears testedOK,
		// so one run can report several problems.
		results = new ArrayList();
		testedOK = true;
		try {
			String canonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
			results.add("Host name: " + canonicalHostName);
			InetAddress byName = InetAddress.getByName(canonicalHostName);
			String resolvedName = byName.getCanonicalHostName();
			results.add("IP Address: " + byName.getHostAddress());
			results.add("Resolved name: " + resolvedName);
			
			// this check just checks for stupidiy - using the word localhost for name of
			// machine
			if (resolvedName.indexOf("localhost") != -1) {
				results.add("The hostname of your machine (" + canonicalHostName + ") contains the word 'localhost'.  This indicates that your machine does not have its own name. " + 
				"Your machine should have its own name (something other than 'localhost') and a " +
				"reverse IP->Name entry as well. Please make these corrections before running Plan/B");
				testedOK = false;
			}
			
			if (!resolvedName.equals(canonicalHostName)) {
				results.add("Hostname " + canonicalHostName + " is not setup correctly. " + 
						" It resolves to " + byName.getHostAddress() + 
						" but " + byName.getHostAddress() + " does not resolve to the same name, but instead resolves to " + resolvedName + " - which indicates that you're reverse name resolution is not setup correctly");
				testedOK = false;
			}
			
			if (testedOK) {
				results.add("Network looks OK (you have a host name, and reverse resolution checked out OK)");
			}
			
		} catch (UnknownHostException e) {
			// The stack trace is captured as text so it can be added to results.
			StringWriter sWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(sWriter);
			e.printStackTrace(writer);
			results.add("Unable to get hostname for this machine, " + sWriter.toString());
			testedOK = false;
		}
		
		return testedOK;
	}

	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		Iterator iter = results.iterator();
		while (iter.hasNext()) {
			String result = (String) iter.next();
			buffer.append(result);
			buffer.append("\n\r");
		}
		return buffer.toString();
	}

	
}
