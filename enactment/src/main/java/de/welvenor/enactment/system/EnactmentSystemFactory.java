package de.welvenor.enactment.system;

import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;

public final class EnactmentSystemFactory {
	// instance
	private static final EnactmentSystemFactory INSTANCE = new EnactmentSystemFactory();

	public static EnactmentSystemFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * private constructor
	 */
	private EnactmentSystemFactory() {
		super();
	}

	/**
	 * create enactment system for passed type
	 *
	 * @param type
	 *            enactment system type to create
	 * @return created enactment system
	 */
	public EnactmentSystem createEnactmentSystem(final String type) {
		// Each call runs a new ServiceLoader and so returns a new provider instance. The first
		// provider whose type equals the argument wins. If getType returns null, this throws
		// NullPointerException.
		for (final EnactmentSystem system : ServiceLoader.load(EnactmentSystem.class)) {
			if (system.getType().equals(type)) {
				return system;
			}
		}
		// An unknown or null type ends in this unchecked exception, never a null return.
		throw new EnactmentException("can not find system for type: " + type);
	}

	/**
	 * @return set contains all classes which implements {@link EnactmentSystem}
	 */
	public Set<EnactmentSystem> findAllSystems() {
		// create set for collecting systems with special comparator
		final Set<EnactmentSystem> systems;
		// The set is ordered by getType. Providers with equal types collapse to the first one
		// loaded, and a null type fails the comparison.
		systems = new TreeSet<>((a, b) -> {
			return a.getType().compareTo(b.getType());
		});
		// load all supported enactment systems
		for (final EnactmentSystem system : ServiceLoader.load(EnactmentSystem.class)) {
			systems.add(system);
		}
		return systems;
	}
}
