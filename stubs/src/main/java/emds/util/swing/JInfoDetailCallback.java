// Stand-in for the platform's emds.util.swing.JInfoDetailCallback: gives the summary a collapsed
// JInfoDetailSettingColl shows.
package emds.util.swing;

public interface JInfoDetailCallback {

	String getInfoMessage(Object owner);
}
