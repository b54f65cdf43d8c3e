/*
 * Factory that returns a new MaxIdGenerator on each makeGenerator call.
 */
package emds.epi.impl.adapter.database.boadapter;

public class MaxIdGeneratorFactory extends GeneratorFactory {

	@Override
	public MaxIdGenerator makeGenerator() {
		return new MaxIdGenerator();
	}
}
