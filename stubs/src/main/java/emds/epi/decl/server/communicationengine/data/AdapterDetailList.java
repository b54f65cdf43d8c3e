// Stand-in for the platform's emds.epi.decl.server.communicationengine.data.AdapterDetailList: the
// details of an adapter state (group, name and value).
package emds.epi.decl.server.communicationengine.data;

import java.util.ArrayList;
import java.util.List;

public class AdapterDetailList {

	private final List<String[]> data = new ArrayList<String[]>();

	public void addAdapterDetail(String group, String name, Object value) {
		data.add(new String[] { group, name, String.valueOf(value) });
	}

	public List<String[]> getData() {
		return data;
	}
}
