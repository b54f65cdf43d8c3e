// Stand-in for the platform's emds.epi.decl.modell.OrchestraModel: the channel types the plug-ins
// bring.
package emds.epi.decl.modell;

public interface OrchestraModel {

	ChannelDescriptor lookupChannelType(String name);
}
