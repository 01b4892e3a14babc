/*
 * Gathers shared constants in nested holder classes. The UTF-8 charset appears both as a Charset
 * and as its name, for APIs that take a string, alongside the workflow attribute keys and values.
 * The private constructor blocks instantiation.
 */
package de.welvenor.processor.common;

public final class Constants {

    public static final class Charset {

        public static final java.nio.charset.Charset UTF_8                                   = java.nio.charset.Charset.forName("UTF-8");

        public static final String UTF_8_VALUE                               = "UTF-8";
    }

    public static final class Workflow {

        public static final String ATTRIBUTE_ACTIVE_KEY          = "enactmentActive";

        public static final String ATTRIBUTE_GENERIC_KEY         = "enactmentGenericType";

        public static final String ATTRIBUTE_STATE_GROUP_KEY     = "enactmentStateGroup";

        public static final String ATTRIBUTE_STATE_KEY           = "enactmentState";

        /**
         * WorkflowState compares names with this value to set isAny; WorkflowWorkproductType does
         * the same with ATTRIBUTE_TYPE_VALUE_ANY.
         */
        public static final String ATTRIBUTE_STATE_VALUE_ANY     = "any";

        public static final String ATTRIBUTE_TYPE_KEY            = "enactmentWorkItemType";

        public static final String ATTRIBUTE_TYPE_VALUE_ANY      = "any";

        public static final String ELEMENT_TYPE_ARTIFACT         = "artifact";
    }

    private Constants() {
        // private constructor to prevent instantiation
    }
}
