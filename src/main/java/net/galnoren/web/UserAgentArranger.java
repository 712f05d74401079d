package net.galnoren.web;

/**
 * Sign-in pages refuse the embedded WebView's user agent, which marks itself with "; wv".
 * The arranged agent is the same browser agent without that mark.
 */
public final class UserAgentArranger {
	private UserAgentArranger() {
	}

	public static String arrange(String originalUserAgent) {
		if (originalUserAgent == null) {
			return "";
		}
		return originalUserAgent.replace("; wv)", ")").replace("; wv", "");
	}
}
