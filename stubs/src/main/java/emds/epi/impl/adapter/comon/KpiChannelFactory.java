// Stand-in for the platform's emds.epi.impl.adapter.comon.KpiChannelFactory: one KPI counter per
// channel.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.modell.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

public final class KpiChannelFactory {

	private static final Map<QName, KpiChannelManager> MANAGERS = new ConcurrentHashMap<QName, KpiChannelManager>();

	private KpiChannelFactory() {
	}

	public static KpiChannelManager getOrInit(Channel channel) {
		return MANAGERS.computeIfAbsent(channel.getQualifiedName(), k -> new KpiChannelManager());
	}
}
