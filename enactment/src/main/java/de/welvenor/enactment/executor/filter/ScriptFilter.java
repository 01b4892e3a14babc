package de.welvenor.enactment.executor.filter;

import de.welvenor.enactment.message.scripting.Script;

/**
 * Specialized {@link Filter} for {@link Script}s.
 */
public interface ScriptFilter extends Filter<Script> {
    /**
     * Accepts all {@link Script}s.
     */
    public static ScriptFilter ACCEPT_ALL = new ScriptFilter() {
        // Stateless and shared, so it can be used anywhere; the element is never read, and null is
        // accepted too.
        @Override
        public boolean accept(final Script element) {
            return true;
        }
    };

    /**
     * Accepts no {@link Script}s.
     */
    public static ScriptFilter ACCEPT_NONE = new ScriptFilter() {
        // Rejects every script, whatever is passed in.
        @Override
        public boolean accept(final Script element) {
            return false;
        }
    };
}
