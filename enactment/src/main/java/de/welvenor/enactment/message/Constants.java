/*
 * Holds shared constants: the UTF-8 charset and the attribute keys and values that the workflow
 * extractors read from process elements.
 */
package de.welvenor.enactment.message;

public final class Constants {

    public static final class Charset {
        /**
         * UTF-8 is a charset that every Java platform must support, so this lookup cannot fail
         * when the class is initialised.
         */
        public static final java.nio.charset.Charset UTF_8 = java.nio.charset.Charset.forName("UTF-8");
        public static final String UTF_8_VALUE = "UTF-8";
    }// Charset

    public static final class Workflow {

        public static final String ELEMENT_TYPE_ARTIFACT = "artifact";

        /**
         * This is the attribute that gives a workproduct its type. Extractors skip any workproduct
         * that lacks it.
         */
        public static final String ATTRIBUTE_TYPE_KEY = "enactmentWorkItemType";
        /**
         * This literal matches the "any" used by WorkflowIssueType.
         */
        public static final String ATTRIBUTE_TYPE_VALUE_ANY = "any";

        public static final String ATTRIBUTE_STATE_KEY = "enactmentState";
        /**
         * This value acts as a wildcard when previous states are matched, and it is also the name
         * of `WorkflowState.ANY`.
         */
        public static final String ATTRIBUTE_STATE_VALUE_ANY = "any";

        public static final String ATTRIBUTE_STATE_GROUP_KEY = "enactmentStateGroup";

        /**
         * An element whose value for this key is `true`, ignoring case, counts as a valid
         * workproduct whatever its ID.
         */
        public static final String ATTRIBUTE_GENERIC_KEY = "enactmentGenericType";
    }// Workflow

    private Constants() // Prevent instantiation
    {
    }
}
