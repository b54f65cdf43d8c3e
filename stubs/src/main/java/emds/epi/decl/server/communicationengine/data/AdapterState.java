// Stand-in for the platform's emds.epi.decl.server.communicationengine.data.AdapterState: what a
// running channel reports: its state (1 running, 0 stopped), its last error and details.
package emds.epi.decl.server.communicationengine.data;

import java.util.List;

public class AdapterState {

	private int adapterState;
	private String lastError;
	private List<String[]> detailInfo;

	public void setAdapterState(int adapterState) {
		this.adapterState = adapterState;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

	public void setDetailInfo(List<String[]> detailInfo) {
		this.detailInfo = detailInfo;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("state " + adapterState);
		if (lastError != null && !lastError.isEmpty())
			text.append(", last error: ").append(lastError);
		if (detailInfo != null) {
			for (String[] detail : detailInfo)
				text.append("\n  ").append(detail[0]).append(" / ").append(detail[1]).append(": ").append(detail[2]);
		}
		return text.toString();
	}
}
