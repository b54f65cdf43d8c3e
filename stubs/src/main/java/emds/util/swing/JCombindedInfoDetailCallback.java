// Stand-in for the platform's emds.util.swing.JCombindedInfoDetailCallback: joins the summaries of
// several callbacks.
package emds.util.swing;

public class JCombindedInfoDetailCallback implements JInfoDetailCallback {

	private final JInfoDetailCallback[] callbacks;

	public JCombindedInfoDetailCallback(JInfoDetailCallback[] callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public String getInfoMessage(Object owner) {
		StringBuilder text = new StringBuilder();
		for (JInfoDetailCallback callback : callbacks)
			text.append(text.length() > 0 ? "; " : "").append(callback.getInfoMessage(owner));
		return text.toString();
	}
}
