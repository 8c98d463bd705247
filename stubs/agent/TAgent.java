// Stand-in for the agent server that commands other machines. The real agent is not part of this
// library: this class only logs the action and its parameters and returns "".
package agent;

import aspect.Aspect;

public class TAgent {
    public static String execAgentAction(String action, String params) {
	Aspect.MainWin.appendToLog("TAgent", "execAgentAction", Thread.currentThread(), null, 3,
	    "Agent stand-in: action=" + action + " params=" + params);
	return "";
    }
}
