package de.welvenor.enactment.converter.metamodel;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;

/**
 * Allowed types with their subtypes, plus allowed associations. It keeps the given collections by
 * reference.
 */
public class MetaModell {

	private final Set<String> associations;
	private final Map<String, Set<String>> types;

	public MetaModell(Map<String, Set<String>> types,  Set<String> associations) {
		this.types = types;
		this.associations = associations;
	}

	/** get all types */
	public Collection<String> getTypes() {
		return types.keySet();
	}

	/** returns <code>true</code> iff model contains association or <code>false</code> */
	public boolean hasAssociation(@CheckForNull String association, @CheckForNull String source, @CheckForNull String target) {
		if (association == null) return false;
		if (source == null) return false;
		if (target == null) return false;
		// Associations are stored as one joined key; for example, association "x", source "y" and
		// target "z" give "x|y|z".
		String key = association + "|" + source + "|" + target;
		return associations.contains(key);
	}

	/** returns <code>true</code> iff model contains type or <code>false</code> */
	public boolean hasType(String type) {
		return this.types.containsKey(type);
	}

	/** check whether type with subtype exists */
	public boolean hasType(String type, @CheckForNull String subtype) {
		Set<String> set = this.types.get(type);
		if (set == null) return false;
		// A null subtype accepts any subtype, as long as the type exists.
		if (subtype == null) return true;
		return set.contains(subtype);
	}
}
