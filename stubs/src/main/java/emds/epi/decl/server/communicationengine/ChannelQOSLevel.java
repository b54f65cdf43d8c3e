// Stand-in for the platform's emds.epi.decl.server.communicationengine.ChannelQOSLevel: the quality
// of service the processes a channel starts require.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.common.QualityOfService;

public class ChannelQOSLevel {

	private boolean optimizeForMassdata;

	/** Takes the stricter of both levels. */
	public void combine(ChannelQOSLevel other) {
		optimizeForMassdata |= other.optimizeForMassdata;
	}

	public QualityOfService getQos() {
		return QualityOfService.VOLATILE;
	}

	public boolean isOptimizeForMassdata() {
		return optimizeForMassdata;
	}
}
