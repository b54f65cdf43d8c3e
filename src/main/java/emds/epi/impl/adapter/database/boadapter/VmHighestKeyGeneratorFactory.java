package emds.epi.impl.adapter.database.boadapter;

/**
 * Erzeugt IDs anhand der IDs-Versorgungstabelle AMT_HIGHESTKEY.
 */
class VmHighestKeyGeneratorFactory extends GeneratorFactory {

	/**
	 * Each call returns a new generator with its own cached block.
	 */
	@Override
	public VmHighestKeyGenerator makeGenerator() {
		return new VmHighestKeyGenerator();
	}
	
}
