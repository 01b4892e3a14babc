package de.welvenor.enactment.workflow.util;

import de.welvenor.enactment.workflow.model.WorkflowProcess;
import de.welvenor.enactment.workflow.model.WorkflowProcessElement;
import de.welvenor.enactment.workflow.model.WorkflowProcessElementAssociation;
import de.welvenor.enactment.workflow.model.WorkflowScriptElement;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.CheckForNull;

/**
 * One matched workflow. The order array records, per slot, whether the workproduct type, current
 * state and previous state are concrete, "any" or unset, and DefaultWorkflowInstanceOrder compares
 * these slots.
 */
public class WorkflowInstance implements Serializable {
    /**
     * Slot layout: 0 workproduct type, 1 current state, 2 (SAVE_STATE_INDEX) previous state.
     */
    private static final int CURRENT_STATE_INDEX = 1;
    private static final int SAVE_STATE_INDEX = WorkflowInstance.CURRENT_STATE_INDEX + 1;

    private static final long serialVersionUID = 1L;
    private static final int WORKPRODUCT_TYPE_INDEX = 0;
    private WorkflowProcessElementAssociation activityAsssociation;
    private final WorkflowProcessElement associatedElement;
    private WorkflowState currentState;
    private WorkflowProcessElement currentStateElement;

    enum Order {
	/**
	 * Lower priority sorts first: a concrete value comes ahead of an unset one, and "any" comes
	 * last.
	 */
	ANY(1), CONCRETE(-1), UNDEFINED(0);

	int priority;


	Order(int priority) {
	    this.priority = priority;
	}
    }

    public enum Type {
	/**
	 * TRANSITION instances sort before SAVE instances.
	 */
	SAVE(2), TRANSITION(1);

	int priority;


	Type(int priority) {
	    this.priority = priority;
	}

    }

    /**
     * Each slot stays UNDEFINED until the constructor or a state setter fills it.
     */
    private final Order[] order = new Order[] { Order.UNDEFINED, Order.UNDEFINED, Order.UNDEFINED };
    private WorkflowState previousState;
    private WorkflowProcessElement previousStateElement;
    private final WorkflowProcess process;

    private WorkflowProcessElementAssociation scriptAsssociation;
    private final Type type;
    private WorkflowProcessElement workproductElement;
    private final WorkflowWorkproductType workproductType;


    /**
     * Creates a new workflow instance.
     *
     * @param type
     *            the workflow type, either {@link Type#TRANSITION} or
     *            {@link Type#SAVE}.
     * @param process
     *            is the {@link WorkflowProcess} where this instance occurs
     * @param associatedElement
     *            is the {@link WorkflowProcessElement} associated with the
     *            instance
     * @param workproductType
     *            defines the {@link WorkflowWorkproductType} of this instance
     */
    public WorkflowInstance(Type type, WorkflowProcess process, WorkflowProcessElement associatedElement, WorkflowWorkproductType workproductType) {

	this.type = type;
	// Slot 0 is fixed here because the workproduct type cannot change later.
	if (workproductType.isAny())
	    order[WorkflowInstance.WORKPRODUCT_TYPE_INDEX] = Order.ANY;
	else
	    order[WorkflowInstance.WORKPRODUCT_TYPE_INDEX] = Order.CONCRETE;

	this.process = process;
	this.associatedElement = associatedElement;
	this.workproductType = workproductType;
    }


    /**
     * @return the activity association
     */
    @CheckForNull
    public WorkflowProcessElementAssociation getActivityAsssociation() {
	return activityAsssociation;
    }


    /**
     * The associated element is the element associated to the workflow instance
     * by a save or transition instance.
     *
     * @return the associated {@link WorkflowProcessElement}.
     */
    public WorkflowProcessElement getAssociatedElement() {
	return associatedElement;
    }


    /**
     * @return the current {@link WorkflowState} of the instance
     */
    @CheckForNull
    public WorkflowState getCurrentState() {
	return currentState;
    }


    @CheckForNull
    public WorkflowProcessElement getCurrentStateElement() {
	return currentStateElement;
    }


    public Collection<WorkflowScriptElement> getLibraries() {
	return wrappScripts(process.getLibraries());
    }


    Order getOrder(int index) {
	return order[index];
    }


    @CheckForNull
    public WorkflowState getPreviousState() {
	return previousState;
    }


    @CheckForNull
    public WorkflowProcessElement getPreviousStateElement() {
	return previousStateElement;
    }


    /**
     * @return the workflow process
     */
    public WorkflowProcess getProcess() {
	return process;
    }


    /**
     * @return the script association element
     */
    @CheckForNull
    public WorkflowProcessElementAssociation getScriptAsssociation() {
	return scriptAsssociation;
    }


    public Collection<WorkflowScriptElement> getScripts() {
	// Dereferences the script association, so setScriptAsssociation must have been called with a
	// non-null value first. Null scripts become an empty set.
	return wrappScripts(scriptAsssociation.getScripts());
    }


    /**
     * @return the workflow type
     */
    public Type getType() {
	return type;
    }


    @CheckForNull
    public WorkflowProcessElement getWorkproductElement() {
	return workproductElement;
    }


    /**
     * The workproduct type specifies the current type of the workproduct and
     * thus the type of the instance.
     *
     * @return the workproduct's type.
     */
    public WorkflowWorkproductType getWorkproductType() {
	return workproductType;
    }


    /**
     * Sets the activity association
     *
     * @param activityAsssociation
     *            the activity association
     */
    void setActivityAsssociation(@CheckForNull WorkflowProcessElementAssociation activityAsssociation) {
	this.activityAsssociation = activityAsssociation;
    }


    /**
     * Sets the current state and updates the instance's order accordingly.
     *
     * @see #setPreviousState(WorkflowState)
     * @see #getCurrentState()
     *
     * @param currentState
     *            the workflow instance's current state.
     */
    void setCurrentState(@CheckForNull WorkflowState currentState) {
	this.currentState = currentState;
	// Setting the field alone would leave the sort slot stale, so both change together.
	setStateOrder(currentState, WorkflowInstance.CURRENT_STATE_INDEX);
    }


    void setCurrentStateElement(@CheckForNull WorkflowProcessElement currentStateElement) {
	this.currentStateElement = currentStateElement;
    }


    /**
     * Sets the previous state and updates the instance's order accordingly.
     *
     * @see #setCurrentState(WorkflowState)
     * @see #getPreviousState()
     *
     * @param previousState
     *            the workflow instance's previous state
     */
    void setPreviousState(@CheckForNull WorkflowState previousState) {
	this.previousState = previousState;
	// The previous state goes into SAVE_STATE_INDEX, i.e. slot 2.
	setStateOrder(previousState, WorkflowInstance.SAVE_STATE_INDEX);
    }


    void setPreviousStateElement(@CheckForNull WorkflowProcessElement previousStateElement) {
	this.previousStateElement = previousStateElement;
    }


    /**
     * Sets the script association element
     *
     * @param scriptAsssociation
     *            the script association
     */
    void setScriptAsssociation(@CheckForNull WorkflowProcessElementAssociation scriptAsssociation) {
	this.scriptAsssociation = scriptAsssociation;
    }


    /**
     * null gives UNDEFINED, an "any" state gives ANY, and anything else gives CONCRETE.
     */
    private void setStateOrder(@CheckForNull WorkflowState state, int index) {
	if (state == null)
	    order[index] = Order.UNDEFINED;
	else if (state.isAny())
	    order[index] = Order.ANY;
	else
	    order[index] = Order.CONCRETE;
    }


    void setWorkproductElement(@CheckForNull WorkflowProcessElement workproductElement) {
	this.workproductElement = workproductElement;
    }


    @Override
    public String toString() {
	// Only type, workproduct type and the two states are printed; elements and associations are
	// left out.
	StringBuilder builder = new StringBuilder();
	builder.append("WorkflowInstance [type="); //$NON-NLS-1$
	builder.append(type);
	builder.append(", workproductType="); //$NON-NLS-1$
	builder.append(workproductType);
	builder.append(", previousState="); //$NON-NLS-1$
	builder.append(previousState);
	builder.append(", currentState="); //$NON-NLS-1$
	builder.append(currentState);
	builder.append("]"); //$NON-NLS-1$
	return builder.toString();
    }


    private Collection<WorkflowScriptElement> wrappScripts(@CheckForNull Collection<WorkflowScriptElement> scripts) {
	// Returns the given collection itself unless it is null.
	if (scripts == null)
	    return Collections.emptySet();

	return scripts;
    }
}
