/*
 * Holds the string constants that name element types, subtypes, attribute keys, attribute values
 * and association kinds in the workflow model, grouped in nested classes that cannot be
 * instantiated. The cache compares element types and subtypes against these values to find
 * activators, scripts and libraries, and builds association keys from the association type and
 * subtype. The instance order reads the depth and sort-key attributes by these keys.
 */
package de.welvenor.enactment.workflow;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class WorkflowConstants {
    /**
     * Every enactment element type, in declaration order.
     */
    public static final List<String> ENACTMENT_TYPES = Arrays.asList(EnactmentType.ACTIVATOR,
            EnactmentType.SCRIPT, EnactmentType.PROPERTY);

    /**
     * Subtypes of all enactment types in one list, mixing script, activator and property subtypes.
     */
    public static final List<String> ENACTMENT_SUBTYPES = Arrays.asList(EnactmentScriptSubtype.SCRIPT,
            EnactmentScriptSubtype.LIBRARY, EnactmentScriptSubtype.FOLDER,
            EnactmentActivatorSubType.SAVE_WF_V1, EnactmentActivatorSubType.TRANSITION_WF_V1,
            EnactmentPropertySubtype.ISSUE, EnactmentActivatorSubType.STEP_BY_STEP,
            EnactmentActivatorSubType.TRANSITION_WF_V2, EnactmentActivatorSubType.ALL_AT_ONCE,
            EnactmentActivatorSubType.EXECUTABLE);

    /**
     * Attribute keys marked as internal; the set cannot be modified.
     */
    public static final Set<String> INTERNAL_ATTRIBUTE_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(AttributeKey.EXPORT_GUID,
            AttributeKey.INDEX, AttributeKey.PARENT_EXPORT_GUID)));

    /**
     * Activator subtypes; the v1 and v2 suffixes are part of the stored strings.
     */
    public static final class EnactmentActivatorSubType {
        public static final String SAVE_WF_V1 = "save_wf_v1";
        public static final String TRANSITION_WF_V1 = "transition_wf_v1";
        public static final String TRANSITION_WF_V2 = "transition_wf_v2";
        public static final String STEP_BY_STEP = "step_by_step";
        public static final String ALL_AT_ONCE = "all_at_once";
        public static final String EXECUTABLE = "executable";

        private EnactmentActivatorSubType() {
            super();
        }
    }

    /**
     * In WorkflowCache a script element with subtype library becomes a library and one with
     * subtype script becomes a runnable script, while folder is not cached.
     */
    public static final class EnactmentScriptSubtype {
        public static final String SCRIPT = "script";
        public static final String LIBRARY = "library";
        public static final String FOLDER = "folder";

        private EnactmentScriptSubtype() {
            super();
        }
    }

    public static final class EnactmentPropertySubtype {
        public static final String ISSUE = "issue";

        private EnactmentPropertySubtype() {
            super();
        }
    }

    /**
     * Values compared against element types to classify enactment elements.
     */
    public static final class EnactmentType {
        public static final String ACTIVATOR = "enactmentactivator";
        public static final String SCRIPT = "enactmentscript";
        public static final String PROPERTY = "enactmentproperty";

        private EnactmentType() {
            super();
        }
    }

    /**
     * Attribute values for the V6 key set; both constants share the value "any".
     */
    public static final class EnactmentAttributeValueV6 {
        public static final String ANY_STATE = "any";
        public static final String ANY_TYPE = "any";

        private EnactmentAttributeValueV6() {
            super();
        }
    }

    /**
     * Special state and type values, distinct from the V6 ones, for example anyState instead of
     * any.
     */
    public static final class EnactmentAttributeValue {
        public static final String ANY_STATE = "anyState";
        public static final String ANY_TYPE = "anyType";
        public static final String EXISTS_STATE = "existsState";
        public static final String NOT_EXISTS_STATE = "notExistsState";

        private EnactmentAttributeValue() {
            super();
        }
    }

    /**
     * DEPTH_FIRST_ORDER and SORT_KEY must hold integer strings, because
     * DefaultWorkflowInstanceOrder parses them with Integer.parseInt.
     */
    public static final class AttributeKey {
        public static final String DEPTH_FIRST_ORDER = "depthFirstOrder";
        public static final String EXPORT_GUID = "exportGuid";
        public static final String INDEX = "indexModeNumber";
        public static final String PARENT_EXPORT_GUID = "parentExportGuid";
        public static final String SORT_KEY = "sortKeyNumber";

        private AttributeKey() {
            super();
        }
    }

    /**
     * Attribute keys of the V6 layout, where IS_GROUP is a single flag while the other layout has
     * separate start and end group flags.
     */
    public static final class EnactmentAttributeKeyV6 {
        public static final String STATE = "enactmentState";
        public static final String TYPE = "enactmentWorkItemType";
        public static final String GENERIC = "enactmentGenericType";

        public static final String IS_GROUP = "enactmentStateGroup";

        private EnactmentAttributeKeyV6() {
            super();
        }
    }

    /**
     * Attribute keys for issue type, start and end states with their group flags, process binding,
     * and the matching child variants.
     */
    public static final class EnactmentAttributeKey {
        public static final String TYPE = "issueType";
        public static final String START_STATE = "startState";
        public static final String END_STATE = "endState";
        public static final String PROCESS_BOUND = "processBound";

        public static final String IS_START_GROUP = "isStartStateGroup";
        public static final String IS_END_GROUP = "isEndStateGroup";

        public static final String CHILD_TYPE = "childIssueType";

        public static final String CHILD_START_STATE = "childStartState";
        public static final String CHILD_END_STATE = "childEndState";
        public static final String IS_CHILD_START_GROUP = "isChildStartStateGroup";
        public static final String IS_CHILD_END_GROUP = "isChildEndStateGroup";

        private EnactmentAttributeKey() {
            super();
        }
    }

    /**
     * ENACTMENT combined with AssociationSubType.AUGMENTS forms the key WorkflowCache uses to find
     * an activator's scripts.
     */
    public static final class AssociationType {
        public static final String INPUT = "input";
        public static final String OUTPUT = "output";
        public static final String ENACTMENT = "_enactment";
        public static final String SEQUENCE = "sequence";

        private AssociationType() {
            super();
        }
    }

    public static final class AssociationSubType {
        public static final String AUGMENTS = "augments";
        public static final String ENACTS = "enacts";

        private AssociationSubType() {
            super();
        }
    }

    /**
     * Role names for the two ends of an association.
     */
    public static final class AssociationRole {
        public static final String PREDECESSOR = "predecessor";
        public static final String SUCCESSOR = "successor";

        private AssociationRole() {

        }
    }

    public static final class ElementType {
        public static final String ARTIFACT = "artifact";

        private ElementType() {

        }
    }

    public static final class ArtifactSubtype {
        public static final String STATE = "state";

        private ArtifactSubtype() {

        }
    }

    /**
     * Private constructors here and in each nested class prevent instances.
     */
    private WorkflowConstants() {
        super();
    }
}
