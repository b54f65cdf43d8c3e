package emds.epi.impl.adapter.database.boadapter;

import java.util.HashMap;
import java.util.Set;

/**
 * Abstract factory for ID generators.
 * See {@link IdGenerator}.
 */
public abstract class GeneratorFactory {
    private static HashMap<String, GeneratorFactory> factoryMap = new HashMap<String, GeneratorFactory>();

    static {
        // Registered in a static block, so all three factories exist before any lookup; names come
        // from getName, and an equal name would replace the earlier entry.
        addFactory(new VmHighestKeyGeneratorFactory());
        addFactory(new OracleSequenceGeneratorFactory());
        addFactory(new MaxIdGeneratorFactory());
    }

    private static void addFactory(GeneratorFactory factory) {
        String key = factory.getName();
        factoryMap.put(key, factory);
    }

    /**
     * Gets all registered factory names.
     * 
     * @return factory names
     */
    public static String[] getFactoryNames() {
        // The order follows HashMap iteration and is not stable.
        Set<String> keySet = factoryMap.keySet();
        return keySet.toArray(new String[keySet.size()]);
    }

    /**
     * Find and returns the factory for specific name.
     * 
     * @param generatorName
     *                the name
     * @return the factory
     */
    public static GeneratorFactory getInstance(String generatorName) {
        // Returns null for a name that is not registered.
        return factoryMap.get(generatorName);
    }

    /**
     * Find and returns the factory for specific class.
     * 
     * @param cls
     *                the class
     * @return the factory
     */
    public static GeneratorFactory getInstance(Class<? extends GeneratorFactory> cls) {
        return getInstance(getName(cls));
    }

    /**
     * Gets the factory name for given class.
     * 
     * @param cls
     *                the class
     * @return the name of the factory
     */
    public static String getName(Class<? extends GeneratorFactory> cls) {
        String clsName = cls.getSimpleName();
        int gidx = clsName.indexOf("GeneratorFactory");
        // The suffix is cut only when something precedes it, e.g. "MaxIdGeneratorFactory" gives
        // "MaxId", while a class named exactly "GeneratorFactory" keeps its full name.
        if (gidx > 0) {
            return clsName.substring(0, gidx);
        } else {
            return clsName;
        }
    }

    /**
     * Gets the registered factory name.
     * 
     * @return the name of the factory
     */
    public String getName() {
        return getName(this.getClass());
    }

    /**
     * Make the generator.
     * 
     * @return the generator
     */
    public abstract IdGenerator makeGenerator();

}
