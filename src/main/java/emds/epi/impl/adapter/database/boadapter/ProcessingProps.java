/*
 * Plain holder of two public boolean processing flags, both false by default.
 */
package emds.epi.impl.adapter.database.boadapter;

/**
 * Encapsulates processing properties.
 */
final class ProcessingProps {
	public boolean preferMappingKey;
	public boolean writeNulls;
}
