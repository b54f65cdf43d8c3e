// Stand-in for the platform's emds.epi.decl.server.message.BaseMessageFactory.
package emds.epi.decl.server.message;

public interface BaseMessageFactory {
}
