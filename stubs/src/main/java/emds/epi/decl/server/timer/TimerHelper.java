// Stand-in for the platform's emds.epi.decl.server.timer.TimerHelper.
package emds.epi.decl.server.timer;

import emds.epi.decl.modell.Channel;

import javax.xml.namespace.QName;

public final class TimerHelper {

	private TimerHelper() {
	}

	/** The key of a channel's timing: the channel's qualified name. */
	public static QName createFromChannel(Channel channel) {
		return channel.getQualifiedName();
	}
}
