/*
 * Factory that returns a new OracleSequenceGenerator on each makeGenerator call.
 */
package emds.epi.impl.adapter.database.boadapter;

public class OracleSequenceGeneratorFactory extends GeneratorFactory {

	@Override
	public OracleSequenceGenerator makeGenerator() {
		return new OracleSequenceGenerator();
	}
}
